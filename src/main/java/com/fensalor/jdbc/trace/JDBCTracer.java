/*
 * Static entry point for tracing. startTrace and stopTrace create and shut down one shared
 * JDBCNotificationSender. The trace overloads build JDBCNotificationInfo records and queue them on
 * that sender. While no sender exists, each builder overload returns before building anything. The
 * service reference is looked up once, when the class loads.
 */
package com.fensalor.jdbc.trace;

import com.fensalor.server.Config;

import javax.transaction.Transaction;

public class JDBCTracer {

	private static JDBCTracerService service = (JDBCTracerService)Config.getService(JDBCTracerService.OBJECT_NAME);	
	private static volatile JDBCNotificationSender jdbcNotificationSender = null;
	public static boolean tracing = false;
	
	public static synchronized void startTrace(){
		if( jdbcNotificationSender == null ){
			jdbcNotificationSender = new JDBCNotificationSender();
			jdbcNotificationSender.start();
			tracing = true;
		}		
	}
	
	public static synchronized void stopTrace(){
		if( jdbcNotificationSender != null ){
			jdbcNotificationSender.shutdown();
			jdbcNotificationSender = null;
			tracing = false;
		}
	}
	
	public static void trace(JDBCNotificationInfo jdbcInfo){
		// Reads the volatile field once into a local variable. This way a concurrent stopTrace
		// cannot set it to null between the check and the put.
		JDBCNotificationSender sender = jdbcNotificationSender;
		if(sender != null)
			sender.put(jdbcInfo);
	}
	
	public static void trace(String type, String action, String dsName, int connId, long startTime, Throwable exception, String sql, String message){
		// Captures the caller's stack by default, if the service allows stack traces.
		trace(type, action, dsName, connId, startTime, exception, sql, message, true);
	}
	
	public static void trace(String type, String action, String dsName, int connId, long startTime, Throwable exception, String sql, String message, boolean isOutputStackTrace){
		// If the sender is stopped after this check, the local-variable check in
		// trace(JDBCNotificationInfo) catches it and drops the record.
		if(jdbcNotificationSender == null)
			return;
		JDBCNotificationInfo jdbcInfo = new JDBCNotificationInfo(type);
		jdbcInfo.setAction(action);
		jdbcInfo.setEndTime( System.currentTimeMillis());
		jdbcInfo.setStartTime(startTime);
		jdbcInfo.setDSName(dsName);
		
		// The value -1 means the caller has no connection id.
		if( connId != -1 )
			jdbcInfo.setConnId(String.valueOf(connId));
		jdbcInfo.setSQL(sql);
		jdbcInfo.setMessage(message);
		jdbcInfo.setException(exception);
		
		// The id comes from the transaction bound to the current thread, via its toString. Any
		// failure during lookup leaves the id unset rather than failing the traced call.
		if (Config.getTransactionManager() != null) {
			Transaction tx = null;
			try {
				tx = Config.getTransactionManager().getTransaction();                                      	
			} catch (Throwable t) {
	                                      		
			}
			if (tx != null) {
				jdbcInfo.setTransId(tx.toString());
			}
		}
		
		if (service.getStackTraceAllow() && isOutputStackTrace) {
			// The new Throwable captures the stack at this point, so the top frames belong to
			// JDBCTracer itself.
			jdbcInfo.setStack(new Throwable().getStackTrace());
		}
		
		trace(jdbcInfo);
	}

	public static void trace(String type, String action, long startTime, Throwable exception, String transId, String message){
		if(jdbcNotificationSender == null)
			return;
		JDBCNotificationInfo jdbcInfo = new JDBCNotificationInfo(type);
		jdbcInfo.setAction(action);
		jdbcInfo.setEndTime( System.currentTimeMillis());
		jdbcInfo.setStartTime(startTime);
		jdbcInfo.setMessage(message);
		jdbcInfo.setException(exception);
		// The id is wrapped in the text Transaction[...]. For example, "42" becomes
		// "Transaction[42]".
		if(transId != null)
			jdbcInfo.setTransId("Transaction["+transId+"]");
		
		if (service.getStackTraceAllow()) {
			jdbcInfo.setStack(new Throwable().getStackTrace());
		}
		
		trace(jdbcInfo);
	}
}
