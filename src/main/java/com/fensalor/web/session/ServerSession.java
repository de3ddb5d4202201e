/*
 * A server-side session that groups one ContextSession per web-application session context and
 * builds its timeout from theirs. It can hold a serialized byte image, which is returned in place
 * of live serialization until activate deserializes it through the manager. Flags track whether
 * the session is swapped, local or a backup, and whether it needs syncing. Callers coordinate
 * through its read-write lock. Removing the last slot invalidates the whole session. Invalidation
 * ends by asking the manager to destroy the session and dropping both manager and slots, so no
 * method that uses them may run afterwards. writeExternal and readExternal share one stream
 * layout.
 */
package com.fensalor.web.session;

import com.fensalor.util.Utils;
import com.fensalor.util.concurrent.locks.Lock;
import com.fensalor.util.concurrent.locks.ReadWriteLock;
import com.fensalor.util.concurrent.locks.ReentrantReadWriteLock;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.http.VirtualHost;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * The server side implementation of a <code>javax.servlet.http.HttpSession</code>.
 */
public final class ServerSession extends Session implements Cloneable {

    /** The serverSession id. */
    private String id;

    /** The session manager. */
    private SessionManager manager;

    /**
     * Keyed by WebContainer.getSessionContext(), which both lookup and removal use.
     */
    private Map<String, ContextSession> slots;

    /**
     * When non-null, marshalSessionData and getSessionData return this image as is. activate
     * consumes it.
     */
    private byte[] data;

    /**
     * Callers take the read lock while using the session, and DefaultSessionManager.releaseSession
     * releases it.
     */
    private ReadWriteLock lock;

    /**
     * While true, any setModified(true) also sets isModifiedFromSwapOut.
     */
    private boolean swapped;

    /**
     * False marks a backup copy (markBackup(true)). activate makes it local again.
     */
    private boolean local;
    
    private boolean isNeedSyn;
    
    private boolean isModifiedFromSwapOut;
    
    /**
     * Construct a session instance.
     * @param id Session identifier
     * @param manager The session manager.
     */
    ServerSession(String id, SessionManager manager) {
        // Starts from the manager's default timeout, which setSessionTimeout may later replace
        // with the slots' highest interval.
        super(manager.getDefaultSessionTimeout());
	this.lock = new ReentrantReadWriteLock();
        this.slots = Utils.concurrentMap();
        this.swapped = false;
        this.local = true;
        this.isNeedSyn = true;
        this.isModifiedFromSwapOut = false;
	this.id = id;
	this.manager = manager;
    }

    /**
     * Return the session identifier.
     *
     * @return the session identifier
     */
    public String getId() {
	return id;
    }

    /** {@inheritDoc} */
    public ServletContext getServletContext() {
	return null;
    }

    /**
     * Get a slot session for the specified context.
     *
     * @param context The web container
     * @param create If true would creates a slot session
     *
     * @return a slot session for the specified context
     */
    public ContextSession getContextSession(WebContainer context, boolean create) {
	String sessionContext = context.getSessionContext();

	ContextSession session = slots.get(sessionContext);
	// An invalid slot is not returned; it falls through and, when create is set, a fresh slot
	// replaces it under the same key.
	if (session != null && session.isValid()) {
	    if (session.checkForReload()) {
		try {
		    // Re-read the serverSession contents to get the new attribute values
		    byte[] data = manager.serializeSessionData(session);
        	    // The serialize-then-deserialize round trip reloads attribute values. Any failure
        	    // is ignored, and the slot is returned with the values it already had.
        	    manager.deserializeSessionData(session, data);
        	} catch (Exception e) {
		    // Ignore
		}
    	    }
            session.accessSession();
	    return session;
        } 
        
        if (create) {
	    session = new ContextSession(this, context);

	    // The created event fires before the slot is registered, so it is not yet visible through
	    // slots while listeners run.
	    session.fireCreatedEvent();
	    slots.put(sessionContext, session);
	    
	    // Determine the highest inactive interval
	    setSessionTimeout();

	    return session;
	}
	
	return null;
    }

    /**
     * Remove the specified partial serverSession.
     * @param session The partial session
     */
    void removeContextSession(ContextSession session) {
	WebContainer context = session.getContext();
	slots.remove(context.getSessionContext());
	// Dropping the last slot invalidates the whole session, which in turn makes postInvalidate ask
	// the manager to destroy it.
	if (slots.isEmpty()) {
	    invalidate();
	}
    }

    /**
     * Remove the partial serverSession of the specified web container.
     * @param context The web container
     */
    void removeContextSession(WebContainer context) {
	slots.remove(context.getSessionContext());
	if (slots.isEmpty()) {
	    invalidate();
	}
    }

    /** {@inheritDoc} */
    public void setNew(boolean value) {
	super.setNew(value);
	// Only clearing the flag reaches the slots; setting it to true leaves them unchanged.
	if (value == false) {
	    for (ContextSession session : slots.values()) {
		session.setNew(false);
	    }
	}
    }

    /** {@inheritDoc} */
    protected void preInvalidate() {
	for (ContextSession session : slots.values()) {
	    session.invalidate();
	}
    }

