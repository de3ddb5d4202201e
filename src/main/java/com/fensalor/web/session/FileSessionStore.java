package com.fensalor.web.session;

import com.fensalor.util.NewDBM;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Session Store based on a NewDBM file.
 */
public class FileSessionStore implements SessionStore {

    private NewDBM sessionDB;
    private int cleanMaxFileSize = 1024;
    
    public FileSessionStore(File dir, String id) throws SessionStoreException {
	try {
            File dbFile = new File(dir, id + ".db");
            sessionDB = new NewDBM(dbFile, 0x11);
        } catch (IOException e) {
            throw new SessionStoreException(e.getMessage(), e);
        }
    }

    public byte[] loadSessionData(String id) throws SessionStoreException {
        try {
	    return sessionDB.fetch(id);
        } catch (IOException e) {
            throw new SessionStoreException(e.getMessage(), e);
        }
    }

    public void storeSessionData(String id, long modifyTime, byte[] data) throws SessionStoreException {
	try {
            // The time stored with the entry is what the expiry scans compare with the current
            // time. An entry whose time is earlier than now counts as expired.
            sessionDB.store(id, data, NewDBM.REPLACE);
            sessionDB.setLastModifiedTime(id, modifyTime);
        } catch (IOException e) {
            throw new SessionStoreException(e.getMessage(), e);
        }
    }

    public void removeSessionData(String id) throws SessionStoreException {
	try {
            sessionDB.delete(id);
        } catch (IOException e) {
            throw new SessionStoreException(e.getMessage(), e);
        }
    }

    public void removeExpiredSessions() throws SessionStoreException {
	try {
            long now = System.currentTimeMillis();
            byte[] key = sessionDB.firstkey();
            while (key != null) {
        	byte[] current = key;
        	// Step to the next key before deleting the current one, so iteration resumes from a
        	// key that still exists.
        	key = sessionDB.nextkey(key);
        	long expirationTime = sessionDB.getLastModifiedTime(current);
           	if (expirationTime < now) {
            	    sessionDB.delete(current);
        	}
            }
        } catch (IOException e) {
            throw new SessionStoreException(e.getMessage(), e);
        }
    }

    public void close() throws SessionStoreException {
        try {
            sessionDB.close();
        } catch (IOException e) {
            throw new SessionStoreException(e.getMessage(), e);
        }
    }

    public List<String> computeExpiredSessions() throws SessionStoreException {
	List expiredList = new ArrayList();
	try {
	    long now = System.currentTimeMillis();
            byte[] key = sessionDB.firstkey();
            while (key != null) {
        	byte[] current = key;
        	key = sessionDB.nextkey(key);
        	long expirationTime = sessionDB.getLastModifiedTime(current);
           	if (expirationTime < now) {
            	    // Keys are decoded as UTF-8 to return session ids as strings. An empty store
            	    // yields an empty list.
            	    expiredList.add(new String(current, "UTF8"));
        	}
            }
	} catch (IOException e) {
            throw new SessionStoreException(e.getMessage(), e);
        }
	return expiredList;
    }

    /**
     * Set the maximum size of the Session databases in Megabytes after
     * which the session store is rebuilt and unreferenced data are
     * deleted.
     *
     * @param size the size in Megabytes
     */
    public void setCleanMaxFileSize(int size) {
	cleanMaxFileSize = size;
    }

    /**
     * Get the size at which the session store will be rebuilt.
     *
     * @return the size at which the session store will be rebuilt.
     */
    public int getCleanMaxFileSize() {
	return cleanMaxFileSize;
    }
    
    /**
     * Rebuild the session store if it exceeds its max size limit.
     * @throws SessionStoreException Failed rebuild the store
     */
    public void refresh() throws SessionStoreException {
	try {
	    // Megabytes to bytes, e.g. the default 1024 gives 1073741824. The product is computed
	    // as a long so that sizes of 2048 or more do not wrap.
	    sessionDB.rebuild(cleanMaxFileSize * 1048576L);
	} catch (IOException ioe) {
	    // The failure is only printed, so callers of refresh never see it.
	    ioe.printStackTrace();
	}
    }

}
