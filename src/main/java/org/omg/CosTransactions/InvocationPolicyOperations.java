package org.omg.CosTransactions;

/**
 * Operations of InvocationPolicy (OTS 1.2 form: the policy value is the attribute ipv).
 */
public interface InvocationPolicyOperations extends org.omg.CORBA.PolicyOperations {
    short ipv();
} // interface InvocationPolicyOperations
