/*
 * Wraps a standard log record so that every overridden getter and setter reads and writes the
 * wrapped record, and changes show through to anyone holding it. Only the remote address is stored
 * in this object. The superclass constructor still runs, taking a copy of the level and message,
 * but the overridden accessors hide what it holds.
 */
package com.fensalor.logging;

import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 * This <code>LogRecord</code> object is an extension of the java standard 
 * <code>java.util.logging.LogRecord</code> class that delegates to a wrapped
 * record and adds a remote address.
 *
 * @see LogManager
 */
public class LogRecord extends java.util.logging.LogRecord {

    /**
     * Source of every overridden property; the constructor fails with NullPointerException if it
     * is null.
     */
    private java.util.logging.LogRecord actRecord;
    /**
     * Held only here, not in the wrapped record; null until setRemoteAddr is called.
     */
    private String remoteAddr;


    /**
     * The superclass constructor assigns its own sequence number, thread ID and time, and these
     * are hidden by the overrides below.
     */
    public LogRecord(java.util.logging.LogRecord actRecord) {
    	super(actRecord.getLevel(), actRecord.getMessage());
    	this.actRecord = actRecord;
    }

    public String getLoggerName() {
    	return actRecord.getLoggerName();    
    }

    public void setLoggerName(String nm) {
    	actRecord.setLoggerName(nm);    	
    }

    public ResourceBundle getResourceBundle() {
    	return actRecord.getResourceBundle();    	
    }

    public void setResourceBundle(ResourceBundle rb) {
    	actRecord.setResourceBundle(rb);    	
    }

    public String getResourceBundleName() {
    	return actRecord.getResourceBundleName();    	
    }

    public void setResourceBundleName(String rbn) {
    	actRecord.setResourceBundleName(rbn);
    }

    public Level getLevel() {
    	return actRecord.getLevel();    	
    }

    public void setLevel(Level lv) {
    	actRecord.setLevel(lv);    	
    }

    /**
     * Returns the wrapped record's number, not the one assigned when this wrapper was built.
     */
    public long getSequenceNumber() {
    	return actRecord.getSequenceNumber();    	
    }

    public void setSequenceNumber(long sn) {
    	actRecord.setSequenceNumber(sn);    	
    }

    public String getSourceClassName() {
    	return actRecord.getSourceClassName();    	
    }

    public void setSourceClassName(String sc) {
    	actRecord.setSourceClassName(sc);    	
    }

    public String getSourceMethodName() {
    	return actRecord.getSourceMethodName();    	
    }

    public void setSourceMethodName(String sm) {
    	actRecord.setSourceMethodName(sm);    	
    }

    public String getMessage() {
    	return actRecord.getMessage();    	
    }

    public void setMessage(String msg) {
    	actRecord.setMessage(msg);    	
    }

    public Object[] getParameters() {
    	return actRecord.getParameters();    	
    }

    public void setParameters(Object[] parameters) {
    	actRecord.setParameters(parameters);    	
    }

    public int getThreadID() {
    	return actRecord.getThreadID();    	
    }

    public void setThreadID(int id) {
    	actRecord.setThreadID(id);    	
    }

    /**
     * This is the time of the wrapped record, not the time the wrapper was created.
     */
    public long getMillis() {
    	return actRecord.getMillis();    	
    }

    public void setMillis(long millis) {
    	actRecord.setMillis(millis);    	
    }

    public Throwable getThrown() {
    	return actRecord.getThrown();    	
    }

    public void setThrown(Throwable thrown) {
    	actRecord.setThrown(thrown);    	
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }
}
