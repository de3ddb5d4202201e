package org.omg.CosTransactions;

/**
 * What a client does when it calls a non-transactional target inside a transaction (OTS 1.2).
 */
public interface NonTxTargetPolicy extends NonTxTargetPolicyOperations, org.omg.CORBA.Policy, org.omg.CORBA.portable.IDLEntity {
} // interface NonTxTargetPolicy
