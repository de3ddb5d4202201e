package org.omg.CosTransactions;

/**
 * The transactional behaviour a target object asks of its clients (OTS 1.2).
 */
public interface OTSPolicy extends OTSPolicyOperations, org.omg.CORBA.Policy, org.omg.CORBA.portable.IDLEntity {
} // interface OTSPolicy
