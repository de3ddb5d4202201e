package com.fensalor.web.session;

import com.fensalor.service.ServiceMBean;

/**
 * The management interface common to the session store services: the
 * strategies by which the store is rebuilt (compacted).
 */
public interface SessionStoreServiceMBean extends ServiceMBean {

    /**
     * Whether the store is rebuilt when the server shuts down.
     */
    public boolean getRebuildStoreOnShutDown();

    public void setRebuildStoreOnShutDown(boolean rebuild);

    /**
     * The store file size that causes a rebuild, -1 for none.
     */
    public int getRebuildStoreOnMaxFileSize();

    public void setRebuildStoreOnMaxFileSize(int rebuild);

    /**
     * The schedule on which the store is rebuilt, "" for none.
     */
    public String getRebuildStoreOnSchedule();

    public void setRebuildStoreOnSchedule(String rebuild);

    /**
     * Rebuilds the session store now.
     */
    public void rebuildStore();
}
