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
   * Every prepared statement handle starts out marked poolable.
   */
  PreparedStatementHandle(JdbcManagedConnection mc, ConnectionHandle con,
    PreparedStatement stmt, String query, int flags) {
    super(mc, con, stmt, query, flags);
    this.poolable = true;
  }

  /**
   * Clears the bound parameters on reuse so values from the previous use are not carried over. A
   * failure to clear is swallowed, so it never propagates out of reset.
   */
  @Override
  void reset() {
    super.reset();
    try {
      clearParameters();
    } catch (SQLException e) {
      // ignore
    }
  }

  /**
   * Every delegating call runs checkState first, so a handle in a bad state fails before the
   * driver is touched.
   */
  private PreparedStatement getJdbcStmt() throws SQLException {
    checkState();
    return (PreparedStatement)stmt;
  }

  /**
   * The trace map is cleared only while tracing is on. Otherwise, leftover entries are dropped by
   * the next concatParams call.
   */
  @Override
  public void clearParameters() throws SQLException {
    getJdbcStmt().clearParameters();
    if (JDBCTracer.tracing)
      params.clear();
  }

  /**
   * Unlike the other execute methods, this one always reads the start time. The driver's result
   * set is wrapped and remembered as the current result set. Tracing runs in finally, so failed
   * executions are logged too, along with their exception.
   */
  @Override
  public ResultSet executeQuery() throws SQLException {
    long t0 = System.currentTimeMillis();
    SQLException e = null;
    try {
      ResultSet rs = getJdbcStmt().executeQuery();
      ResultSetHandle handle = new ResultSetHandle(mc, this, rs);
      currentResultSet = handle;
      return handle;
    } catch (SQLException ex) {
      e = ex;
      throw ex;
    } finally {
      if (JDBCTracer.tracing) {
        JDBCTracer.trace("Statement.Execute", "PreparedStatement.executeQuery()",
                         dsName, System.identityHashCode(con), t0, e, query, concatParams());
      }
    }
  }
  
  /**
   * Builds trace text such as "Parameters: (1, 42) (2, abc) " and then empties the map, so each
   * trace shows only values bound since the previous trace. HashMap order means positions need not
   * appear in numeric order.
   */
  protected String concatParams() {
    StringBuffer ss = new StringBuffer("Parameters: ");
    Iterator iter = params.keySet().iterator();
    while (iter.hasNext()) {
      ss.append("(");
      String key = (String)iter.next();
      ss.append(key);
      Object value = params.get(key);
      ss.append(", "+value+") ");
    }
    params.clear();
    return ss.toString();
  }

  /**
   * t0 stays 0 when tracing is off. It is read only inside the tracing branch in finally.
   */
  @Override
  public int executeUpdate() throws SQLException {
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

  /**
   * Tracing here also drains the parameter map, so the next traced call shows only parameters set
   * after this addBatch.
   */
  @Override
  public void addBatch() throws SQLException {
    long t0 = 0;
    if (JDBCTracer.tracing) {
      t0 = System.currentTimeMillis();
    }
    SQLException e = null;
    try {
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
   * Positions are stored as decimal strings and share one map with keys passed to the String
   * overload. A later value for the same key replaces the earlier one.
   */
  protected void traceParameters(int pos, Object obj) {
    String key = Integer.toString(pos);
    traceParameters(key, obj);
  }

  protected void traceParameters(String key, Object obj) {
    params.put(key, obj);
  }

  /**
   * The driver is called before recording, so a call the driver rejects leaves no trace entry. SQL
   * NULL is recorded as the text "Null".
   */
  @Override
  public void setNull(int i, int j) throws SQLException {
    getJdbcStmt().setNull(i, j);
    if (JDBCTracer.tracing)
      traceParameters(i, "Null");
  }

  @Override
  public void setNull(int i, int j, String s) throws SQLException {
    getJdbcStmt().setNull(i, j, s);
    if (JDBCTracer.tracing)
      traceParameters(i, "Null");
  }

  @Override
  public void setBoolean(int i, boolean flag) throws SQLException {
    getJdbcStmt().setBoolean(i, flag);
    if (JDBCTracer.tracing)
      traceParameters(i, flag);
  }

  @Override
  public void setByte(int i, byte byte0) throws SQLException {
    getJdbcStmt().setByte(i, byte0);
    if (JDBCTracer.tracing)
      traceParameters(i, byte0);
  }

  @Override
  public void setShort(int i, short word0) throws SQLException {
    getJdbcStmt().setShort(i, word0);
    if (JDBCTracer.tracing)
      traceParameters(i, word0);
  }

  @Override
  public void setInt(int i, int k) throws SQLException {
    getJdbcStmt().setInt(i, k);
    if (JDBCTracer.tracing)
      traceParameters(i, k);
  }

  @Override
  public void setLong(int i, long l) throws SQLException {
    getJdbcStmt().setLong(i, l);
    if (JDBCTracer.tracing)
      traceParameters(i,Long.valueOf(l));
  }

  @Override
  public void setFloat(int i, float f) throws SQLException {
    getJdbcStmt().setFloat(i, f);
    if (JDBCTracer.tracing)
      traceParameters(i, f);
  }

  @Override
  public void setDouble(int i, double d) throws SQLException {
    getJdbcStmt().setDouble(i, d);
    if (JDBCTracer.tracing)
      traceParameters(i, d);
  }

  @Override
  public void setBigDecimal(int i, BigDecimal bigdecimal) throws SQLException {
    getJdbcStmt().setBigDecimal(i, bigdecimal);
    if (JDBCTracer.tracing)
      traceParameters(i, bigdecimal);
  }

  /**
   * With a fixup charset set, the string is encoded in that charset and the bytes are read back as
   * ISO-8859-1, one char per byte. For example, with UTF-8, "é" becomes the two chars "Ã©". A null
   * string or an unsupported charset name leaves the value unchanged. The converted string is what
   * gets traced.
   */
  @Override
  public void setString(int i, String s) throws SQLException {
    String charsetFixup = getCharsetFixup();
    if ((s != null) && (charsetFixup != null)) {
        try {
            s = new String(s.getBytes(charsetFixup), "8859_1");
        } catch (UnsupportedEncodingException ex) {
            // Do nothing
        }
    }
    getJdbcStmt().setString(i, s);
    if (JDBCTracer.tracing)
      traceParameters(i, s);
  }

  /**
   * Byte arrays are traced only as a marker text, never by content.
   */
  @Override
  public void setBytes(int i, byte abyte0[]) throws SQLException {
    getJdbcStmt().setBytes(i, abyte0);
    if (JDBCTracer.tracing)
      traceParameters(i, "(setBytes)");
  }

  @Override
  public void setDate(int i, Date date) throws SQLException {
    getJdbcStmt().setDate(i, date);
    if (JDBCTracer.tracing)
      traceParameters(i, date);
  }

  /**
   * The trace shows the date followed by the calendar's time zone display name.
   */
  @Override
  public void setDate(int i, Date date, Calendar calendar) throws SQLException {
    getJdbcStmt().setDate(i, date, calendar);
    if (JDBCTracer.tracing)
      traceParameters(i, (date + " " + "Timezone:" + (calendar == null ? null : calendar.getTimeZone().getDisplayName())));
  }

  @Override
  public void setTime(int i, Time time) throws SQLException {
    getJdbcStmt().setTime(i, time);
    if (JDBCTracer.tracing)
      traceParameters(i, time);
  }

  @Override
  public void setTime(int i, Time time, Calendar calendar) throws SQLException {
    getJdbcStmt().setTime(i, time, calendar);
    if (JDBCTracer.tracing)
      traceParameters(i, (time + " " + "Timezone:" + (calendar == null ? null : calendar.getTimeZone().getDisplayName())));
  }

  @Override
  public void setTimestamp(int i, Timestamp timestamp) throws SQLException {
    getJdbcStmt().setTimestamp(i, timestamp);
    if (JDBCTracer.tracing)
      traceParameters(i, timestamp);
  }

  @Override
  public void setTimestamp(int i, Timestamp timestamp, Calendar calendar) throws SQLException {
    getJdbcStmt().setTimestamp(i, timestamp, calendar);
    if (JDBCTracer.tracing)
      traceParameters(i, (timestamp + " " + "Timezone:" + (calendar == null ? null : calendar.getTimeZone().getDisplayName())));
  }

  /**
   * Stream contents are never read for tracing. Only a marker text is recorded, leaving the stream
   * untouched for the driver.
   */
  @Override
  public void setAsciiStream(int i, InputStream inputstream, int j) throws SQLException {
    getJdbcStmt().setAsciiStream(i, inputstream, j);
    if (JDBCTracer.tracing)
      traceParameters(i, "java.io.InputStream(setAsciiStream)");
  }

  @Override
  public void setUnicodeStream(int i, InputStream inputstream, int j) throws SQLException {
    getJdbcStmt().setUnicodeStream(i, inputstream, j);
    if (JDBCTracer.tracing)
      traceParameters(i, inputstream);
  }

  @Override
  public void setBinaryStream(int i, InputStream inputstream, int j) throws SQLException {
    getJdbcStmt().setBinaryStream(i, inputstream, j);
    if (JDBCTracer.tracing)
      traceParameters(i, "java.io.InputStream(setBinaryStream)");
  }

  @Override
  public void setCharacterStream(int i, Reader reader, int j) throws SQLException {
    getJdbcStmt().setCharacterStream(i, reader, j);
    if (JDBCTracer.tracing)
      traceParameters(i, "java.io.InputStream(setCharacterStream)");
  }

  @Override
  public void setRef(int i, Ref ref) throws SQLException {
    getJdbcStmt().setRef(i, ref);
    if (JDBCTracer.tracing)
      traceParameters(i, ref);
  }

  @Override
  public void setBlob(int i, Blob blob) throws SQLException {
    getJdbcStmt().setBlob(i, blob);
    if (JDBCTracer.tracing)
      traceParameters(i, blob);
  }

  @Override
  public void setClob(int i, Clob clob) throws SQLException {
    getJdbcStmt().setClob(i, clob);
    if (JDBCTracer.tracing)
      traceParameters(i, clob);
  }

  @Override
  public void setArray(int i, Array array) throws SQLException {
    getJdbcStmt().setArray(i, array);
    if (JDBCTracer.tracing)
      traceParameters(i, array);
  }

  @Override
  public void setObject(int i, Object obj, int j, int k) throws SQLException {
    getJdbcStmt().setObject(i, obj, j, k);
    if (JDBCTracer.tracing)
      traceParameters(i, obj);
  }

  @Override
  public void setObject(int i, Object obj, int j) throws SQLException {
    getJdbcStmt().setObject(i, obj, j);
    if (JDBCTracer.tracing)
      traceParameters(i, obj);
  }

  @Override
  public void setObject(int i, Object obj) throws SQLException {
    getJdbcStmt().setObject(i, obj);
    if (JDBCTracer.tracing)
      traceParameters(i, obj);
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException {
    return getJdbcStmt().getMetaData();
  }

  @Override
  public void setURL(int i, URL url) throws SQLException {
    getJdbcStmt().setURL(i, url);
    if (JDBCTracer.tracing)
      traceParameters(i, url);
  }

  @Override
  public ParameterMetaData getParameterMetaData() throws SQLException {
    return getJdbcStmt().getParameterMetaData();
  }

  /**
   * The stream object itself is recorded, so the trace shows its toString, not its data.
   */
  @Override
  public void setAsciiStream(int i, InputStream inputstream) throws SQLException {
    getJdbcStmt().setAsciiStream(i, inputstream);
    if (JDBCTracer.tracing)
      traceParameters(i, inputstream);
  }

  /**
   * For length-taking stream overloads, only the length is traced.
   */
  @Override
  public void setAsciiStream(int i, InputStream inputstream, long j) throws SQLException {
    getJdbcStmt().setAsciiStream(i, inputstream, j);
    if (JDBCTracer.tracing)
      traceParameters(i,Long.valueOf(j));
  }

  @Override
  public void setBinaryStream(int i, InputStream inputstream) throws SQLException {
    getJdbcStmt().setBinaryStream(i, inputstream);
    if (JDBCTracer.tracing)
      traceParameters(i, inputstream);
  }

  @Override
  public void setBinaryStream(int i, InputStream inputstream, long j) throws SQLException {
    getJdbcStmt().setBinaryStream(i, inputstream, j);
    if (JDBCTracer.tracing)
      traceParameters(i,Long.valueOf(j));
  }

  @Override
  public void setBlob(int i, InputStream inputstream) throws SQLException {
    getJdbcStmt().setBlob(i, inputstream);
    if (JDBCTracer.tracing)
      traceParameters(i, inputstream);
  }

  @Override
  public void setBlob(int i, InputStream inputstream, long j) throws SQLException {
    getJdbcStmt().setBlob(i, inputstream, j);
    if (JDBCTracer.tracing)
      traceParameters(i,Long.valueOf(j));
  }

  @Override
  public void setCharacterStream(int i, Reader reader) throws SQLException {
    getJdbcStmt().setCharacterStream(i, reader);
    if (JDBCTracer.tracing)
      traceParameters(i, reader);
  }

  @Override
  public void setCharacterStream(int i, Reader reader, long j) throws SQLException {
    getJdbcStmt().setCharacterStream(i, reader, j);
    if (JDBCTracer.tracing)
      traceParameters(i,Long.valueOf(j));
  }

  @Override
  public void setClob(int i, Reader reader) throws SQLException {
    getJdbcStmt().setClob(i, reader);
    if (JDBCTracer.tracing)
      traceParameters(i,reader);
  }

  @Override
  public void setClob(int i, Reader reader, long j) throws SQLException {
    getJdbcStmt().setClob(i, reader, j);
    if (JDBCTracer.tracing)
      traceParameters(i,Long.valueOf(j));
  }

  @Override
  public void setNCharacterStream(int i, Reader reader) throws SQLException {
    getJdbcStmt().setNCharacterStream(i, reader);
    if (JDBCTracer.tracing)
      traceParameters(i, reader);
  }

  @Override
  public void setNCharacterStream(int i, Reader reader, long j) throws SQLException {
    getJdbcStmt().setNCharacterStream(i, reader, j);
    if (JDBCTracer.tracing)
      traceParameters(i,Long.valueOf(j));
  }

  @Override
  public void setNClob(int i, NClob nclob) throws SQLException {
    getJdbcStmt().setNClob(i, nclob);
    if (JDBCTracer.tracing)
      traceParameters(i, nclob);
  }

  @Override
  public void setNClob(int i, Reader reader) throws SQLException {
    getJdbcStmt().setNClob(i, reader);
    if (JDBCTracer.tracing)
      traceParameters(i, reader);
  }

  @Override
  public void setNClob(int i, Reader reader, long j) throws SQLException {
    getJdbcStmt().setNClob(i, reader, j);
    if (JDBCTracer.tracing)
      traceParameters(i,Long.valueOf(j));
  }

  @Override
  public void setNString(int i, String s ) throws SQLException {
    getJdbcStmt().setNString(i, s);
    if (JDBCTracer.tracing)
      traceParameters(i,s);
  }

  @Override
  public void setRowId(int i, RowId rowid) throws SQLException {
    getJdbcStmt().setRowId(i, rowid);
    if (JDBCTracer.tracing)
      traceParameters(i,rowid);
  }

  @Override
  public void setSQLXML(int i, SQLXML sqlxml) throws SQLException {
    getJdbcStmt().setSQLXML(i, sqlxml);
    if (JDBCTracer.tracing)
      traceParameters(i,sqlxml);
  }
}
