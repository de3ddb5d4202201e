/*
 * One cached session, holding its id, originator id, last access time and data bytes. It is doubly
 * linked through prev and next into its manager's LRU list. Once invalidated, the manager
 * reference is null and the session counts as invalid. writeExternal and readExternal must keep
 * the same field order.
 */
package com.fensalor.web.loadbalancer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RemoteSession {
    
    RemoteSessionManager manager;
    
    String id;
    
    String orignatorId;
    
    long lastAccessedTime;
    
    byte[] data;

    /**
     * True when the session was loaded from the store, so destroying it also deletes the stored
     * copy.
     */
    boolean swapped = false;
    
    RemoteSession prev;
    
    RemoteSession next;
    
    RemoteSession(RemoteSessionManager manager) {
    	this.manager = manager;
    	this.lastAccessedTime = System.currentTimeMillis();
    }
    
    synchronized void access() {
    	lastAccessedTime = System.currentTimeMillis();
    }
    
    /**
     * A second call does nothing, because manager is already null after the first.
     */
    void invalidate() {
    	if(manager != null) {
    	    manager.destroySession(this);
    	    manager = null;
    	}
    }
    
    boolean isValid() {
        return manager != null;
    }
    
    /**
     * Clearing both links means a later insert starts from a detached node, and a repeated call
     * changes nothing.
     */
    void remove() {
    	if(prev != null)
    	    prev.next = next;
    	if(next != null)
    	    next.prev = prev;
    	next = prev = null;
    }
    
    void insertBefore(RemoteSession s) {
    	// Skips the work when already directly before s; otherwise it unlinks and splices between
    	// s.prev and s.
    	if(this.next != s) {
    	    remove();
    	    this.prev = s.prev;
    	    this.next = s;
    	    if(this.prev != null)
    	    	this.prev.next = this;
    	    if(this.next != null)
    	    	this.next.prev = this;	
    	}
    }
    
    void insertAfter(RemoteSession s) {
    	if(this.prev != s) {
    	    remove();
    	    this.prev = s;
    	    this.next = s.next;
    	    if(this.prev != null) this.prev.next = this;
    	    if(this.next != null) this.next.prev = this;
    	}
    }
 
    void writeExternal(DataOutputStream out) throws IOException {
    	out.writeUTF(id);
    	out.writeUTF(orignatorId);
    	out.writeLong(lastAccessedTime);
    	// The data length goes before the bytes so that readExternal knows how many bytes to read;
    	// writeUTF throws NullPointerException if id or orignatorId is null.
    	out.writeInt(data.length);
    	out.write(data);
    }
 
    void readExternal(DataInputStream in) throws IOException {
    	this.id = in.readUTF();
    	this.orignatorId = in.readUTF();
    	this.lastAccessedTime = in.readLong();
    	this.data = new byte[in.readInt()];
    	in.readFully(this.data);
    }			
}
