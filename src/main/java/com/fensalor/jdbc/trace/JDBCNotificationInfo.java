/*
 * A serializable record of one traced JDBC or transaction event. JDBCTracer fills it through the
 * setters, and it travels as the source of a JMX Notification. Only the event type is fixed at
 * construction. Every other field stays null or zero until it is set. toString prints a subset of
 * the fields on CRLF-separated lines.
 */
package com.fensalor.jdbc.trace;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;

public class JDBCNotificationInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String ATTRIBUTE_STACK = "stack";

	private String eventType;   //Statement.Execute, Connection.close, Connection.SetAutoCommit 	
	private String DSName;
	private String sql;
	private StackTraceElement[] stack;
	private String sqlParam;		
	/**
	 * Epoch milliseconds given by the caller. JDBCTracer sets endTime to the time the record is
	 * built, so endTime minus startTime is the elapsed time in ms.
	 */
	private long startTime;    //ms
	private long endTime;
	private String exceptionMsg;
	private String exceptionStack;		
	/**
	 * fetchRowCount and updateCount stay 0 unless set explicitly.
	 */
	private int fetchRowCount;		
	private int updateCount;		
	/**
	 * Stays null when JDBCTracer receives -1 as the connection id. Otherwise it holds the decimal
	 * text of the int id.
	 */
	private String connId;      //connection id		
	private String transId;
	private String action;	//method name
	/**
	 * Read and written through getMessage and setMessage.
	 */
	private String mesage;
	
	public JDBCNotificationInfo(String type){
		this.eventType = type;			
	}
	
	public String getMessage(){
		return mesage;
	}
	
	public void setMessage(String value){
		this.mesage = value;
	}

	public String getSqlParam() {
		return sqlParam;
	}

	public void setSqlParam(String sqlParam) {
		this.sqlParam = sqlParam;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getExceptionMsg() {
		return exceptionMsg;
	}

	public String getExceptionStack() {
		return exceptionStack;
	}

	/**
	 * A null argument leaves both exception fields unchanged. Otherwise exceptionMsg is
	 * Throwable.toString, meaning the class name plus the message. exceptionStack is the full
	 * printStackTrace text, including any causes, written to memory and decoded with the platform
	 * default charset.
	 */
	public void setException(Throwable exception){
		if(exception != null){
			this.exceptionMsg = exception.toString();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			exception.printStackTrace(ps);
			this.exceptionStack = baos.toString();
		}
	}

	public int getFetchRowCount() {
		return fetchRowCount;
	}

	public void setFetchRowCount(int fetchRowCount) {
		this.fetchRowCount = fetchRowCount;
	}

	public int getUpdateCount() {
		return updateCount;
	}

	public void setUpdateCount(int updateCount) {
		this.updateCount = updateCount;
	}

	public String getConnId() {
		return connId;
	}

	public void setConnId(String connId) {
		this.connId = connId;
	}
	
	public String getTransId() {
		return transId;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public String getDSName() {
		return DSName;
	}

	public void setDSName(String name) {
		DSName = name;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getEventType(){
		return this.eventType;
	}
	
	public StackTraceElement[] getStack() {
		return stack;
	}

	public void setStack(StackTraceElement[] stack) {
		this.stack = stack;
	}
	
	/**
	 * Omits the datasource, action, SQL parameters, counts, exception and stack. Null fields print
	 * as the word null. For example, an untransacted event shows "Transaction ID: null".
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("JDBCNotificationInfo[ ");
		sb.append("\r\n");
		sb.append("Transaction ID: ");
		sb.append(this.transId);
		sb.append("\r\n");
		sb.append("Connection ID: ");
		sb.append(this.connId);
		sb.append("\r\n");
		sb.append("EventType: ");
		sb.append(this.eventType);
		sb.append("\r\n");
		sb.append("StartTime: ");
		sb.append(this.startTime);
		sb.append("\r\n");
		sb.append("EndTime: ");
		sb.append(this.endTime);
		sb.append("\r\n");
		sb.append("SQL: ");
		sb.append(this.sql);
		sb.append("\r\n");
		sb.append("Message: ");
		sb.append(this.mesage);
		sb.append("\r\n");
		sb.append("]");
		
		return sb.toString();
	}
	
	public void setAction(String action){
		this.action = action;
	}
	
	public String getAction(){
		return this.action;
	}
	
	public void setSQL(String sql){
		this.sql = sql;
	}
	
	public String getSQL(){
		return this.sql;
	}
}
