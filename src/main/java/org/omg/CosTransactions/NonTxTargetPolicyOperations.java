package org.omg.CosTransactions;

/**
 * Operations of NonTxTargetPolicy (OTS 1.2 form: the policy value is the attribute tpv).
 */
public interface NonTxTargetPolicyOperations extends org.omg.CORBA.PolicyOperations {
    short tpv();
} // interface NonTxTargetPolicyOperations
