/*
 * A JMX-managed service that holds the two tracing switches and delivers trace records as
 * notifications. Starting the service begins tracing only if TraceAllow is already true, and
 * stopping it always stops tracing. Changing TraceAllow afterwards only stores the flag and emits
 * an attribute-change notification.
 */
package com.fensalor.jdbc.trace;

import com.fensalor.service.Service;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.ObjectName;

public class JDBCTracerService extends Service implements JDBCTracerServiceMBean{

	public static final String SERVICE_NAME = "JDBCTracer";
	public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);
	
	private boolean stacktraceAllow = false;
	private boolean traceAllow = false;
	
	public JDBCTracerService() {
		super(SERVICE_NAME);
	}
	
	@Override
	protected ObjectName getObjectName(MBeanServer svr, ObjectName name) {
		return OBJECT_NAME;
	}

	@Override
	protected void startService() throws Exception {
		if( traceAllow )
			JDBCTracer.startTrace();
	}

	@Override
	protected void stopService() throws Exception {
		JDBCTracer.stopTrace();
	}

	public void sendNotification(JDBCNotificationInfo info) {
		// The info object becomes the notification source, which JDBCNotificationFilter inspects.
		// The type is null and the sequence number is -1.
		sendNotification(new Notification(null, info, -1L));
	}
	
	@Override
	public boolean getTraceAllow() {
		return this.traceAllow;
	}

	@Override
	public void setTraceAllow(boolean allow) {
		boolean old = this.traceAllow;
		this.traceAllow = allow;		
		sendAttributeChangeNotification("TraceAllow", "java.lang.Boolean", old, allow);		
	}
	
	/**
	 * JDBCTracer reads this on every trace call, so a change takes effect with the next record.
	 */
	public boolean getStackTraceAllow() {
		return this.stacktraceAllow;
	}

	public void setStackTraceAllow(boolean allow) {
		boolean old = this.stacktraceAllow;
		this.stacktraceAllow = allow;		
		sendAttributeChangeNotification("StackTraceAllow", "java.lang.Boolean", old, allow);		
	}
}
