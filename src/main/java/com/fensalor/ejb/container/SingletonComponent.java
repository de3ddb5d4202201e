package com.fensalor.ejb.container;

import java.rmi.RemoteException;

public class SingletonComponent extends Component {
    /**
     * The same object id is returned by every singleton component.
     */
    private static final byte[] SGSB_OID = new byte[] { 's', 'g', 's', 'b' };

    /*
     * Whether the singleton initialization failed; null while the
     * initialization is not completed.
     */
    private Boolean initFailed = null;

    /*
     * Indicates whether the singleton initialization is in process.
     */
     private boolean initInProcess = false;
     
    SingletonComponent(Container container) {
        super(container);
    }

    /**
     * True while initialization is pending or has succeeded. isRemoved is true only after a
     * failure, so the two are never both true.
     */
    @Override
    public boolean isExists() {
        // When initFailed is null, it means that the initialization is not completed.
        // So we should return true.
        if (initFailed == null ) return true;

        return !initFailed;
    }

    @Override
    public boolean isRemoved() {
        return (initFailed != null) && initFailed;
    }

    public Boolean isInitFailed () {
        return initFailed;
    }

    public void setInitFailed (boolean initFailed) {
        this.initFailed = initFailed;
    }

    public boolean isInitInProcess() {
        return initInProcess;
    }

    public void setInitInProcess(boolean initInProcess) {
        this.initInProcess = initInProcess;
    }

    @Override
    protected byte[] getObjectId() {
        return SGSB_OID;
    }

    /**
     * Checks if the given remote object is identical to this singleton object.
     */
    @Override
    public boolean isIdentical(Object another) throws RemoteException {
        // Remote objects are compared as CORBA stubs, first by reference and then by equivalence.
        // Local proxies match only by identity.
        if (another instanceof EJBObjectAdapter) {
            javax.rmi.CORBA.Stub local = (javax.rmi.CORBA.Stub) getBusinessObject();
            javax.rmi.CORBA.Stub remote = (javax.rmi.CORBA.Stub) another;
            return local == remote
                || (local != null && local._is_equivalent(remote));
        } else if (another instanceof EJBLocalObjectProxy) {
            return another == getBusinessLocalObject();
        } else {
            return false;
        }
    }
}
