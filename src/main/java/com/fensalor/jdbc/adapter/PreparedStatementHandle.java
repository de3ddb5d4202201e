/*
 * Wraps a driver PreparedStatement so that every call first goes through getJdbcStmt, which runs
 * the inherited checkState and then delegates to the wrapped statement. When JDBCTracer.tracing is
 * set, each parameter setter also records a printable form of its value in params under the
 * parameter position. executeQuery, executeUpdate, execute and addBatch then time the call and
 * pass JDBCTracer.trace the query, the connection handle's identity hash, any SQLException and a
 * summary from concatParams, which empties params. Setters must therefore run before the call
 * whose trace should show them, and StatementCache.get calls reset before a cached handle is
 * handed out again.
 */
package com.fensalor.jdbc.adapter;

import com.fensalor.jdbc.trace.JDBCTracer;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Wrap a JDBC prepared statement.
  *
  */
public class PreparedStatementHandle extends StatementHandle implements PreparedStatement {

  // Traced parameter values, keyed by parameter position.
  private Map<String, Object> params = new HashMap<String, Object>();

  /**
   * Passes the connection objects, query text and flags to StatementHandle unchanged;
   * StatementCache later joins query and flags into its lookup key.
   */
  PreparedStatementHandle(JdbcManagedConnection mc, ConnectionHandle con,
    PreparedStatement stmt, String query, int flags) {
    super(mc, con, stmt, query, flags);
    // Runs after the superclass constructor, so this statement starts out poolable whatever the
    // superclass left in the inherited field.
    this.poolable = true;
  }

  @Override
  void reset() {
    super.reset();
    // Any SQLException from clearing, including one raised by checkState inside getJdbcStmt, is
    // swallowed so that reset itself never fails; in that case params keeps its entries, because
    // clearParameters clears them only after the driver call returns.
    try {
      clearParameters();
    } catch (SQLException e) {
      // ignore
    }
  }

  /**
   * Every delegated call reaches the driver through here, so checkState runs before each one; the
   * cast assumes stmt holds the PreparedStatement given to the constructor.
   */
  private PreparedStatement getJdbcStmt() throws SQLException {
    checkState();
    return (PreparedStatement)stmt;
  }

  @Override
  public void clearParameters() throws SQLException {
    // The driver is cleared first, so if it throws, the traced values stay as they were; with
    // tracing off params is left alone, since setters only add to it while tracing.
    getJdbcStmt().clearParameters();
    if (JDBCTracer.tracing)
      params.clear();
  }

  @Override
  public ResultSet executeQuery() throws SQLException {
    // The start time is read here whether or not tracing is on, while the other execute methods
    // read the clock only when tracing.
    long t0 = System.currentTimeMillis();
    // Stays null on success; the catch stores the driver's SQLException so the finally block can
    // report it, and the exception is rethrown unchanged. Runtime exceptions skip the catch and
    // are traced with a null error.
    SQLException e = null;
    try {
      ResultSet rs = getJdbcStmt().executeQuery();
      // The driver result set is returned inside a ResultSetHandle, and that wrapper is also
      // stored in the inherited currentResultSet field.
      ResultSetHandle handle = new ResultSetHandle(mc, this, rs);
      currentResultSet = handle;
      return handle;
    } catch (SQLException ex) {
      e = ex;
      throw ex;
    } finally {
      // Tracing sits in finally so both successful and failed runs are logged; concatParams
      // empties params, so the next trace lists only parameters set after this call.
      if (JDBCTracer.tracing) {
        JDBCTracer.trace("Statement.Execute", "PreparedStatement.executeQuery()",
                         dsName, System.identityHashCode(con), t0, e, query, concatParams());
      }
    }
  }
  
  /**
   * Builds a one-line parameter summary and then empties params. Entries follow HashMap iteration
   * order, not position: after setInt(1, 5) and setString(2, "a") the result is "Parameters: (1,
   * 5) (2, a) ", possibly with the pairs swapped, and with nothing traced it is just "Parameters:
   * ". Because it clears params, a second execution that reuses the same driver bindings traces no
   * parameters.
   */
  protected String concatParams() {
    StringBuffer ss = new StringBuffer("Parameters: ");
    Iterator iter = params.keySet().iterator();
    while (iter.hasNext()) {
      ss.append("(");
      String key = (String)iter.next();
      ss.append(key);
      Object value = params.get(key);
      // String concatenation prints a null value as "null" and any other object through its
      // toString.
      ss.append(", "+value+") ");
    }
    params.clear();
    return ss.toString();
  }

  @Override
  public int executeUpdate() throws SQLException {
    // Stays zero when tracing is off; the value is read only inside the tracing branch of finally.
    long t0 = 0;
    if (JDBCTracer.tracing) {
      t0 = System.currentTimeMillis();
    }
    SQLException e = null;
    try {
      return getJdbcStmt().executeUpdate();
    } catch (SQLException ex) {
      e = ex;
      throw ex;
    } finally {
      if (JDBCTracer.tracing) {
        JDBCTracer.trace("Statement.Execute", "PreparedStatement.executeUpdate()",
                         dsName, System.identityHashCode(con), t0, e, query, concatParams());
      }
    }
  }

