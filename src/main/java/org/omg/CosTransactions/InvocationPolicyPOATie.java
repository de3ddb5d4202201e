/*
 * Tie servant that forwards ipv, policy_type, copy and destroy to a separate
 * InvocationPolicyOperations object, so the implementation need not extend the POA skeleton. The
 * target can be swapped at run time through _delegate. An optional POA fixes which adapter the
 * servant reports as its default.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.POA;

public class InvocationPolicyPOATie extends InvocationPolicyPOA
{

    public InvocationPolicyPOATie(InvocationPolicyOperations invocationpolicyoperations)
    {
        _impl = invocationpolicyoperations;
    }

    public InvocationPolicyPOATie(InvocationPolicyOperations invocationpolicyoperations, POA poa)
    {
        _impl = invocationpolicyoperations;
        _poa = poa;
    }

    public InvocationPolicyOperations _delegate()
    {
        return _impl;
    }

    public void _delegate(InvocationPolicyOperations invocationpolicyoperations)
    {
        _impl = invocationpolicyoperations;
    }

    public POA _default_POA()
    {
        // With no POA from the two-argument constructor, this falls back to the skeleton's default
        // POA.
        if(_poa != null)
            return _poa;
        else
            return super._default_POA();
    }

    public short ipv()
    {
        return _impl.ipv();
    }

    public int policy_type()
    {
        return _impl.policy_type();
    }

    public Policy copy()
    {
        return _impl.copy();
    }

    public void destroy()
    {
        _impl.destroy();
    }

    /**
     * Every forwarded operation dereferences this field, so it must be non-null before any request
     * is dispatched.
     */
    private InvocationPolicyOperations _impl;
    private POA _poa;
}
