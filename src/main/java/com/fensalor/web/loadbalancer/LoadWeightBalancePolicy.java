package com.fensalor.web.loadbalancer;

import com.fensalor.util.Utils;

import java.util.Random;

/**
 * The LoadWeightBalancePolicy balance policy.
 *
 */
public class LoadWeightBalancePolicy implements LoadBalancePolicy {

    private Random rand = null;

    int allWeights = 0;

    Backend cur = null;

    Backend first = null;

    /** Greatest common divisor of the load weights of all backends. */
    private int gcd = 0;
    private int memberCount = 0;
    private Weight[] weightArray = null;

    public void init(LoadBalancer loadbalancer) throws BalancePolicyException {
	// Backends beyond the end of the weight list reuse the last parsed weight.
	int lastWeight = 100; // Default weight value, used if the number of load weigths is less than that of backends. Ex. LoadWeight 50,10
	rand = new Random();
	String strWeights = loadbalancer.getLoadWeight();
	// If the strWeights is null, throw exception.
	if (strWeights == null) {
	    throw new BalancePolicyException("LoadWeight MUST be set!");
	}
	// Load weigh is split by ','
	gcd = 0;
	// For example, "50,10" with three backends gives the weights 50, 10, 10.
	String[] arrWeights = strWeights.split(",");
	// Judge the list of the backend servers.
	Backend head = loadbalancer.getOriginalBackendList();
	Backend temp = head;
	if (temp == null) {
	    throw new BalancePolicyException("BackendServers MUST be set!");
	}
	memberCount = 0;  // Backend member count.
	// Traversal the list of backend servers to reset these load weight values.
	do {
	    int curWeight = lastWeight;
	    if (memberCount >= arrWeights.length) {
		// Use the last weight value.
		curWeight = lastWeight;
                loadbalancer.getLogger().warning("The size of load weights is less than that of backend servers, the last load weight value ("+curWeight+") will be used.");
	    } else {
		// A non-numeric entry throws NumberFormatException out of init.
		curWeight = Integer.parseInt(arrWeights[memberCount]);
		lastWeight = curWeight;
	    }
	    memberCount++;
	    if (gcd == 0) {
		gcd = curWeight;
	    } else {
		// The running GCD of all weights divides them into small quotas: weights 50, 10, 10 have a
		// GCD of 10, giving quotas 5, 1, 1.
		gcd = Utils.gcd(gcd, curWeight);
	    }
	    temp.setLoadWeight(curWeight);
	} while ((temp = temp.next) != head);
	// Array order follows list order starting from head.
	weightArray = new Weight[memberCount];
	// Build the weight array.
	int index = 0;
	temp = head;
	do {
	    weightArray[index++] = new Weight(temp, temp.getLoadWeight()/gcd);
	} while ((temp = temp.next) != head);
    }

    // Current load weight object.
    private static final class Weight {
	// The current backend server.
	public Backend backend;
	// quota, used as the initialized and reset value for current.
	public final int quota;
	// current, used as the current request quota, initialized 
	// as the quota value, minus 1 each time a request dispatched
	// to this backend, until it is reset to quota if its value is 0.
	public int current;
	public Weight(Backend backend, int quota) {
	    this.backend = backend;
	    this.current = quota;
	    this.quota = quota;
	}
    }
    /**
     * Starts at a random slot and makes one pass looking for an alive backend with quota left.
     * Each dead backend passed that still has quota loses one unit.
     */
    public Backend policy(Backend next, LoadBalancer loadbalancer, LoadBalancerConnectorHandler connhndlr) throws BalancePolicyException {
	first = next;
	cur = first;
	int index = rand.nextInt(memberCount);
	Weight curWeight = null;
	boolean retried=false; // Set to true when an alive backend with remaining quota is found.
	// Look for an alive backend that still has request quota.
	for (int i=0; i<memberCount; i++) {
	    curWeight = weightArray[index];
	    if (curWeight.current != 0) {
		if (curWeight.backend.alive) {
		    retried = true;
		    break;
		} else {
		    // Reduce the request quota of the server.
		    curWeight.current--;
		    // Find the next active backend server for this request :).
		    index++;
		    if (index == memberCount) {
			// Move the index to the first one in the array.
			index = 0;
		    }
		}
	    } else {
		// Find the other one if the current request quota is already be reduced to zero.
		index++;
		if (index == memberCount) {
		    // Move the index to the first one in the array.
		    index = 0;
		}
	    }
	}
	// When no alive backend has quota left, every quota is refilled and a new round begins.
	if (!retried) {
	    // Reset the current request quota of all servers to the default value.
	    for (int i = 0; i<memberCount; i++) {
		curWeight = weightArray[i];
		curWeight.current = curWeight.quota;
	    }
	}
	// Pick the next alive backend, wrapping around the array.
	for (int i=0; i<memberCount; i++) {
	    curWeight = weightArray[index];
	    if (curWeight.backend.alive) {
		curWeight.current--;
		return curWeight.backend;
	    }
	    index++;
	    if (index == memberCount) { // Move the index to the first server in the array.
		index = 0;
	    }
	}
	// Reached only when no backend in the array is alive.
	throw new BalancePolicyException("No alive backend found by LoadWeightBalancePolicy");
    }
}
