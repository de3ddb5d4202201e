/*
 * Reads and updates the cluster view held by the cluster client delegate's current contact-info
 * list. When that list is absent or of another class, getCurrentView returns null and
 * setCurrentView returns without change.
 */
package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.cluster.ViewTransfer;
import com.fensalor.corba.cluster.idl.ViewContext;
import com.fensalor.corba.cluster.idl.ViewNegotiation;

public class ViewTransferImpl implements ViewTransfer {

    public ViewContext getCurrentView() {
        ClusterContactInfoListImpl ccil = getContactInfoList();
        if (ccil == null) {
            return null;
        }

        ViewContext ctx = new ViewContext();
        // Cast to int to fit the view_id field.
        ctx.view_id = (int)ccil.getCurrentViewId();
        return ctx;
    }

    public void setCurrentView(ViewNegotiation viewNego) {
        ClusterContactInfoListImpl ccil = getContactInfoList();
        if (ccil == null) {
            return;
        }

        ccil.updateView(viewNego);
    }

    private ClusterContactInfoListImpl getContactInfoList() {
        try {
            // A list of another class raises ClassCastException, which is turned into null so
            // callers treat it like no list.
            return (ClusterContactInfoListImpl)ClusterClientDelegate.getCurrentContactInfoList();
        } catch (ClassCastException e) {
            return null;
        }
    }
}
