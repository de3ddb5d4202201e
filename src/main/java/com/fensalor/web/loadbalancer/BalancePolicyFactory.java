/*
 * Keeps a static map from policy name to a shared policy instance, filled once by the static
 * initializer through reflective instantiation. get lowercases the key, so "Random" finds
 * "random", and any unregistered name, including "round-robin", returns null. Both registrations
 * share one try, so a failure in the first also skips the second, and the error is only printed.
 */
package com.fensalor.web.loadbalancer;

import java.util.HashMap;

/**
 * <p>
 * 一个负载均衡算法工厂, 暴漏一个供获得算法的接口
 */

public class BalancePolicyFactory {

	public static String RANDOM_POLICY_CLASS = "com.fensalor.web.loadbalancer.RandomLoadBalancePolicy";
    public static String LOADWEIGHT_POLICY_CLASS = "com.fensalor.web.loadbalancer.LoadWeightBalancePolicy";
	public static String RANDOM_POLICY = "random";
	public static String ROUNDROBIN_POLICY = "round-robin";
	public static String LOADWEIGHT_POLICY = "loadweight";
	private static HashMap<String, LoadBalancePolicy> policyMap = new HashMap<String, LoadBalancePolicy>();

	static {
		try {
			registerPolicy(RANDOM_POLICY, generate(RANDOM_POLICY_CLASS));
			registerPolicy(LOADWEIGHT_POLICY, generate(LOADWEIGHT_POLICY_CLASS));
		} catch (BalancePolicyException e) {
			e.printStackTrace();
		}
	}

	public static LoadBalancePolicy generate(String policy) throws BalancePolicyException {
		try {
			Class<?> clazz = Class.forName(policy);
			// A class that is not a LoadBalancePolicy yields null rather than an exception, and
			// registering that null makes get return null.
			if (!LoadBalancePolicy.class.isAssignableFrom(clazz)) {
					return null;
			}
			return (LoadBalancePolicy)clazz.newInstance();
		} catch (ClassNotFoundException e) {
			throw new BalancePolicyException(e.getMessage());
		} catch (InstantiationException e) {
			throw new BalancePolicyException(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new BalancePolicyException(e.getMessage());
		}
	}

	public static LoadBalancePolicy get(String policy) {
		// A null policy name throws NullPointerException here.
		return policyMap.get(policy.toLowerCase());
	}

	private static void registerPolicy(String policy,
			LoadBalancePolicy balancePolicy) {
		policyMap.put(policy, balancePolicy);
	}

}
