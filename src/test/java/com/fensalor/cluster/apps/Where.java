package com.fensalor.cluster.apps;

import javax.ejb.Remote;

@Remote
public interface Where {
    /** The name of the member that answers. */
    String where();
}
