/*
 * Connects cluster view exchange to the current client delegate's contact info list.
 * getCurrentView reports that list's view id in a new ViewContext, and setCurrentView hands a
 * negotiated view to it. When the current list is not a cluster list, both skip the work:
 * getCurrentView returns null and setCurrentView returns without doing anything.
 */
package com.fensalor.corba.plugin.sun.orb15;

import com.fensalor.corba.cluster.ViewTransfer;
import com.fensalor.corba.cluster.idl.ViewContext;
import com.fensalor.corba.cluster.idl.ViewNegotiation;

public class ViewTransferImpl implements ViewTransfer {
    public ViewContext getCurrentView() {
        ClusterContactInfoListImpl contactInfoList = getContactInfoList();
        if (contactInfoList == null)
            return null;

        ViewContext viewContext = new ViewContext();
        viewContext.view_id = (int) contactInfoList.getCurrentViewId();
        return viewContext;
    }

    public void setCurrentView(ViewNegotiation viewNegotiation) {
        ClusterContactInfoListImpl contactInfoList = getContactInfoList();
        if (contactInfoList == null)
            return;

        contactInfoList.updateView(viewNegotiation);
    }

    private ClusterContactInfoListImpl getContactInfoList() {
        try {
            // A list of any other type makes the cast fail, and that failure is turned into null
            // so both callers skip their work.
            return (ClusterContactInfoListImpl)
                ClusterClientDelegate.getCurrentContactInfoList();

        } catch (ClassCastException e) {
            return null;
        }
    }
}
