package com.fensalor.web.loadbalancer;

/**
 * A balance policy chooses the backend server that receives the next request.
 *
 * @see BalancePolicyFactory
 */
public interface LoadBalancePolicy {

    /**
     * Prepares the policy for the given load balancer, e.g. from its load weights.
     */
    public void init(LoadBalancer loadbalancer) throws BalancePolicyException;

    /**
     * Returns the backend that serves the request.
     *
     * @param next the backend the balancer would take next
     * @param loadbalancer the load balancer
     * @param connhndlr the handler of the request's connection
     */
    public Backend policy(Backend next, LoadBalancer loadbalancer, LoadBalancerConnectorHandler connhndlr) throws BalancePolicyException;
}