    /** {@inheritDoc} */
    protected void postInvalidate() {
	// Runs after the attributes are cleared. The fields are nulled only after destroySession has
	// received this session.
	manager.destroySession(this);
	manager = null;
	slots = null;
    }

    /** {@inheritDoc} */
    protected void fireWillPassivateEvent() {
        for (ContextSession session : slots.values()) {
            session.fireWillPassivateEvent();
        }
    }

    /** {@inheritDoc} */
    protected void fireDidActivateEvent() {
        for (ContextSession session : slots.values()) {
            session.fireDidActivateEvent();
        }
    }
    
    /**
     * Determine the highest inactive interval.
     */
    void setSessionTimeout() {
	// Only valid slots count. With intervals of 1800 and 3600 the session gets 3600. If the
	// highest is 0 or lower, for example every slot at -1, the current timeout is kept.
	int maxInterval = -1;
	for (ContextSession session : slots.values()) {
	    if (session.isValid()) {
    		int interval = session.getMaxInactiveInterval();
    		if (interval > maxInterval) {
    		    maxInterval = interval;
    		}
	    }
	}
	if (maxInterval > 0) {
	    setMaxInactiveInterval(maxInterval);
	}
    }

    Lock readLock() {
	return lock.readLock();
    }
    
    Lock writeLock() {
	return lock.writeLock();
    }
    
    boolean isSwapped() {
	return swapped;
    }

    void setSwapped(boolean swapped) {
	this.swapped = swapped;
    }

    boolean isModifiedFromSwapOut() {
	return isModifiedFromSwapOut;
    }
    
    void setModifiedFromSwapOut(boolean modifiedFromSwapOut) {
	this.isModifiedFromSwapOut = modifiedFromSwapOut;
    }
    
    /**
     * {@inheritDoc}. Set whether session have been modified.
     */
    protected void setModified(boolean value) {
	super.setModified(value);
	// The flag is only ever set here, never cleared, and it is recorded only while the session is
	// swapped.
	if(isSwapped() && value){
	    setModifiedFromSwapOut(true);
	}
    }
    
    boolean isNeedSyn() {
	return isNeedSyn;
    }

    void setNeedSyn(boolean isNeedSyn) {
	this.isNeedSyn = isNeedSyn;
    }

    /** {@inheritDoc} */
    public boolean isDistributable() {
	return manager.isDistributable();
    }

    public byte[] marshalSessionData() throws java.io.IOException {
	// The cached image, when present, wins over the live state.
	if (data != null) {
	    return data;
	}
	return manager.serializeSessionData(this);
    }

    public void unmarshalSessionData(byte[] data) throws java.io.IOException, ClassNotFoundException {
	manager.deserializeSessionData(this, data);
    }

    public byte[] getSessionData() throws java.io.IOException {
	if (data != null) {
	    return data;
	}
	return manager.serializeSessionData(this);
    }

    public void setSessionData(byte[] data) {
	this.data = data;
    }

    void markBackup(boolean backup) {
	this.local = !backup;
    }

    boolean isLocal() {
	return local;
    }

    public void activate() throws java.io.IOException, ClassNotFoundException {
	byte[] data = this.data;
	// The image is cleared before deserializing, so later marshal calls serialize the live state.
	this.data = null;
	if (data != null) {
	    manager.deserializeSessionData(this, data);
	}
	// Promoting a backup to local also requests a sync.
	if (!local) {
	    local = true;
	    setNeedSyn(true);
	}
    }

    public void writeExternal(ObjectOutput out) throws IOException {
	super.writeExternal(out);

	// Layout after the base fields: the local flag, the slot count, and then, for each slot, its
	// key in UTF followed by the slot's own externalized state. readExternal reads them in the
	// same order.
	out.writeBoolean(local);

	out.writeInt(slots.size());
	for (Map.Entry<String, ContextSession> entry : slots.entrySet()) {
	    out.writeUTF(entry.getKey());
	    ContextSession value = entry.getValue();
	    value.writeExternal(out);
	}
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	super.readExternal(in);

	local = in.readBoolean();

	// Release all currently partial sessions
	VirtualHost virtualHost = manager.getVirtualHost();
	// Existing slots are discarded first, so the stream fully defines the slot set.
	slots.clear();
	int count = in.readInt();
	for (int n=0;n<count;++n) {
	    String key = in.readUTF();
	    // If the context is not found, no slot is created, and the stored data for this whole
	    // session id is deleted from the session store.
	    WebContainer context = virtualHost.getContext(key);
	    if (context != null) {
		ContextSession session = new ContextSession(this, context);
		session.readExternal(in);
		slots.put(key, session);
	    } else {
		// If this web container is not exists,should remove its session from session store;
		try {
		    manager.getSessionStore().removeSessionData(id);
		    log.debug("remove session from sessionstore ,the session id is :" + id);
		} catch (SessionStoreException e) {
		    log.error("delete session from session store:", e);
		}
	    }
	}
    }

    public boolean equals(Object obj) {
	// Equality depends only on the session id.
	return id.equals(((ServerSession)obj).getId()); 
    }
    
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
