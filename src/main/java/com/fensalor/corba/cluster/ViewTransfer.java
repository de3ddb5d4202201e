package com.fensalor.corba.cluster;

import com.fensalor.corba.cluster.idl.ViewContext;
import com.fensalor.corba.cluster.idl.ViewNegotiation;

/**
 * Gives the cluster interceptors access to the view of the contact list of the call in progress
 * on the current thread; each ORB plugin supplies its own implementation.
 */
public interface ViewTransfer {
    /**
     * The view the client holds for the current call, or null when the call is not made through a
     * cluster-aware contact list.
     */
    ViewContext getCurrentView();

    /**
     * Installs the view the server sent back with its reply.
     */
    void setCurrentView(ViewNegotiation viewNegotiation);
}