  @Override
  public boolean execute() throws SQLException {
    // Uses the same timing and error-capture pattern as executeUpdate; the returned boolean is the
    // driver's answer to whether the first result is a result set.
    long t0 = 0;
    if (JDBCTracer.tracing) {
      t0 = System.currentTimeMillis();
    }
    SQLException e = null;
    try {
      return getJdbcStmt().execute();
    } catch (SQLException ex) {
      e = ex;
      throw ex;
    } finally {
      if (JDBCTracer.tracing) {
        JDBCTracer.trace("Statement.Execute", "PreparedStatement.executeUpdate()",
                         dsName, System.identityHashCode(con), t0, e, query, concatParams());
      }
    }
  }

  @Override
  public void addBatch() throws SQLException {
    long t0 = 0;
    if (JDBCTracer.tracing) {
      t0 = System.currentTimeMillis();
    }
    SQLException e = null;
    try {
      // Tracing drains params at each addBatch, so every queued row is traced with the values set
      // for it and params starts empty for the next row.
      getJdbcStmt().addBatch();
    } catch (SQLException ex) {
        e = ex;
      throw ex;
    } finally {
      if (JDBCTracer.tracing) {
        JDBCTracer.trace("Statement.Execute", "PreparedStatement.addBatch()",
                         dsName, System.identityHashCode(con), t0, e, query, concatParams());
      }
    }
  }

  /**
   * Turns the position into its decimal string so it shares one map with the String overload;
   * setting the same position twice keeps only the latest value.
   */
  protected void traceParameters(int pos, Object obj) {
    String key = Integer.toString(pos);
    traceParameters(key, obj);
  }

  /**
   * Being protected and keyed by String, this overload also accepts keys that are not parameter
   * positions.
   */
  protected void traceParameters(String key, Object obj) {
    params.put(key, obj);
  }

