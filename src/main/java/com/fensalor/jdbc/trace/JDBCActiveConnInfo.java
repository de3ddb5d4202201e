/*
 * Records one connection checkout for tracing: the stack trace passed in, the creation time in
 * epoch milliseconds, the datasource name and an id for the connection handle. It also holds a
 * mutable status that starts at ACTIVE.
 */
package com.fensalor.jdbc.trace;

import com.fensalor.jdbc.JDBCResource;
import com.fensalor.jdbc.adapter.ConnectionHandle;

import java.io.Serializable;

public class JDBCActiveConnInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	private long timestamp;
	private StackTraceElement[] stackTrace;
	private String datasourceName;
	private int connId;
	
	static final int ACTIVE = 0;
	static final int INACTIVE = 1;
	/**
	 * setStatus accepts any int, not only ACTIVE and INACTIVE.
	 */
	private int status = ACTIVE;

	public JDBCActiveConnInfo(JDBCResource dsObject, ConnectionHandle connection, StackTraceElement[] stackTrace) {
		this.stackTrace = stackTrace;	
		this.timestamp = System.currentTimeMillis();
		this.datasourceName = dsObject.getName();
		// Identity hash codes need not be unique, so two different live handles can report the
		// same id.
		this.connId = System.identityHashCode(connection);
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public StackTraceElement[] getStackTrace() {
		return stackTrace;
	}

	public String getDatasourceName() {
		return datasourceName;
	}
	
	public int getConnId() {
		return connId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
