package com.fensalor.web.loadbalancer;

import java.util.Random;

/**
 * The Random balance policy.
 *
 */
public class RandomLoadBalancePolicy implements LoadBalancePolicy {

    int members = 0;

    private Random rand = null;

    Backend cur = null;

    Backend first;

    /**
     * Returns the index-th alive backend, walking from next. For example, with index 3 it returns
     * the third alive one. With fewer alive backends than index, the walk wraps and returns next,
     * alive or not.
     */
    public Backend policy(Backend next, LoadBalancer loadbalancer, LoadBalancerConnectorHandler connhndlr) throws BalancePolicyException {
	if (this.members != 0) {
	    // Pick a number between 1 and members.
	    int index = rand.nextInt(this.members) + 1;
	    cur = next;
	    first = next;
	    do {
		if (cur.alive) {
		    index--;
		    if (index == 0) {
			break;
		    }
		}
		cur = cur.next;
	    } while (first != cur);
	}
	return cur;
    }

    public void init(LoadBalancer loadbalancer) throws BalancePolicyException {
	// Create the generator only once.
	if (rand == null) {
	    rand = new Random();
	}
	// Counts the backends in the circular list. Throws if the list is null.
	members = 0;
	first = cur = loadbalancer.getOriginalBackendList();
	do {
	    members++;
	    // Move to the next backend in list.
	    cur = cur.next;
	} while (first != cur);
    }
}
