/*
 * String constants that name the traced event kinds. JDBCNotificationFilter compares them
 * case-insensitively with each record's event type, so the casing of these values does not affect
 * filtering.
 */
package com.fensalor.jdbc.trace;

public interface JDBCEventType {
	public static final String STATEMENT_EXECUTE = "Statement.Execute";
	public static final String CONNECTION_CLOSE = "Connection.close";
	public static final String CONNECTION_AUTOCOMMIT = "Connection.SetAutoCommit";
	public static final String CONNECTION_COMMIT = "Connection.Commit";
	public static final String TX_BEGIN = "Transaction.Begin";
	public static final String TX_COMPLETE = "Transaction.Complete";
	public static final String TX_TIMEOUT = "Transaction.Timeout";
}
