package com.fensalor.security.ssl;

import com.fensalor.util.GetTimerAction;

import java.net.InetAddress;
import java.security.AccessController;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * This class is a collection of SSL sessions.
 */
final class SSLSessionContextImpl implements SSLSessionContext {
    // The SSL session cache.
    private Hashtable cache = new Hashtable();
    // Maximum session cache size.
    private int cacheSize;
    // Session timeout in seconds.
    private int timeout;
    // The timer task.
    private TimerTask task;

    // The timer used to expire sessions.
    private static Timer timer =
        AccessController.doPrivileged(new GetTimerAction(true));

    // Default the session timeout value.
    private static final int DEFAULT_TIMEOUT = 300;

    /**
     * Schedules the 300-second expiry task, which first runs at once.
     */
    SSLSessionContextImpl() {
        setSessionTimeout(DEFAULT_TIMEOUT);
    }

    /**
     * Returns the located SSL session.
     */
    public SSLSession getSession(byte[] sessionId) {
        return (SSLSession)cache.get(new SessionId(sessionId));
    }

    /**
     * Returns an enumeration of IDs.
     */
    public Enumeration getIds() {
       Vector v = new Vector(cache.size());
       Enumeration e = cache.keys();
       while (e.hasMoreElements()) {
           v.addElement(((SessionId)e.nextElement()).getId());
       }
       return v.elements();
    }

    /**
     * Sets the timeout limit for cached sessions.
     */
    public void setSessionTimeout(int seconds) {
        // Zero turns expiry off: the old task is cancelled and none is scheduled. Otherwise checks
        // run every timeout seconds, so an idle session can live just under twice the timeout.
        if (seconds < 0) {
            throw new IllegalArgumentException("timeout < 0");
        }

        synchronized (cache) {

        timeout = seconds;

        if (task != null) {
            task.cancel();
            task = null;
        }

        if (timeout > 0) {
            task = new TimerTask() {
                public void run() {
                    resetCache();
                }
            };
            // Multiplied as long so large second values do not overflow int.
            timer.scheduleAtFixedRate(task, 0L, timeout * 1000L);
        }
        }
    }

    /**
     * Returns the timeout limit for cached sessions.
     */
    public int getSessionTimeout() {
        return timeout;
    }

    /**
     * Sets the size of the cache used to store SSL sessions.
     */
    public void setSessionCacheSize(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("size < 0");
        }
        // Only stored; this class never limits the cache by it.
        cacheSize = size;
    }

    /**
     * Returns the size of the cache used to store SSL sessions.
     */
    public int getSessionCacheSize() {
        return cacheSize;
    }

    /**
     * Returns the located SSL session.
     */
    SSLSessionImpl getSession(SessionId id) {
        return (SSLSessionImpl)cache.get(id);
    }

    /**
     * Add a new session.
     */
    void addSession(SSLSessionImpl session) {
        cache.put(session.getSessionId(), session);
    }

    /**
     * Remove a session.
     */
    void removeSession(SessionId id) {
        cache.remove(id);
    }

    /**
     * Returns a resumable SSL session.
     */
    SSLSessionImpl getResumableSession(InetAddress address) {
        // Returns the first matching session in hash order, which is unspecified when several
        // share the address.
        Enumeration e = cache.keys();
        while (e.hasMoreElements()) {
            SessionId key = (SessionId)e.nextElement();
            SSLSessionImpl session = (SSLSessionImpl)cache.get(key);
            if (session.getPeerAddress().equals(address)) {
                return session;
            }
        }
        return null;
    }

    // Expires sessions.
    private void resetCache() {
        // Whole seconds, compared with the last access time also truncated to seconds.
        int now = (int)(System.currentTimeMillis() / 1000);

        Vector invalid = new Vector();

        synchronized (cache) {
            // The timer was cancelled already.
            if (timeout == 0) {
                return;
            }

            // Find out expired sessions.
            Enumeration e = cache.keys();
            while (e.hasMoreElements()) {
                SSLSessionImpl session = (SSLSessionImpl)cache.get(e.nextElement());
                if (now - (int)(session.getLastAccessedTime() / 1000)
                    >= timeout) {
                    invalid.addElement(session);
                }
            }
        }

        // Notify each expired session to invalidate.
        Enumeration e = invalid.elements();
        while (e.hasMoreElements()) {
            ((SSLSessionImpl)e.nextElement()).invalidate();
        }
    }
}
