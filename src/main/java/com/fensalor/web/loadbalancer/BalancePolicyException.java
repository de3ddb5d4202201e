/*
 * Checked exception the policy factory raises when a policy class cannot be loaded or
 * instantiated.
 */
package com.fensalor.web.loadbalancer;

public class BalancePolicyException extends Exception{
	
	public BalancePolicyException(String s) {
		super(s);
	}

}
