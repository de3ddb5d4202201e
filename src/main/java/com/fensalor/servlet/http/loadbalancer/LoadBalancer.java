package com.fensalor.servlet.http.loadbalancer;

/**
 * LoadBalancer under its former package name.
 *
 * @see com.fensalor.web.loadbalancer.LoadBalancer
 * @Deprecated see {@link com.fensalor.web.loadbalancer.LoadBalancer}
 */
@Deprecated
public class LoadBalancer extends com.fensalor.web.loadbalancer.LoadBalancer{}
