/*
 * Callback given both the previous and the new cluster view on each membership change.
 */
package com.fensalor.cluster.spi;

public interface MembershipListener {

    void viewAccepted(View oldView, View newView);

}
