package com.fensalor.web.session;

import com.fensalor.logging.Logger;
import com.fensalor.util.EmptyEnumerator;
import com.fensalor.util.Sequence;
import com.fensalor.util.StringManager;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Base implementation of an HTTP session holding its attributes and
 * lifecycle state.
 */
public abstract class Session
    extends Sequence.Entry<Session>
    implements HttpSession {

    /** The time the serverSession was created, in milliseconds since the epoch. */
    private long creationTime;
    /** The time this serverSession was last accessed, in milliseconds. */
    private long lastAccessedTime;
    /** The maximum interval that this serverSession should live for. */
    private int maxInactiveInterval;
    /** Indicates if the session is valid or not. */
    private volatile boolean _valid;
    /** Flag to see if the serverSession is currently being invalidated. */
    private AtomicBoolean _invalidating;
    /** Whether session is new or not. */
    private boolean _new;
    /** Whether session have been modified. */
    private boolean _modified;

    private ConcurrentMap<String, Object> attributes;

    protected Logger log = Logger.getLogger("Session");
    
    private static StringManager sm = StringManager.getManager();

    /**
     * Construct a session with the specified maximum inactive interval.
     * @param maxInactiveInterval The maximum inactive interval of the session.
     */
    protected Session(int maxInactiveInterval) {
	super();
        this.creationTime = System.currentTimeMillis();
        this.lastAccessedTime = creationTime;
        this.maxInactiveInterval = maxInactiveInterval;
	this._valid = true;
	this._invalidating = new AtomicBoolean(false);
	this._new = true;
	this._modified = false;
        this.attributes = new ConcurrentHashMap();
    }

    /** {@inheritDoc} */
    public long getCreationTime() {
	checkValidity();
	return creationTime;
    }

    /** {@inheritDoc} */
    public long getLastAccessedTime() {
	checkValidity();
	return lastAccessedTime;
    }

    /** {@inheritDoc} */
    public void setMaxInactiveInterval(int maxInactiveInterval) {
	this.maxInactiveInterval = maxInactiveInterval;
    }

    /** {@inheritDoc} */
    public int getMaxInactiveInterval() {
	return maxInactiveInterval;
    }

    /** {@inheritDoc} */
    public Object getAttribute(String key) {
	checkValidity();
	return attributes.get(key);
    }

    /**
     * @see #getAttribute
     * @deprecated Replaced by {@link #getAttribute}.
     */
    public Object getValue(String key) {
	return getAttribute(key);
    }

    /** {@inheritDoc} */
    public Enumeration getAttributeNames() {
	checkValidity();
	return Collections.enumeration(attributes.keySet());
    }

    /**
     * @see #getAttributeNames
     * @deprecated Replaced by {@link #getAttributeNames}.
     */
    public String[] getValueNames() {
	checkValidity();
    	return attributes.keySet().toArray(new String[0]);
    }

    /** {@inheritDoc} */
    public void setAttribute(String key, Object value) {
        // A null key is rejected before the validity check.
        if (key == null) {
            throw new NullPointerException();
        }
	checkValidity();

	// Update uses conditional map operations against the value read here. If another thread
	// changed the entry in between, the call returns without events and without marking the
	// session modified.
	Object old = attributes.get(key);

        if (value == null) {
            // A null value means removal. Removing an absent key does nothing.
            if (old == null || !attributes.remove(key, old)) {
        	return;
            }
        } else {
            if (old == null) {
                if (attributes.putIfAbsent(key, value) != null) {
                    return;
                }
            } else {
                if (!attributes.replace(key, old, value)) {
                    return;
                }
            }
        }

	setModified(true);

	// Event order is bound for the new value, unbound for the old, then one of added, replaced or
	// removed. The replaced event carries the old value.
	if (value != null) {
	    fireValueBoundEvent(key, value);
	}

	if (old != null) {
	    fireValueUnboundEvent(key, old);
	}

	if (old == null) {
	    fireAttributeAddedEvent(key, value);
	} else if (value != null) {
	    fireAttributeReplacedEvent(key, old);
	} else {
	    fireAttributeRemovedEvent(key, old);
	}
    }

    /**
     * @see #setAttribute
     * @deprecated Replaced by {@link #setAttribute}.
     */
    public void putValue(String key, Object value) {
	setAttribute(key, value);
    }

    /** {@inheritDoc} */
    public void removeAttribute(String key) {
	checkValidity();
	// Here the removed event fires before the unbound event, the reverse of setAttribute.
	Object value = attributes.remove(key);
	if (value != null) {
	    setModified(true);
	    fireAttributeRemovedEvent(key, value);
	    fireValueUnboundEvent(key, value);
	}
    }

    /**
     * @see #removeAttribute
     * @deprecated Replaced by {@link #removeAttribute}.
     */
    public void removeValue(String key) {
	removeAttribute(key);
    }

    /**
     * Tells serverSession that an attribute has been added.
     * If it existed, the old value is given, otherwise null is passed.
     * @param name Name of the attribute added.
     * @param value Value of the attribute added.
     */
    protected void fireAttributeAddedEvent(String name, Object value) {
    }

    /**
     * Tells the serverSession that an attribute has been removed. The serverSession needs to send an event to
     * the serverSession reference that was removed and to the attribute that was removed from it if it exists.
     * @param name Name of the attribute removed.
     * @param value Value of the attribute removed.
     * 
     * @see com.fensalor.web.session.ServerSession
     */
    protected void fireAttributeRemovedEvent(String name, Object value) {
    }

    /**
     * Tells serverSession that an attribute has been replaced.
     * If there was an old value it is give.
     * @param name Name of the attribute replaced.
     * @param value Value of the attribute replaced.
     */
    protected void fireAttributeReplacedEvent(String name, Object value) {
    }

    /**
     * Tells the web application that an attribute has been added to the serverSession.
     * @param name Name of the attribute added.
     * @param value Value of the attribute added.
     */
    protected void fireValueBoundEvent(String name, Object value) {
    }

    /**
     * Tells the serverSession that an attributed has been removed. The key is given and if any value
     * existed it is also passed.
     * @param name Name of the attribute removed.
     * @param value Value of the attribute removed.
     */
    protected void fireValueUnboundEvent(String name, Object value) {
    }

    /**
     * Tells the sessions that it is about to be passivated, it will need to execute the associated event.
     */
    protected void fireWillPassivateEvent() {
    }

    /**
     * Tells the sessions that it has been activated, it will need to execute the associated event.
     */
    protected void fireDidActivateEvent() {
    }

    /** {@inheritDoc} */
    public void invalidate() {
	// Invalidating an already invalid session throws IllegalStateException.
	checkValidity();

	// Only the first caller runs invalidation. A concurrent second caller returns at once and may
	// still see the session as valid.
	if (_invalidating.compareAndSet(false, true)) {
	    preInvalidate();

	    invalidateSession();

	    // The valid flag is cleared only after attributes are unbound, so unbind listeners can
	    // still use the session.
	    _valid = false;

	    postInvalidate();
	}
    }

    /**
     * Perform any actions prior to invalidating this serverSession.
     */
    protected void preInvalidate() {
    }

    /**
     * Perform any post invalidation cleanup.
     */
    protected void postInvalidate() {
    }

    /**
     * Invalidate the serverSession, unbinding all the attributes.
     */
    protected void invalidateSession() {
	for (Map.Entry<String,Object> entry : attributes.entrySet()) {
	    fireValueUnboundEvent(entry.getKey(), entry.getValue());
	}
	// Cleared after every unbound event has fired.
	attributes.clear();
    }

    /** {@inheritDoc} */
    public boolean isNew() {
	checkValidity();
	return _new;
    }

    /**
     * Set whether the serverSession is new.
     */
    public void setNew(boolean value) {
	_new = value;
    }

    /**
     * Flag this serverSession as _accessed.
     */
    public void accessSession() {
        // No validity check here, so an invalid session can still be touched.
        lastAccessedTime = System.currentTimeMillis();
    }

    /**
     * Whether the serverSession is valid.
     */
    public boolean isValid() {
	return _valid;
    }

    /**
     * Check if the serverSession's valid.
     */
    protected void checkValidity() {
	if (!isValid()) {
	    throw new IllegalStateException("Session no longer valid.");
	}
    }

    /**
     * Whether the serverSession need to be saved.
     */
    public boolean isModified() {
	return _modified;
    }

    /**
     * Set whether session have been modified.
     */
    protected void setModified(boolean value) {
	_modified = value;
    }

    /** {@inheritDoc} */
    public HttpSessionContext getSessionContext() {
	// Each call returns a new context that finds no sessions and lists no ids.
	return new HttpSessionContext() {
	    public HttpSession getSession(String id) {
		return null;
	    }
	    public Enumeration getIds() {
		return EmptyEnumerator.EMPTY;
	    }
	};
    }

    public void writeExternal(ObjectOutput out) throws IOException {
	out.writeLong(creationTime);
	out.writeLong(lastAccessedTime);
	out.writeInt(maxInactiveInterval);

	for (Map.Entry<String,Object> entry : attributes.entrySet()) {
	    String key = entry.getKey();
	    Object value = entry.getValue();
            // Non-serializable attributes are skipped and only logged at debug level, so they are
            // lost after a round trip.
            if (value instanceof Serializable) {
                out.writeObject(key);
                out.writeObject(value);
            }else{
                log.debug(sm.get("session.serialize.error", getId(), key));
            }
	}
	// A null key marks the end of the attribute list. readExternal stops on it.
	out.writeObject(null);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	creationTime = in.readLong();
	lastAccessedTime = in.readLong();
	maxInactiveInterval = in.readInt();

	// Existing attributes are dropped before the stored ones are read.
	attributes.clear();
	ClassLoader cl = Thread.currentThread().getContextClassLoader();
	try{
	    for (;;) {
		String key = (String) in.readObject();
		if (key == null)
		    break;
		Object val = in.readObject();
		attributes.put(key, val);
	    }
	} finally {
	    // The context class loader is restored even when reading fails, so attribute
	    // deserialization cannot leave it changed for this thread.
	    Thread.currentThread().setContextClassLoader(cl);
	}
    }

}
