/*
 * Exposes a SynchronizationOperations object as a POA servant by delegation: before_completion and
 * after_completion forward unchanged to the held delegate, which can be swapped through _delegate.
 * A POA given at construction overrides the inherited default POA.
 */
package org.omg.CosTransactions;

import org.omg.PortableServer.POA;

public class SynchronizationPOATie extends SynchronizationPOA {
    private SynchronizationOperations _impl;
    private POA _poa;

    public SynchronizationPOATie(SynchronizationOperations delegate) {
        _impl = delegate;
    }

    public SynchronizationPOATie(SynchronizationOperations delegate, POA poa) {
        _impl = delegate;
        _poa = poa;
    }

    public SynchronizationOperations _delegate() {
        return _impl;
    }

    public void _delegate(SynchronizationOperations delegate) {
        _impl = delegate;
    }

    /**
     * The inherited default is used only when no POA was given.
     */
    public org.omg.PortableServer.POA _default_POA() {
        if (_poa != null) {
            return _poa;
        } else {
            return super._default_POA();
        }
    }

    public void before_completion() {
        _impl.before_completion();
    }

    public void after_completion(Status s) {
        _impl.after_completion(s);
    }
}
