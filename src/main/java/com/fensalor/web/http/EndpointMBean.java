package com.fensalor.web.http;

import com.fensalor.service.ServiceMBean;

/**
 * Management view of an endpoint.
 */
public interface EndpointMBean extends ServiceMBean {
}
