package org.omg.CosTransactions;

/**
 * Whether a target accepts shared and/or unshared transactions (OTS 1.2).
 */
public interface InvocationPolicy extends InvocationPolicyOperations, org.omg.CORBA.Policy, org.omg.CORBA.portable.IDLEntity {
} // interface InvocationPolicy
