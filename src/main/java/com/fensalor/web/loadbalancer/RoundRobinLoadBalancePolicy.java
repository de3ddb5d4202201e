package com.fensalor.web.loadbalancer;

/**
 * The RoundRobin balance policy.
 *
 */
public class RoundRobinLoadBalancePolicy implements LoadBalancePolicy {

    public void init(LoadBalancer loadbalancer) throws BalancePolicyException {}

    /**
     * Starts with the backend after next and calls loadbalancer.next() once for each backend
     * examined, stopping at the first alive one.
     */
    public Backend policy(Backend next, LoadBalancer loadbalancer, LoadBalancerConnectorHandler connhndlr) throws BalancePolicyException {
	Backend cur = null;
	Backend first = null;
	cur = next.next;
	first = cur;
	do {
	    loadbalancer.next();
	    if (cur.alive) {
	    	break;
	    }
	    cur = cur.next;
	} while (first != cur);
	// Falls back to the first candidate when none is alive.
	return cur;
    }
}
