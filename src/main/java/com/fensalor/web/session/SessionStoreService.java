/*
 * Keeps the session store as a service registered under one fixed JMX object name, which
 * `getInstance` looks up through `Config` and starts on demand before returning it. Subclasses
 * supply the per-application `SessionStore` and the `SessionManager` and may assign the shared
 * `store` field that `rebuildStore` refreshes. Three attributes choose when the store is rebuilt:
 * on shut-down, on a maximum file size, or on a schedule. Each setter sends an attribute-change
 * notification with the old and new value. `setRebuildStoreStrategy` falls back to the file-size
 * rule when none is chosen.
 */
package com.fensalor.web.session;

import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.web.http.VirtualHost;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public abstract class SessionStoreService extends Service implements SessionStoreServiceMBean {

    public static final String SERVICE_NAME = "HttpSessionStore";
    /**
     * Built once from `SERVICE_NAME`; `getObjectName` returns it whatever name is passed in, so
     * every registration and lookup uses this one name.
     */
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    /**
     * Stays null until a subclass assigns it; while null, `rebuildStore` does nothing.
     */
    protected SessionStore store = null;

    public static final int MAX_FILE_SIZE_TO_REBUILD = 1024;
    protected boolean rebuildStoreOnShutDown = false;
    /**
     * -1 means the file-size strategy is off; `isMaxFileSizeStrategy` and
     * `setRebuildStoreStrategy` both test against -1.
     */
    protected int rebuildStoreOnMaxFileSize = -1;
    /**
     * An empty string means no schedule; this must stay non-null because `setRebuildStoreStrategy`
     * and `isScheduleStrategy` call `length()` on it.
     */
    protected String rebuildStoreOnSchedule = "";

    protected SessionStoreService() {
        super(SERVICE_NAME);
    }

    protected ObjectName getObjectName(MBeanServer server, ObjectName name) {
        return OBJECT_NAME;
    }

    public static SessionStoreService getInstance() {
        try {
            SessionStoreService store = (SessionStoreService) Config.getService(OBJECT_NAME);
            // Starts the service lazily on first use; any failure, including a cast failure for a
            // service of another type, is rethrown wrapped in an unchecked exception.
            if (store.getState() != RUNNING) {
                store.start();
            }
            return store;
        }catch (Exception e) {
            throw new RuntimeException("Unable to get SessionStoreService", e);
        }
    }

    protected void initService() throws Exception {
        // Sets the priority to "L" only when none was configured.
        if (servicePriority == null) {
            servicePriority = "L";
        }
    }

    protected void setRebuildStoreStrategy() {
        // With all three at their defaults (false, -1, ""), the file-size strategy is switched on
        // with 1024. The strategies are not exclusive, so more than one of the debug lines can be
        // logged.
        if(rebuildStoreOnShutDown == false && rebuildStoreOnMaxFileSize == -1 && rebuildStoreOnSchedule.length() == 0)
            rebuildStoreOnMaxFileSize = MAX_FILE_SIZE_TO_REBUILD;
        if(rebuildStoreOnShutDown)
            log.debug("use the RebuildStoreOnShutDown strategy.");
        if(rebuildStoreOnMaxFileSize != -1)
            log.debug("use the RebuildStoreOnMaxFileSize strategy.");
        if(rebuildStoreOnSchedule.length() != 0)
            log.debug("use the RebuildStoreOnSchedule strategy.");
    }

    public abstract SessionStore getSessionStore(String appName) throws SessionStoreException;
    
    public abstract SessionManager getSessionManager(SessionService service,VirtualHost host);

    //-----------------------------------------------------------------
    // StoreStrategy
    //-----------------------------------------------------------------

    public void rebuildStore() {
        // A refresh failure is only logged, so callers never see it.
        try {
            if (store != null) {
                store.refresh();
            }
        }catch (SessionStoreException e) {
            log.warning("rebuild the session store failed!", e);
        }
    }

    public boolean getRebuildStoreOnShutDown() {
        return rebuildStoreOnShutDown;
    }

    public void setRebuildStoreOnShutDown(boolean rebuild) {
        // The old value is read before the overwrite so the notification carries both values.
        boolean old = this.rebuildStoreOnShutDown;
        this.rebuildStoreOnShutDown = rebuild;
        sendAttributeChangeNotification("RebuildStoreOnShutDown", "java.lang.Boolean", old, rebuild);
    }

    public int getRebuildStoreOnMaxFileSize() {
        return rebuildStoreOnMaxFileSize;
    }

    public void setRebuildStoreOnMaxFileSize(int rebuild) {
        int old = this.rebuildStoreOnMaxFileSize;
        this.rebuildStoreOnMaxFileSize = rebuild;
        sendAttributeChangeNotification("RebuildStoreOnMaxFileSize", "java.lang.Integer", old, rebuild);
    }

    public String getRebuildStoreOnSchedule() {
        return rebuildStoreOnSchedule;
    }

    public void setRebuildStoreOnSchedule(String rebuild) {
        String old = this.rebuildStoreOnSchedule;
        this.rebuildStoreOnSchedule = rebuild;
        sendAttributeChangeNotification("RebuildStoreOnSchedule", "java.lang.String", old, rebuild);
    }

    public boolean isMaxFileSizeStrategy() {
        return rebuildStoreOnMaxFileSize != -1;
    }

    public boolean isShutDownStrategy() {
        return rebuildStoreOnShutDown;
    }

    public boolean isScheduleStrategy() {
        return rebuildStoreOnSchedule.length() != 0;
    }
}
