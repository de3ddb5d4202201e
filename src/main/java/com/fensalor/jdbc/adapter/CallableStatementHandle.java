/*
 * Wraps a driver CallableStatement so that stored-procedure calls made through a connection handle
 * pass through this adapter. Each method first gets the wrapped statement through getJdbcStmt,
 * which runs the inherited checkState before anything reaches the driver. Getters and
 * registerOutParameter forward their arguments unchanged and return the driver's result as is. The
 * named-parameter setters forward to the driver and then, after the driver call returns, hand the
 * parameter name and a value or placeholder to the inherited traceParameters. Most of those trace
 * calls sit behind the static JDBCTracer.tracing flag; setLong, setFloat, setDouble, setBigDecimal
 * and setString call traceParameters directly.
 */
package com.fensalor.jdbc.adapter;

import com.fensalor.jdbc.trace.JDBCTracer;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A Callable statement handle that encapsulates the actual CallableStatement on
 * the {@link JdbcManagedConnection}.
 *
 */
public class CallableStatementHandle extends PreparedStatementHandle
        implements CallableStatement {

    /**
     * Package-private, so only code in this package creates these handles; the managed connection,
     * connection handle, driver statement, SQL text and flags all go unchanged to
     * PreparedStatementHandle.
     */
    CallableStatementHandle(final JdbcManagedConnection jmc,
            final ConnectionHandle ch, final CallableStatement cs,
            final String sql, final int flags) {
        // The superclass keeps the driver statement in its stmt field, which getJdbcStmt later
        // reads and casts back to CallableStatement.
        super(jmc, ch, cs, sql, flags);
    }

    /**
     * Single gateway to the driver statement that every method in this class uses, so the
     * inherited state check runs before each delegated call.
     */
    private CallableStatement getJdbcStmt() throws SQLException {
        // Runs before the cast and before any driver call, so if checkState throws an
        // SQLException, the driver statement is never touched.
        checkState();
        // The cast depends on stmt holding the CallableStatement given to the constructor; any
        // other statement type would fail here with a ClassCastException.
        return (CallableStatement) stmt;
    }

    /**
     * Under JDBC, OUT parameters are registered before the statement runs; the driver gets the
     * index and java.sql.Types code unchanged.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType)
            throws SQLException {
        getJdbcStmt().registerOutParameter(parameterIndex, sqlType);
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType,
            int scale) throws SQLException {
        getJdbcStmt().registerOutParameter(parameterIndex, sqlType, scale);
    }

    /**
     * Refers to the last value read from the driver statement; because every getter here reads
     * straight from that statement, calling a getter and then wasNull reports on that value.
     */
    @Override
    public boolean wasNull() throws SQLException {
        return getJdbcStmt().wasNull();
    }

    /**
     * Reads an OUT parameter by 1-based position; nothing is cached on the handle, so each call
     * goes to the driver again.
     */
    @Override
    public String getString(int parameterIndex) throws SQLException {
        return getJdbcStmt().getString(parameterIndex);
    }

    @Override
    public boolean getBoolean(int parameterIndex) throws SQLException {
        return getJdbcStmt().getBoolean(parameterIndex);
    }

    @Override
    public byte getByte(int parameterIndex) throws SQLException {
        return getJdbcStmt().getByte(parameterIndex);
    }

    @Override
    public short getShort(int parameterIndex) throws SQLException {
        return getJdbcStmt().getShort(parameterIndex);
    }

    @Override
    public int getInt(int parameterIndex) throws SQLException {
        return getJdbcStmt().getInt(parameterIndex);
    }

    @Override
    public long getLong(int parameterIndex) throws SQLException {
        return getJdbcStmt().getLong(parameterIndex);
    }

    @Override
    public float getFloat(int parameterIndex) throws SQLException {
        return getJdbcStmt().getFloat(parameterIndex);
    }

    @Override
    public double getDouble(int parameterIndex) throws SQLException {
        return getJdbcStmt().getDouble(parameterIndex);
    }

    /**
     * The overload with a scale argument is forwarded with the scale as given; rounding or
     * rejecting the value is up to the driver.
     */
    @Override
    public BigDecimal getBigDecimal(int parameterIndex, int scale)
            throws SQLException {
        return getJdbcStmt().getBigDecimal(parameterIndex, scale);
    }

    @Override
    public byte[] getBytes(int parameterIndex) throws SQLException {
        return getJdbcStmt().getBytes(parameterIndex);
    }

    @Override
    public Date getDate(int parameterIndex) throws SQLException {
        return getJdbcStmt().getDate(parameterIndex);
    }

    @Override
    public Time getTime(int parameterIndex) throws SQLException {
        return getJdbcStmt().getTime(parameterIndex);
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        return getJdbcStmt().getTimestamp(parameterIndex);
    }

    /**
     * The driver chooses the Java type for the value; this handle does no mapping or wrapping of
     * its own.
     */
    @Override
    public Object getObject(int parameterIndex) throws SQLException {
        return getJdbcStmt().getObject(parameterIndex);
    }

    @Override
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        return getJdbcStmt().getBigDecimal(parameterIndex);
    }

    /**
     * Only the parameter name is short here; it is still the 1-based position of the OUT
     * parameter.
     */
    @Override
    public Ref getRef(int i) throws SQLException {
        return getJdbcStmt().getRef(i);
    }

    /**
     * The Blob comes straight from the driver and is not wrapped, so its lifetime follows the
     * driver's rules for the underlying statement.
     */
    @Override
    public Blob getBlob(int i) throws SQLException {
        return getJdbcStmt().getBlob(i);
    }

    @Override
    public Clob getClob(int i) throws SQLException {
        return getJdbcStmt().getClob(i);
    }

    @Override
    public Array getArray(int i) throws SQLException {
        return getJdbcStmt().getArray(i);
    }

    /**
     * The Calendar is passed through so the driver can use its time zone when it builds the Date;
     * a null Calendar is handed to the driver as is.
     */
    @Override
    public Date getDate(int parameterIndex, Calendar cal)
            throws SQLException {
        return getJdbcStmt().getDate(parameterIndex, cal);
    }

    @Override
    public Time getTime(int parameterIndex, Calendar cal)
            throws SQLException {
        return getJdbcStmt().getTime(parameterIndex, cal);
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex, Calendar cal)
            throws SQLException {
        return getJdbcStmt().getTimestamp(parameterIndex, cal);
    }

    /**
     * The type name is for user-defined, REF or array OUT parameters and goes to the driver
     * unchanged.
     */
    @Override
    public void registerOutParameter(int paramIndex, int sqlType,
           String typeName) throws SQLException {
        getJdbcStmt().registerOutParameter(paramIndex, sqlType, typeName);
    }

    /**
     * Named registration; whether names and indexes can be mixed on one call is left to the
     * driver.
     */
    @Override
    public void registerOutParameter(String parameterName, int sqlType)
            throws SQLException {
        getJdbcStmt().registerOutParameter(parameterName, sqlType);
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType,
           int scale) throws SQLException {
        getJdbcStmt().registerOutParameter(parameterName, sqlType, scale);
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType,
            String typeName) throws SQLException {
        getJdbcStmt().registerOutParameter(parameterName, sqlType, typeName);
    }

    /**
     * Reads a URL OUT parameter; the driver throws if the value cannot form a URL.
     */
    @Override
    public URL getURL(final int parameterIndex) throws SQLException {
        return getJdbcStmt().getURL(parameterIndex);
    }

    /**
     * The driver call comes before the trace, so a value the driver rejects with an SQLException
     * is never traced.
     */
    @Override
    public void setURL(final String parameterName, final URL val) throws SQLException {
        getJdbcStmt().setURL(parameterName, val);
        // Checking the static flag first skips the trace call entirely when tracing is off.
        if(JDBCTracer.tracing) this.traceParameters(parameterName, val);
    }

    @Override
    public void setNull(final String parameterName, final int sqlType) throws SQLException {
        getJdbcStmt().setNull(parameterName, sqlType);
        // The literal "Null" is traced in place of a value, and the SQL type code is not recorded.
        if(JDBCTracer.tracing) this.traceParameters(parameterName, "Null");
    }

    @Override
    public void setBoolean(final String parameterName, final boolean x) throws SQLException {
        getJdbcStmt().setBoolean(parameterName, x);
        // Primitives are boxed when passed to traceParameters; that boxing only happens when
        // tracing is on.
        if(JDBCTracer.tracing) this.traceParameters(parameterName, x);
    }

    @Override
    public void setByte(final String parameterName, final byte x) throws SQLException {
        getJdbcStmt().setByte(parameterName, x);
        if(JDBCTracer.tracing) this.traceParameters(parameterName, x);
    }

    @Override
    public void setShort(final String parameterName, final short x) throws SQLException {
        getJdbcStmt().setShort(parameterName, x);
        if(JDBCTracer.tracing) this.traceParameters(parameterName, x);
    }

    @Override
    public void setInt(final String parameterName, final int x) throws SQLException {
        getJdbcStmt().setInt(parameterName, x);
        if(JDBCTracer.tracing) this.traceParameters(parameterName, x);
    }

    @Override
    public  void setLong(final String parameterName, final long x) throws SQLException {
        getJdbcStmt().setLong(parameterName, x);
        // No JDBCTracer.tracing check here, so traceParameters is called after each successful
        // setLong, whether or not tracing is on.
        this.traceParameters(parameterName, x);
    }

    @Override
    public void setFloat(final String parameterName, final float x) throws SQLException {
        getJdbcStmt().setFloat(parameterName, x);
        // Same as setLong, the trace call is made with no flag check.
        this.traceParameters(parameterName, x);

    }

    @Override
    public void setDouble(final String parameterName, final double x) throws SQLException {
        getJdbcStmt().setDouble(parameterName, x);
        this.traceParameters(parameterName, x);
    }

    @Override
    public void setBigDecimal(final String parameterName, final BigDecimal x) throws SQLException {
        getJdbcStmt().setBigDecimal(parameterName, x);
        // The BigDecimal reference goes to traceParameters as it is, including null.
        this.traceParameters(parameterName, x);
    }

    @Override
    public void setString(final String parameterName, final String x) throws SQLException {
        getJdbcStmt().setString(parameterName, x);
        // Also traced with no flag check; a null string is passed to traceParameters as null.
        this.traceParameters(parameterName, x);
    }

    @Override
    public void setBytes(final String parameterName, final byte[] x) throws SQLException {
        getJdbcStmt().setBytes(parameterName, x);
        // Only the marker "(setBytes)" is traced, so neither the array contents nor its length
        // appear in the trace.
        if(JDBCTracer.tracing) this.traceParameters(parameterName, "(setBytes)");
    }

    @Override
    public void setDate(final String parameterName, final Date x) throws SQLException {
        getJdbcStmt().setDate(parameterName, x);
        if(JDBCTracer.tracing) this.traceParameters(parameterName, x);
    }

    @Override
    public void setTime(final String parameterName, final Time x) throws SQLException {
        getJdbcStmt().setTime(parameterName, x);
        if(JDBCTracer.tracing) this.traceParameters(parameterName, x);
    }

    @Override
    public void setTimestamp(final String parameterName, final Timestamp x) throws SQLException {
        getJdbcStmt().setTimestamp(parameterName, x);
        if(JDBCTracer.tracing) this.traceParameters(parameterName, x);
    }

    @Override
    public void setAsciiStream(final String parameterName, final InputStream x, final int length)
            throws SQLException {
        getJdbcStmt().setAsciiStream(parameterName, x, length);
        // A fixed label stands in for the stream, so the trace step neither reads nor consumes it,
        // and the length is not recorded.
        if(JDBCTracer.tracing) this.traceParameters(parameterName, "java.io.InputStream(setAsciiStream)");
    }

    @Override
    public void setBinaryStream(final String parameterName, final InputStream x, final int length)
            throws SQLException {
        getJdbcStmt().setBinaryStream(parameterName, x, length);
        // As with the ASCII stream, a label is traced instead of the stream or its length.
        if(JDBCTracer.tracing) this.traceParameters(parameterName, "java.io.InputStream(setBinaryStream)");
    }

    @Override
    public void setObject(final String parameterName, final Object x, final int targetSqlType, final int scale)
            throws SQLException {
        getJdbcStmt().setObject(parameterName, x, targetSqlType, scale) ;
        // Only the value is traced; the target SQL type and the scale are given to the driver but
        // left out of the trace.
        if(JDBCTracer.tracing) this.traceParameters(parameterName, x);
    }

    @Override
    public void setObject(final String parameterName, final Object x, final int targetSqlType)
            throws SQLException {
        getJdbcStmt().setObject(parameterName, x, targetSqlType);
        if(JDBCTracer.tracing) this.traceParameters(parameterName, x);
    }

    @Override
    public void setObject(final String parameterName, final Object x)
            throws SQLException {
        getJdbcStmt().setObject(parameterName, x);
        // With no target type, the driver infers the SQL type from the object's class; the trace
        // records only the object.
        if(JDBCTracer.tracing) this.traceParameters(parameterName, x);
    }

    @Override
    public void setCharacterStream(final String parameterName, final Reader reader, final int length)
            throws SQLException {
        getJdbcStmt().setCharacterStream(parameterName, reader, length);
        // The string "java.io.Reader" is traced in place of the reader, so the character data is
        // not read during tracing.
        if(JDBCTracer.tracing) this.traceParameters(parameterName, "java.io.Reader");
    }

    @Override
    public  void setDate(final String parameterName, final Date x, final Calendar cal) throws SQLException {
        getJdbcStmt().setDate(parameterName, x, cal);
        // String.valueOf and string concatenation make null safe here: with a null date and a null
        // Calendar the trace text is "null Timezone:null". Otherwise the Calendar's time zone
        // display name is appended.
        if(JDBCTracer.tracing) this.traceParameters(parameterName, String.valueOf(x) + " Timezone:" + (cal == null ? null : cal.getTimeZone().getDisplayName()));
    }

    @Override
    public  void setTime(final String parameterName, final Time x, final Calendar cal) throws SQLException {
        getJdbcStmt().setTime(parameterName, x, cal);
        // Same text as setDate: the value, then the Calendar's time-zone display name, or null
        // when no Calendar is given.
        if(JDBCTracer.tracing) this.traceParameters(parameterName, String.valueOf(x) + " Timezone:" + (cal == null ? null : cal.getTimeZone().getDisplayName()));
    }

    @Override
    public  void setTimestamp(final String parameterName, final Timestamp x, final Calendar cal) throws SQLException {
        getJdbcStmt().setTimestamp(parameterName, x, cal);
        // The display name comes from Calendar.getTimeZone, so it describes the Calendar passed in
        // rather than the JVM default zone.
        if(JDBCTracer.tracing) this.traceParameters(parameterName, String.valueOf(x) + " Timezone:" + (cal == null ? null : cal.getTimeZone().getDisplayName()));
    }

    @Override
    public void setNull(final String parameterName, final int sqlType, final String typeName)
            throws SQLException {
        getJdbcStmt().setNull(parameterName, sqlType, typeName);
        // The SQL type and the type name are not part of the trace; only the marker "Null" is
        // recorded.
        if(JDBCTracer.tracing) this.traceParameters(parameterName, "Null");
    }

    /**
     * Named getters go straight to the driver, the same as the index-based ones; no trace happens
     * on reads.
     */
    @Override
    public  String getString(final String parameterName) throws SQLException {
        return  getJdbcStmt().getString(parameterName);
    }

    @Override
    public boolean getBoolean(final String parameterName) throws SQLException {
        return getJdbcStmt().getBoolean(parameterName);
    }

    @Override
    public byte getByte(final String parameterName) throws SQLException {
        return getJdbcStmt().getByte(parameterName);
    }

    @Override
    public short getShort(final String parameterName) throws SQLException {
        return getJdbcStmt().getShort(parameterName);
    }

    @Override
    public  int  getInt(final String parameterName) throws SQLException {
        return getJdbcStmt().getInt(parameterName);
    }

    @Override
    public long getLong(final String parameterName) throws SQLException {
        return getJdbcStmt().getLong(parameterName);
    }

    @Override
    public  float getFloat(final String parameterName) throws SQLException {
        return getJdbcStmt().getFloat(parameterName);
    }

    @Override
    public double getDouble(final String parameterName) throws SQLException {
        return getJdbcStmt().getDouble(parameterName);
    }

    @Override
    public byte[] getBytes(final String parameterName) throws SQLException {
        return getJdbcStmt().getBytes(parameterName);
    }

    @Override
    public Date getDate(final String parameterName) throws SQLException {
        return getJdbcStmt().getDate(parameterName);
    }

    @Override
    public  Time getTime(final String parameterName) throws SQLException {
        return getJdbcStmt().getTime(parameterName);
    }

    @Override
    public Timestamp getTimestamp(final String parameterName) throws SQLException {
        return getJdbcStmt().getTimestamp(parameterName);
    }

    /**
     * The result is not copied or wrapped, so any driver-specific object comes back to the caller
     * as is.
     */
    @Override
    public Object getObject(final String parameterName) throws SQLException {
        return getJdbcStmt().getObject(parameterName);
    }

    @Override
    public BigDecimal getBigDecimal(final String parameterName) throws SQLException {
        return getJdbcStmt().getBigDecimal(parameterName) ;
    }

    @Override
    public Ref getRef(final String parameterName) throws SQLException {
        return getJdbcStmt().getRef(parameterName);
    }

    @Override
    public Blob getBlob(final String parameterName) throws SQLException {
        return getJdbcStmt().getBlob(parameterName);
    }

    @Override
    public Clob getClob(final String parameterName) throws SQLException {
        return getJdbcStmt().getClob(parameterName);
    }

    @Override
    public  Array getArray(final String parameterName) throws SQLException {
        return getJdbcStmt().getArray(parameterName);
    }

    @Override
    public  Date getDate(final String parameterName, final Calendar cal) throws SQLException {
        return getJdbcStmt().getDate(parameterName, cal);
    }

    @Override
    public  Time getTime(final String parameterName, final Calendar cal) throws SQLException {
        return getJdbcStmt().getTime(parameterName, cal);
    }

    @Override
    public  Timestamp getTimestamp(final String parameterName, final Calendar cal) throws SQLException {
        return getJdbcStmt().getTimestamp(parameterName, cal);
    }

    @Override
    public URL getURL(final String parameterName) throws SQLException {
        return getJdbcStmt().getURL(parameterName);
    }

    /**
     * The Reader belongs to the driver statement; reading it after that statement closes is
     * subject to the driver's rules.
     */
    @Override
    public Reader getCharacterStream(final int parameterIndex)
    		throws SQLException {
    	return getJdbcStmt().getCharacterStream(parameterIndex);
    }

    @Override
    public Reader getCharacterStream(final String parameterName)
    		throws SQLException {
    	return getJdbcStmt().getCharacterStream(parameterName);
    }

    @Override
    public Reader getNCharacterStream(final int parameterIndex)
    		throws SQLException {
    	return getJdbcStmt().getNCharacterStream(parameterIndex);
    }

    @Override
    public Reader getNCharacterStream(final String parameterName)
   		throws SQLException {
   		return getJdbcStmt().getNCharacterStream(parameterName);
   	}

    /**
     * Only the parameter name is short here; it is still a 1-based parameter position.
     */
    @Override
    public NClob getNClob(final int i) throws SQLException {
    	return getJdbcStmt().getNClob(i);
    }

    @Override
    public NClob getNClob(final String parameterName) throws SQLException {
    	return getJdbcStmt().getNClob(parameterName);
    }

    @Override
    public String getNString(final int parameterIndex) throws SQLException {
    	return getJdbcStmt().getNString(parameterIndex);
    }

    @Override
    public String getNString(final String parameterName) throws SQLException {
    	return getJdbcStmt().getNString(parameterName);
    }

    /**
     * The type map goes to the driver, which uses it for custom mapping of user-defined types.
     */
    @Override
    public Object getObject(final int i, final Map<String,Class<?>> map)
    		throws SQLException {
    	return getJdbcStmt().getObject(i, map);
    }

    @Override
    public Object getObject(final String parameterName, final Map<String, Class<?>> typeMap)
            	throws SQLException {
        	return getJdbcStmt().getObject(parameterName, typeMap);
    }

    /**
     * RowId values are returned as the driver builds them; their meaning is driver-specific.
     */
    @Override
    public RowId getRowId(final int parameterIndex) throws SQLException {
    	return getJdbcStmt().getRowId(parameterIndex);
    }

    @Override
    public RowId getRowId(final String parameterName) throws SQLException {
    	return getJdbcStmt().getRowId(parameterName);
    }

    /**
     * The SQLXML object comes from the driver unchanged; how and when it may be read is left to
     * the driver.
     */
    @Override
    public SQLXML getSQLXML(final int parameterIndex) throws SQLException {
    	return getJdbcStmt().getSQLXML(parameterIndex);
    }

    @Override
    public SQLXML getSQLXML(final String parameterName) throws SQLException {
    	return getJdbcStmt().getSQLXML(parameterName);
    }

    @Override
    public void setAsciiStream(final String parameterLabel, final InputStream x) throws SQLException {
    	getJdbcStmt().setAsciiStream(parameterLabel, x);
    	// Unlike the length-taking stream setters further up, this one passes the InputStream
    	// object itself to traceParameters.
    	if(JDBCTracer.tracing) this.traceParameters(parameterLabel, x);
    }

    @Override
    public void setAsciiStream(final String parameterLabel, final InputStream x, final long length)
    		throws SQLException {
    	getJdbcStmt().setAsciiStream(parameterLabel, x, length);
    	// This overload traces the long length rather than the stream.
    	if(JDBCTracer.tracing) this.traceParameters(parameterLabel, length);
    }

    @Override
    public void setBinaryStream(final String parameterLabel, final InputStream x) throws SQLException {
    	getJdbcStmt().setBinaryStream(parameterLabel, x);
    	if(JDBCTracer.tracing) this.traceParameters(parameterLabel, x);
    }

    @Override
    public void setBinaryStream(final String parameterLabel, final InputStream x, final long length)
    		throws SQLException {
    	getJdbcStmt().setBinaryStream(parameterLabel, x, length);
    	// This long-length overload traces the stream object, not the length.
    	if(JDBCTracer.tracing) this.traceParameters(parameterLabel, x);
    }

    @Override
    public void setBlob(final String parameterLabel, final Blob x) throws SQLException {
    	getJdbcStmt().setBlob(parameterLabel, x);
    	if(JDBCTracer.tracing) this.traceParameters(parameterLabel, x);
    }

    @Override
    public void setBlob(final String parameterLabel, final InputStream x) throws SQLException {
    	getJdbcStmt().setBlob(parameterLabel, x);
    	// The stream object is traced; its bytes are left for the driver to read.
    	if(JDBCTracer.tracing) this.traceParameters(parameterLabel, x);
    }

    @Override
    public void setBlob(final String parameterLabel, final InputStream x, final long length)
    		throws SQLException {
    	getJdbcStmt().setBlob(parameterLabel, x, length);
    	// With an explicit length, the trace gets the length value rather than the stream.
    	if(JDBCTracer.tracing) this.traceParameters(parameterLabel, length);
    }

    @Override
    public void setCharacterStream(final String parameterLabel, final Reader x)
    		throws SQLException {
    	getJdbcStmt().setCharacterStream(parameterLabel, x);
    	if(JDBCTracer.tracing) this.traceParameters(parameterLabel, x);
    }

    @Override
    public void setCharacterStream(final String parameterLabel, final Reader x, final long length)
    		throws SQLException {
    	getJdbcStmt().setCharacterStream(parameterLabel, x, length);
    	// The trace records the character count passed in, for example 1024, not the Reader.
    	if(JDBCTracer.tracing) this.traceParameters(parameterLabel, length);
    }

    @Override
    public void setClob(final String parameterLabel, final Clob x) throws SQLException {
    	getJdbcStmt().setClob(parameterLabel, x);
    	if(JDBCTracer.tracing) this.traceParameters(parameterLabel, x);
    }

    @Override
    public void setClob(final String parameterLabel, final Reader x) throws SQLException {
    	getJdbcStmt().setClob(parameterLabel, x);
    	// Reader-based Clob: the Reader object itself is traced.
    	if(JDBCTracer.tracing) this.traceParameters(parameterLabel, x);
    }

    @Override
    public void setClob(final String parameterLabel, final Reader x, final long length)
    		throws SQLException {
    	getJdbcStmt().setClob(parameterLabel, x, length);
    	if(JDBCTracer.tracing) this.traceParameters(parameterLabel, length);
    }

    @Override
    public void setNCharacterStream(final String parameterLabel, final Reader x)
    		throws SQLException {
    	getJdbcStmt().setNCharacterStream(parameterLabel, x);
    	if(JDBCTracer.tracing) this.traceParameters(parameterLabel, x);
    }

    @Override
    public void setNCharacterStream(final String parameterLabel, final Reader x, final long length)
    		throws SQLException {
    	getJdbcStmt().setNCharacterStream(parameterLabel, x, length);
    	// As with the other long-length Reader setters, the length is what gets traced.
    	if(JDBCTracer.tracing) this.traceParameters(parameterLabel, length);
    }

    @Override
    public void setNClob(final String parameterLabel, final NClob x) throws SQLException {
    	getJdbcStmt().setNClob(parameterLabel, x);
    	if(JDBCTracer.tracing) this.traceParameters(parameterLabel, x);
    }

    @Override
    public void setNClob(final String parameterLabel, final Reader x) throws SQLException {
    	getJdbcStmt().setNClob(parameterLabel, x);
    	if(JDBCTracer.tracing) this.traceParameters(parameterLabel, x);
    }

    @Override
    public void setNClob(final String parameterLabel, final Reader x, final long length)
    		throws SQLException {
    	getJdbcStmt().setNClob(parameterLabel, x, length);
    	// The NClob length variant also traces only the length.
    	if(JDBCTracer.tracing) this.traceParameters(parameterLabel, length);
    }

    @Override
    public void setNString(final String parameterLabel, final String x)
    		throws SQLException {
    	getJdbcStmt().setNString(parameterLabel, x);
    	// National-character strings are traced as the value itself, like setString, but only when
    	// the flag is on.
    	if(JDBCTracer.tracing) this.traceParameters(parameterLabel, x);
    }

    @Override
    public void setRowId(final String parameterLabel, final RowId x) throws SQLException {
    	getJdbcStmt().setRowId(parameterLabel, x);
    	// The RowId object is passed to traceParameters unchanged.
    	if(JDBCTracer.tracing) this.traceParameters(parameterLabel, x);

    }

    @Override
    public void setSQLXML(final String parameterLabel, final SQLXML xmlObject)
    			throws SQLException {
    	getJdbcStmt().setSQLXML(parameterLabel, xmlObject);
    	// The SQLXML object is traced, not its XML content.
    	if(JDBCTracer.tracing) this.traceParameters(parameterLabel, xmlObject);
    }


    // JDBC 4.1

    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        // Typed retrieval: the driver converts the OUT parameter to the requested class or throws
        // an SQLException if it cannot.
        return getJdbcStmt().getObject(parameterIndex, type);
    }

    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        // Named form of the typed getter, forwarded unchanged after the same state check.
        return getJdbcStmt().getObject(parameterName, type);
    }
}
