/*
 * Runs a Berkeley DB JE environment that every DBSessionStore handed out by this service shares.
 * startService resolves the directory through Config.getFile and creates it. It builds the
 * environment config from an optional properties file and then tunes the log cleaner according to
 * the rebuild strategy. destroyService syncs and closes the environment. getSessionStore needs
 * startService to have run first, because it passes the environment on as it is.
 */
package com.fensalor.web.session;

import com.fensalor.server.Config;
import com.fensalor.web.http.VirtualHost;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.config.EnvironmentParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * This service maintains HTTP session data in a BerkeleyDB database.
 */
public class DBSessionStoreService extends SessionStoreService implements DBSessionStoreServiceMBean {

    /**
     * Relative path, resolved by Config.getFile in startService, so a change takes effect only
     * when the environment is next created.
     */
    private String directory = "store/http_sessions";
    private String configPath = "config/je_session.properties";

    /**
     * Null until startService creates it. One instance is shared by every store returned from
     * getSessionStore.
     */
    private Environment dbenv;

    /** {@inheritDoc} */
    public String getDirectory() {
	return directory;
    }

    /** {@inheritDoc} */
    public void setDirectory(String directory) {
	String oldDirectory = this.directory;
	this.directory = directory;
	// Announces the change to MBean listeners, passing both the old and the new value.
	sendAttributeChangeNotification("Directory", String.class.getName(), oldDirectory, directory);
    }

    /** {@inheritDoc} */
    public String getConfigPath() {
        return configPath;
    }

    /** {@inheritDoc} */
    public void setConfigPath(String configPath) {
        String oldConfigPath = this.configPath;
        this.configPath = configPath;
        sendAttributeChangeNotification("ConfigPath", String.class.getName(), oldConfigPath, configPath);
    }

    protected void startService() throws Exception {
        // Must come first, because isMaxFileSizeStrategy below reads the strategy it sets.
        setRebuildStoreStrategy();
	// A repeated start keeps the environment that is already open.
	if (dbenv == null) {
            File dbDir = Config.getFile(directory);
            // The mkdirs result is ignored because it returns false for a directory that already
            // exists; the check below decides.
            dbDir.mkdirs();
            if (!dbDir.exists() || !dbDir.isDirectory()) {
                throw new IOException("Unable to create directory " + dbDir);
            }
            EnvironmentConfig dbconf;
            // Without this file, JE's built-in defaults are used before the cleaner settings below
            // are applied.
            File configFile = Config.getFile(getConfigPath());
            if (configFile.exists()) {
                Properties props = new Properties();
                FileInputStream in = new FileInputStream(configFile);
                try {
                    props.load(in);
                } finally {
                    in.close();
                }
    	        dbconf = new EnvironmentConfig(props);
            } else {
                dbconf = new EnvironmentConfig();
            }
            if (isMaxFileSizeStrategy()) {
                // The cleaner minimum age is a tenth of the rebuild size, truncated by integer
                // division: a size of 100 gives 10, and a size of 5 gives 0.
                dbconf.setConfigParam(EnvironmentParams.CLEANER_MIN_AGE.getName(), String.valueOf(getRebuildStoreOnMaxFileSize() / 10));
            } else {
                // Widen the cleaner batch size and minimum file age
                dbconf.setConfigParam(EnvironmentParams.CLEANER_MAX_BATCH_FILES.getName(), String.valueOf(102));
		dbconf.setConfigParam(EnvironmentParams.CLEANER_MIN_AGE.getName(), String.valueOf(102));
            }
            // Lets JE build a new environment in an empty directory instead of failing.
            dbconf.setAllowCreate(true);
            dbenv = new Environment(dbDir, dbconf);
    	}
    }

    protected void destroyService() throws Exception {
        // Close BDB environment
        if (dbenv != null) {
	    // Flushes buffered writes before closing, so the latest session data reaches disk.
	    dbenv.sync();
            dbenv.close();
        }
    }

    public SessionStore getSessionStore(String id) throws SessionStoreException {
        // A new store is built over the shared environment on each call and also kept in the
        // inherited store field.
        store = new DBSessionStore(dbenv, id);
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
