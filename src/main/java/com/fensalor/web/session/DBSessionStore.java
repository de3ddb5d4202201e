/*
 * Persists session bytes in a Berkeley DB JE environment using two databases keyed by the same
 * session-id bytes. The name+"_data" database holds the serialized session, and name+"_ts" holds
 * its expiry as an 8-byte big-endian millisecond value. Store and remove touch both databases, the
 * data database first. Expired entries are found by scanning only the timestamp database with a
 * cursor and comparing each value with the current clock. refresh runs maintenance on the shared
 * environment, and close closes both databases but leaves the environment itself open.
 */
package com.fensalor.web.session;

import com.sleepycat.je.Cursor;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link DBSessionStore} is the database storage specific session store.
 */
public final class DBSessionStore implements SessionStore {
    /**
     * Database for session data storage
     */
    private Database sessionDB;
    
    /**
     * Timestamp database for ttl based clean up
     */
    private Database timestampDB;

    /**
     * BDB environment
     */
    private Environment dbenv;

    /**
     * Constructs DBSessionStore that used to do session store
     * operations in the given database.
     * 
     * @param dbenv The session store environment
     * @param databaseName The database name for this store
     * @throws SessionStoreException Operation is not success
     */
    public DBSessionStore(Environment dbenv, String databaseName) throws SessionStoreException {
        try {
            DatabaseConfig dbConfig = new DatabaseConfig();
            dbConfig.setAllowCreate(true);
            // The null transaction argument opens the database without a transaction, and
            // allow-create lets a first start create it.
            this.sessionDB=dbenv.openDatabase(null, databaseName+"_data", dbConfig);
            
            dbConfig.setAllowCreate(true);
            // The same config object is reused for the timestamp database.
            this.timestampDB=dbenv.openDatabase(null, databaseName+"_ts", dbConfig);
            // The environment is kept only for refresh.
            this.dbenv=dbenv;
            
        } catch (DatabaseException e) {
            // Closes whichever database already opened; if the first open failed, both fields are
            // still null and close does nothing.
            close();
            throw new SessionStoreException(e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.fensalor.web.session.SessionStore#loadSessionData(java.lang.String)
     */
    public byte[] loadSessionData(String sessionId) throws SessionStoreException {
        try {
            DatabaseEntry key = getKeyBytes(sessionId);
            DatabaseEntry data = new DatabaseEntry();
            // Any status other than SUCCESS, including a missing key, yields null rather than an
            // exception.
            if (sessionDB.get(null, key, data, LockMode.DEFAULT) != OperationStatus.SUCCESS) {
                return null;
            }
            return data.getData();
        } catch (DatabaseException e) {
            throw new SessionStoreException(e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.fensalor.web.session.SessionStore#storeSessionData(java.lang.String, long, byte[])
     */
    public void storeSessionData(String sessionId, long expiry, byte[] data) throws SessionStoreException {
        try {
            DatabaseEntry key = getKeyBytes(sessionId);
            DatabaseEntry value = new DatabaseEntry(data);
            
            // The data is written before the timestamp. put overwrites an existing entry for the
            // key, so storing the same id again replaces both the data and the expiry.
            sessionDB.put(null, key, value);
            // The scans compare expiry with System.currentTimeMillis, so it is an absolute time in
            // milliseconds, not a duration.
            value = new DatabaseEntry(longToBytes(expiry));
            timestampDB.put(null, key, value);
        } catch (DatabaseException e) {
            throw new SessionStoreException(e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.fensalor.web.session.SessionStore#removeSessionData(java.lang.String)
     */
    public void removeSessionData(String sessionId) throws SessionStoreException {
        try {
            DatabaseEntry key = getKeyBytes(sessionId);
            // Deleting an absent key returns a status, which is ignored here, rather than
            // throwing.
            sessionDB.delete(null, key);
            timestampDB.delete(null, key);
        } catch (DatabaseException e) {
            throw new SessionStoreException(e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.fensalor.web.session.SessionStore#removeExpiredSessions()
     */
    public void removeExpiredSessions() throws SessionStoreException {
        try{
            // Read once, so every entry in this pass is judged against the same instant.
            long currentTime=System.currentTimeMillis();
            Cursor cursor = timestampDB.openCursor(null,null);
            DatabaseEntry foundKey = new DatabaseEntry();
            DatabaseEntry foundData = new DatabaseEntry();
            try {
            while (cursor.getNext(foundKey, foundData, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
                long time=bytesToLong(foundData.getData());
                // Strictly earlier: an expiry equal to the captured time survives this pass.
                if (time<currentTime)
                {
                    // The data entry is deleted by key, then the timestamp entry under the cursor.
                    sessionDB.delete(null, foundKey);
                    cursor.delete();
                }
            }
            } finally {
                // Runs even when a delete throws, so the cursor is always released.
                cursor.close();
            }
        } catch (DatabaseException e) {
            throw new SessionStoreException(e.getMessage(),e);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.fensalor.web.session.SessionStore#close()
     */
    public void close() throws SessionStoreException {
        try {
            // The null checks let close run after a constructor that opened only one database or
            // none.
            if (sessionDB != null) {
                sessionDB.close();
            }
            if (timestampDB!=null) {
                timestampDB.close();
            }
        } catch (DatabaseException e) {
            throw new SessionStoreException(e.getMessage(), e);
        }
    }

    // get the key bytes
    private static DatabaseEntry getKeyBytes(String key) {
        // One byte per char: this String.getBytes overload keeps the low 8 bits of each char, so
        // "s1" becomes {0x73, 0x31}.
        int len = key.length();
        byte[] data = new byte[len];
        key.getBytes(0, len, data, 0);
        return new DatabaseEntry(data);
    }

    // convert a long value to corresponding bytes
    private final static byte[] longToBytes(long val) 
    { 
        byte[] buf = new byte[8]; 
        // Big-endian, most significant byte first: 258 (0x102) gives buf[6] = 1, buf[7] = 2 and
        // zeros elsewhere.
        buf[0] = (byte)(val >>> 56); 
        buf[1] = (byte)(val >>> 48); 
        buf[2] = (byte)(val >>> 40); 
        buf[3] = (byte)(val >>> 32); 
        buf[4] = (byte)(val >>> 24); 
        buf[5] = (byte)(val >>> 16); 
        buf[6] = (byte)(val >>>  8); 
        buf[7] = (byte)(val >>>  0); 
        return buf; 
    } 

    // convert bytes to a long value
    private final static long bytesToLong(byte[] buf) 
    { 
        // Each byte is masked with 255 before widening, so a byte of -1 adds 255 instead of
        // sign-extending. This exactly reverses longToBytes and expects at least 8 bytes.
        return (((long)(buf[0] & 255) << 56) + 
            ((long)(buf[1] & 255) << 48) + 
            ((long)(buf[2] & 255) << 40) + 
            ((long)(buf[3] & 255) << 32) + 
            ((long)(buf[4] & 255) << 24) + 
            ((long)(buf[5] & 255) << 16) + 
            ((long)(buf[6] & 255) <<  8) + 
            ((long)(buf[7] & 255) <<  0)); 
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.fensalor.web.session.SessionStore#computeExpiredSessions()
     */
    public List<String> computeExpiredSessions() throws SessionStoreException{
        // Unlike removeExpiredSessions, this only reads: it deletes nothing and returns the ids
        // whose expiry is before now.
        List<String> expiredSessions=new ArrayList<String>();
        try{
            long currentTime=System.currentTimeMillis();
            Cursor cursor = timestampDB.openCursor(null,null);
            DatabaseEntry foundKey = new DatabaseEntry();
            DatabaseEntry foundData = new DatabaseEntry();
            try {
            while (cursor.getNext(foundKey, foundData, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
                long time=bytesToLong(foundData.getData());
                if (time<currentTime)
                {
                    // Key bytes are decoded with the platform default charset; for ASCII ids under
                    // an ASCII-compatible charset, this restores the id that getKeyBytes encoded.
                    expiredSessions.add(new String(foundKey.getData()));
                }
            }
            } finally {
                cursor.close();
            }
        } catch (DatabaseException e) {
            throw new SessionStoreException(e.getMessage(),e);
        }
        return expiredSessions;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.fensalor.web.session.SessionStore#refresh()
     */
    public void refresh() throws SessionStoreException {
        try {
            //Remove all obsolete log files from the JE ENVIRONMENT home directory
            dbenv.cleanLog();
            //Shrink physical database size by removing unused/emptied databases
            //and more importantly remove deleted space within active databases
            dbenv.compress();
            // To make sure the data is written to the disk
            dbenv.sync();
        } catch (DatabaseException e) {
            // A failure in any of the three steps is reported with this fixed message and the
            // cause attached.
            throw new SessionStoreException("refresh the session store error!!",e);
        }
    }
}
