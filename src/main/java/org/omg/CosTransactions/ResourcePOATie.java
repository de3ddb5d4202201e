/*
 * Exposes a ResourceOperations object as a POA servant by delegation: each of the five transaction
 * operations forwards its call unchanged to the held delegate, returning its Vote or letting its
 * checked heuristic exceptions propagate. The delegate can be replaced at any time through
 * _delegate, and an optional POA fixed at construction overrides the default one.
 */
package org.omg.CosTransactions;

import org.omg.PortableServer.POA;

public class ResourcePOATie extends ResourcePOA {
    private ResourceOperations _impl;
    private POA _poa;

    public ResourcePOATie(ResourceOperations delegate) {
        _impl = delegate;
    }

    public ResourcePOATie(ResourceOperations delegate, POA poa) {
        _impl = delegate;
        _poa = poa;
    }

    public ResourceOperations _delegate() {
        return _impl;
    }

    public void _delegate(ResourceOperations delegate) {
        _impl = delegate;
    }

    /**
     * The inherited default POA is used only when no POA was given to the constructor.
     */
    public org.omg.PortableServer.POA _default_POA() {
        if (_poa != null) {
            return _poa;
        } else {
            return super._default_POA();
        }
    }

    public Vote prepare() throws HeuristicMixed, HeuristicHazard {
        return _impl.prepare();
    }

    public void rollback() throws HeuristicCommit, HeuristicMixed, HeuristicHazard {
        _impl.rollback();
    }

    public void commit() throws NotPrepared, HeuristicRollback, HeuristicMixed, HeuristicHazard {
        _impl.commit();
    }

    public void commit_one_phase() throws HeuristicHazard {
        _impl.commit_one_phase();
    }

    public void forget() {
        _impl.forget();
    }
}