  @Override
  public void setNull(int parameterIndex, int sqlType) throws SQLException {
    getJdbcStmt().setNull(parameterIndex, sqlType);
    // Only the literal marker "Null" is traced; the SQL type code is not recorded.
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, "Null");
  }

  @Override
  public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
    getJdbcStmt().setNull(parameterIndex, sqlType, typeName);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, "Null");
  }

  @Override
  public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    getJdbcStmt().setBoolean(parameterIndex, x);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public void setByte(int parameterIndex, byte x) throws SQLException {
    getJdbcStmt().setByte(parameterIndex, x);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public void setShort(int parameterIndex, short x) throws SQLException {
    getJdbcStmt().setShort(parameterIndex, x);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public void setInt(int parameterIndex, int x) throws SQLException {
    getJdbcStmt().setInt(parameterIndex, x);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public void setLong(int parameterIndex, long x) throws SQLException {
    getJdbcStmt().setLong(parameterIndex, x);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex,Long.valueOf(x));
  }

  @Override
  public void setFloat(int parameterIndex, float x) throws SQLException {
    getJdbcStmt().setFloat(parameterIndex, x);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public void setDouble(int parameterIndex, double x) throws SQLException {
    getJdbcStmt().setDouble(parameterIndex, x);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
    getJdbcStmt().setBigDecimal(parameterIndex, x);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public void setString(int parameterIndex, String x) throws SQLException {
    String charsetFixup = getCharsetFixup();
    // When a fixup charset is available and the value is non-null, the text is encoded in that
    // charset and the bytes are read back as ISO-8859-1 ("8859_1"), one char per byte. With a
    // UTF-8 fixup, "é" (bytes C3 A9) becomes the two chars "Ã©". A charset name the JVM does not
    // support leaves the string unchanged.
    if ((x != null) && (charsetFixup != null)) {
        try {
            x = new String(x.getBytes(charsetFixup), "8859_1");
        } catch (UnsupportedEncodingException ex) {
            // Do nothing
        }
    }
    // The converted string, not the caller's original, is what the driver receives and what is
    // traced.
    getJdbcStmt().setString(parameterIndex, x);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public void setBytes(int parameterIndex, byte x[]) throws SQLException {
    getJdbcStmt().setBytes(parameterIndex, x);
    // The byte contents are not traced; a fixed placeholder only marks that this position was set.
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, "(setBytes)");
  }

  @Override
  public void setDate(int parameterIndex, Date x) throws SQLException {
    getJdbcStmt().setDate(parameterIndex, x);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
    getJdbcStmt().setDate(parameterIndex, x, cal);
    // Calendar variants trace the value followed by the calendar's time zone display name, giving
    // "<value> Timezone:null" when cal is null; a null x prints as "null".
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, (x + " " + "Timezone:" + (cal == null ? null : cal.getTimeZone().getDisplayName())));
  }

  @Override
  public void setTime(int parameterIndex, Time x) throws SQLException {
    getJdbcStmt().setTime(parameterIndex, x);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
    getJdbcStmt().setTime(parameterIndex, x, cal);
    // Uses the same value-plus-time-zone trace as the Calendar form of setDate.
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, (x + " " + "Timezone:" + (cal == null ? null : cal.getTimeZone().getDisplayName())));
  }

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
    getJdbcStmt().setTimestamp(parameterIndex, x);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
    getJdbcStmt().setTimestamp(parameterIndex, x, cal);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, (x + " " + "Timezone:" + (cal == null ? null : cal.getTimeZone().getDisplayName())));
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
    getJdbcStmt().setAsciiStream(parameterIndex, x, length);
    // Int-length stream setters trace a fixed label naming the setter instead of the stream or its
    // length.
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, "java.io.InputStream(setAsciiStream)");
  }

  @Override
  public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
    getJdbcStmt().setUnicodeStream(parameterIndex, x, length);
    // Unlike the other int-length stream setters, this one traces the stream object itself, which
    // shows only its toString.
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
    getJdbcStmt().setBinaryStream(parameterIndex, x, length);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, "java.io.InputStream(setBinaryStream)");
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
    getJdbcStmt().setCharacterStream(parameterIndex, reader, length);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, "java.io.InputStream(setCharacterStream)");
  }

  @Override
  public void setRef(int parameterIndex, Ref x) throws SQLException {
    getJdbcStmt().setRef(parameterIndex, x);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public void setBlob(int parameterIndex, Blob x) throws SQLException {
    getJdbcStmt().setBlob(parameterIndex, x);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public void setClob(int parameterIndex, Clob x) throws SQLException {
    getJdbcStmt().setClob(parameterIndex, x);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public void setArray(int parameterIndex, Array x) throws SQLException {
    getJdbcStmt().setArray(parameterIndex, x);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
    // Only x is traced; the target SQL type and the scale or length are not recorded.
    getJdbcStmt().setObject(parameterIndex, x, targetSqlType, scaleOrLength);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
    getJdbcStmt().setObject(parameterIndex, x, targetSqlType);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public void setObject(int parameterIndex, Object x) throws SQLException {
    getJdbcStmt().setObject(parameterIndex, x);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException {
    // Metadata calls pass straight through: nothing is traced, and the driver's object is returned
    // without a wrapper.
    return getJdbcStmt().getMetaData();
  }

  @Override
  public void setURL(int parameterIndex, URL x) throws SQLException {
    getJdbcStmt().setURL(parameterIndex, x);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public ParameterMetaData getParameterMetaData() throws SQLException {
    return getJdbcStmt().getParameterMetaData();
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
    // Stream and reader setters without a length trace the object itself, so the trace shows its
    // toString, not its content.
    getJdbcStmt().setAsciiStream(parameterIndex, x);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
    getJdbcStmt().setAsciiStream(parameterIndex, x, length);
    // Long-length stream setters trace only the length, so the trace shows a number such as 1024
    // rather than the stream.
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex,Long.valueOf(length));
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
    getJdbcStmt().setBinaryStream(parameterIndex, x);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, x);
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
    getJdbcStmt().setBinaryStream(parameterIndex, x, length);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex,Long.valueOf(length));
  }

  @Override
  public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
    getJdbcStmt().setBlob(parameterIndex, inputStream);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, inputStream);
  }

  @Override
  public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
    getJdbcStmt().setBlob(parameterIndex, inputStream, length);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex,Long.valueOf(length));
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
    getJdbcStmt().setCharacterStream(parameterIndex, reader);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, reader);
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
    getJdbcStmt().setCharacterStream(parameterIndex, reader, length);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex,Long.valueOf(length));
  }

  @Override
  public void setClob(int parameterIndex, Reader reader) throws SQLException {
    getJdbcStmt().setClob(parameterIndex, reader);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex,reader);
  }

  @Override
  public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
    getJdbcStmt().setClob(parameterIndex, reader, length);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex,Long.valueOf(length));
  }

  @Override
  public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
    getJdbcStmt().setNCharacterStream(parameterIndex, value);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, value);
  }

  @Override
  public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
    getJdbcStmt().setNCharacterStream(parameterIndex, value, length);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex,Long.valueOf(length));
  }

  @Override
  public void setNClob(int parameterIndex, NClob value) throws SQLException {
    getJdbcStmt().setNClob(parameterIndex, value);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, value);
  }

  @Override
  public void setNClob(int parameterIndex, Reader reader) throws SQLException {
    getJdbcStmt().setNClob(parameterIndex, reader);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex, reader);
  }

  @Override
  public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
    getJdbcStmt().setNClob(parameterIndex, reader, length);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex,Long.valueOf(length));
  }

  @Override
  public void setNString(int parameterIndex, String value ) throws SQLException {
    // Unlike setString, no charset fixup is applied to national strings before they reach the
    // driver.
    getJdbcStmt().setNString(parameterIndex, value);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex,value);
  }

  @Override
  public void setRowId(int parameterIndex, RowId x) throws SQLException {
    getJdbcStmt().setRowId(parameterIndex, x);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex,x);
  }

  @Override
  public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
    getJdbcStmt().setSQLXML(parameterIndex, xmlObject);
    if (JDBCTracer.tracing)
      traceParameters(parameterIndex,xmlObject);
  }
}
