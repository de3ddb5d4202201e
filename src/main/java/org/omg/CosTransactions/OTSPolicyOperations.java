package org.omg.CosTransactions;

/**
 * Operations of OTSPolicy (OTS 1.2 form: the policy value is the attribute tpv).
 */
public interface OTSPolicyOperations extends org.omg.CORBA.PolicyOperations {
    short tpv();
} // interface OTSPolicyOperations
