/*
 * Keeps the NewDBM session files in one directory that startService resolves and creates.
 * getSessionStore opens a FileSessionStore in that directory for each id and, under the
 * max-file-size strategy, passes on the rebuild size.
 */
package com.fensalor.web.session;

import com.fensalor.server.Config;
import com.fensalor.web.http.VirtualHost;

import java.io.File;
import java.io.IOException;

/**
 * Maintains a NewDBM file in order to store HTTP session data
 */
public class FileSessionStoreService extends SessionStoreService implements FileSessionStoreServiceMBean {

    private String directory = "store/http_sessions";
    private File dir;

    /** {@inheritDoc} */
    public String getDirectory() {
	return directory;
    }

    /** {@inheritDoc} */
    public void setDirectory(String directory) {
	String oldDirectory = this.directory;
	this.directory = directory;
	sendAttributeChangeNotification("Directory", String.class.getName(), oldDirectory, directory);
    }

    protected void startService() throws Exception {
        setRebuildStoreStrategy();
        // getSessionStore needs this field set, so startService must run before it.
        dir = Config.getFile(directory);
        dir.mkdirs();
        if (!dir.exists() || !dir.isDirectory()) {
            throw new IOException("Unable to create directory " + dir);
        }
    }

    public SessionStore getSessionStore(String id) throws SessionStoreException {
        // Without the max-file-size strategy the store keeps its own default of 1024 megabytes.
        store = new FileSessionStore(dir, id);
        if (isMaxFileSizeStrategy()) {
            ((FileSessionStore)store).setCleanMaxFileSize(getRebuildStoreOnMaxFileSize());
        }
        return store;
    }

    public SessionManager getSessionManager(SessionService service, VirtualHost host) {
        // DefaultSessionManager is used only when the service is neither distributable nor
        // replicable; either flag selects ClusterSessionManager.
        if (!service.getDistributable() && !service.getReplicable()) {
            return new DefaultSessionManager(service, host);
        } else {
            return new ClusterSessionManager(service, host);
        }
    }

}
