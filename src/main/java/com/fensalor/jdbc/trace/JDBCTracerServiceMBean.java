/*
 * The management interface that exposes TraceAllow and StackTraceAllow as read-write JMX
 * attributes.
 */
package com.fensalor.jdbc.trace;

import com.fensalor.service.ServiceMBean;

public interface JDBCTracerServiceMBean extends ServiceMBean {
	
	public boolean getTraceAllow();
	public void setTraceAllow(boolean allow);
	
	public boolean getStackTraceAllow();
	public void setStackTraceAllow(boolean allow); 
}
