/*
 * Wraps a driver ResultSet in a handle tied to a JdbcManagedConnection and an optional
 * StatementHandle. Nearly every ResultSet call first checks the handle's own closed flag and then
 * forwards to the driver set, so a closed handle refuses use even while the driver set is still
 * open. When the connection reports a charset fixup, String values read through getString and
 * getObject, and written through updateString and updateObject, are re-encoded through that
 * charset. close marks the handle closed and lets the statement decide whether the driver set is
 * closed here, invalidate closes the driver set outright and detaches the handle, and reset clears
 * only the flag. A counter follows the cursor moves made by next, last, previous and first.
 */
package com.fensalor.jdbc.adapter;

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
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The constructor, reset and invalidate are package-private, so handles are created and recycled
 * only from this package; outside callers get the plain ResultSet interface plus
 * getActualResultSet.
 */
public class ResultSetHandle implements ResultSet {
    /**
     * Read on every string get and update for the charset fixup, always after checkState, so a
     * closed handle throws before mc is touched; invalidate sets it to null.
     */
    JdbcManagedConnection mc;
    /**
     * May be null; close consults it to decide who closes rs, and getStatement returns it as it
     * stands.
     */
    StatementHandle stmt;
    /**
     * The driver's result set that every guarded method forwards to; this handle never replaces
     * it.
     */
    ResultSet rs;
    /**
     * This flag alone decides checkState. It is separate from the state of rs; isClosed reports
     * true when either is closed.
     */
    boolean closed = false;

    /**
     * Raised by next and last, lowered by previous, zeroed by first; absolute and relative leave
     * it alone. It counts calls, not rows, as the traces on those methods show.
     */
    private int fetchRowCount = 0;

    /**
     * Package-private, so only code in this package builds handles around a driver set.
     */
    ResultSetHandle(JdbcManagedConnection mc, StatementHandle stmt,ResultSet rs) {
        // Checked only when assertions are enabled; stmt is left out on purpose because close and
        // getStatement both accept a null statement.
        assert(mc != null && rs != null);

        this.mc = mc;
        this.stmt = stmt;
        this.rs = rs;
    }

    /**
     * Clears only the closed flag: it does not reopen rs and does not restore mc or stmt after
     * invalidate, so the handle is usable again only while the same driver set is still open and
     * mc is still set.
     */
    void reset() {
        closed = false;
    }

    /**
     * Idempotent, since a second call sees the flag and returns at once. With no statement, or
     * when stmt.resultSetClosed(this) returns false, the driver set is closed here; when it
     * returns true, this method leaves rs alone.
     */
    public void close() throws SQLException {
        if (closed) {
            return;
        }

        // Set before the statement callback and before rs.close, so the handle is already closed
        // during the callback and stays closed even if rs.close throws.
        closed = true;

        if (stmt == null || !stmt.resultSetClosed(this)) {
            rs.close();
        }
    }

    /**
     * Unlike close, this never asks the statement and never throws: a failure closing the driver
     * set is swallowed, and the handle ends closed and detached either way.
     */
    void invalidate() {
        try {
            rs.close();
        } catch (SQLException se) {
            // ignore
        }

        // After these three lines getStatement returns null and every guarded method throws from
        // checkState before it could reach the now-null mc.
        closed = true;
        mc = null;
        stmt = null;
    }

    /**
     * Returns the driver set with no closed check and no charset step, so strings read through it
     * skip the re-decoding that getString and getObject apply.
     */
    public final ResultSet getActualResultSet() {
        return rs;
    }

    /**
     * The guard that nearly every delegating method calls first; it reads only the flag, so a
     * driver set closed by other means is not caught here and the call goes on to the driver.
     */
    protected void checkState() throws SQLException {
        if (closed) {
            throw new SQLException("ResultSet closed");
        }
    }

    /**
     * fetchRowCount rises before the driver call, so it also counts a call that returns false past
     * the last row or that throws; for example, reading three rows with four next calls leaves it
     * at 4.
     */
    public boolean next() throws SQLException {
        checkState();
        fetchRowCount ++;
        return rs.next();
    }

    public boolean wasNull() throws SQLException {
        checkState();
        return rs.wasNull();
    }

    /**
     * With a charset configured, each char of the driver's string is turned back into one
     * ISO-8859-1 byte and those bytes are decoded with the charset. For example, with UTF-8,
     * driver text made of the two chars U+00C3 U+00A9 gives bytes C3 A9, which decode to the
     * single char é.
     */
    public String getString(int columnIndex) throws SQLException {
        checkState();
        String ret = rs.getString(columnIndex);

        // re-decode the driver's Latin-1 text with the configured charset
        String charset = mc.getCharsetFixup();
        // A null value skips the step, so SQL NULL stays null; with no charset configured the
        // driver's string is returned as is.
        if (ret != null && charset != null) {
            // An unknown charset name raises UnsupportedEncodingException, which is swallowed, so
            // ret keeps the driver's value instead of failing the read.
            try {
                ret = new String(ret.getBytes("8859_1"), charset);
            } catch (UnsupportedEncodingException uee) {}
        }

        return ret;
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        checkState();
        return rs.getBoolean(columnIndex);
    }

    public byte getByte(int columnIndex) throws SQLException {
        checkState();
        return rs.getByte(columnIndex);
    }

    public short getShort(int columnIndex) throws SQLException {
        checkState();
        return rs.getShort(columnIndex);
    }

    public int getInt(int columnIndex) throws SQLException {
        checkState();
        return rs.getInt(columnIndex);
    }

    public long getLong(int columnIndex) throws SQLException {
        checkState();
        return rs.getLong(columnIndex);
    }

    public float getFloat(int columnIndex) throws SQLException {
        checkState();
        return rs.getFloat(columnIndex);
    }

    public double getDouble(int columnIndex) throws SQLException {
        checkState();
        return rs.getDouble(columnIndex);
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        checkState();
        return rs.getBigDecimal(columnIndex, scale);
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        checkState();
        return rs.getBytes(columnIndex);
    }

    public Date getDate(int columnIndex) throws SQLException {
        checkState();
        return rs.getDate(columnIndex);
    }

    public Time getTime(int columnIndex) throws SQLException {
        checkState();
        return rs.getTime(columnIndex);
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        checkState();
        return rs.getTimestamp(columnIndex);
    }

    /**
     * Stream getters hand back driver data raw; the charset step applies only to values returned
     * as String.
     */
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        checkState();
        return rs.getAsciiStream(columnIndex);
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        checkState();
        return rs.getUnicodeStream(columnIndex);
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        checkState();
        return rs.getBinaryStream(columnIndex);
    }

    /**
     * Same re-decoding as the index form; the charset is looked up from mc on each call rather
     * than kept in the handle.
     */
    public String getString(String columnName) throws SQLException {
        checkState();
        String ret = rs.getString(columnName);

        String charset = mc.getCharsetFixup();
        if (ret != null && charset != null) {
            try {
                ret = new String(ret.getBytes("8859_1"), charset);
            } catch (UnsupportedEncodingException uee) {}
        }
        return ret;
    }

    public boolean getBoolean(String columnName) throws SQLException {
        checkState();
        return rs.getBoolean(columnName);
    }

    public byte getByte(String columnName) throws SQLException {
        checkState();
        return rs.getByte(columnName);
    }

    public short getShort(String columnName) throws SQLException {
        checkState();
        return rs.getShort(columnName);
    }

    public int getInt(String columnName) throws SQLException {
        checkState();
        return rs.getInt(columnName);
    }

    public long getLong(String columnName) throws SQLException {
        checkState();
        return rs.getLong(columnName);
    }

    public float getFloat(String columnName) throws SQLException {
        checkState();
        return rs.getFloat(columnName);
    }

    public double getDouble(String columnName) throws SQLException {
        checkState();
        return rs.getDouble(columnName);
    }

    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        checkState();
        return rs.getBigDecimal(columnName, scale);
    }

    public byte[] getBytes(String columnName) throws SQLException {
        checkState();
        return rs.getBytes(columnName);
    }

    public Date getDate(String columnName) throws SQLException {
        checkState();
        return rs.getDate(columnName);
    }

    public Time getTime(String columnName) throws SQLException {
        checkState();
        return rs.getTime(columnName);
    }

    public Timestamp getTimestamp(String columnName) throws SQLException {
        checkState();
        return rs.getTimestamp(columnName);
    }

    public InputStream getAsciiStream(String columnName) throws SQLException {
        checkState();
        return rs.getAsciiStream(columnName);
    }

    public InputStream getUnicodeStream(String columnName) throws SQLException {
        checkState();
        return rs.getUnicodeStream(columnName);
    }

    public InputStream getBinaryStream(String columnName) throws SQLException {
        checkState();
        return rs.getBinaryStream(columnName);
    }

    /**
     * Guarded like the getters, so warnings cannot be read or cleared once the handle is closed.
     */
    public SQLWarning getWarnings() throws SQLException {
        checkState();
        return rs.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        checkState();
        rs.clearWarnings();
    }

    public String getCursorName() throws SQLException {
        checkState();
        return rs.getCursorName();
    }

    /**
     * The driver's metadata object is returned unwrapped; it is not tied to this handle's closed
     * flag.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        checkState();
        return rs.getMetaData();
    }

    /**
     * Only a String result is re-decoded; numbers, dates, byte arrays and null come back as the
     * driver gave them, and the Map and Class overloads further down skip the step entirely.
     */
    public Object getObject(int columnIndex) throws SQLException {
        checkState();
        Object ret = rs.getObject(columnIndex);

        String charset = mc.getCharsetFixup();
        if ((ret instanceof String) && charset != null) {
            try {
                ret = new String(((String)ret).getBytes("8859_1"), charset);
            } catch (UnsupportedEncodingException uee) {}
        }

        return ret;
    }

    /**
     * Same String-only re-decoding as getObject by index.
     */
    public Object getObject(String columnName) throws SQLException {
        checkState();
        Object ret = rs.getObject(columnName);

        String charset = mc.getCharsetFixup();
        if ((ret instanceof String) && charset != null) {
            try {
                ret = new String(((String)ret).getBytes("8859_1"), charset);
            } catch (UnsupportedEncodingException uee) {}
        }

        return ret;
    }

    public int findColumn(String columnName) throws SQLException {
        checkState();
        return rs.findColumn(columnName);
    }

    /**
     * Readers come straight from the driver, so text read this way is not re-decoded even when
     * getString on the same column would be.
     */
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        checkState();
        return rs.getCharacterStream(columnIndex);
    }

    public Reader getCharacterStream(String columnName) throws SQLException {
        checkState();
        return rs.getCharacterStream(columnName);
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        checkState();
        return rs.getBigDecimal(columnIndex);
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        checkState();
        return rs.getBigDecimal(columnName);
    }

    public boolean isBeforeFirst() throws SQLException {
        checkState();
        return rs.isBeforeFirst();
    }

    public boolean isAfterLast() throws SQLException {
        checkState();
        return rs.isAfterLast();
    }

    public boolean isFirst() throws SQLException {
        checkState();
        return rs.isFirst();
    }

    public boolean isLast() throws SQLException {
        checkState();
        return rs.isLast();
    }

    public void beforeFirst() throws SQLException {
        checkState();
        rs.beforeFirst();
    }

    public void afterLast() throws SQLException {
        checkState();
        rs.afterLast();
    }

    /**
     * Zeroes fetchRowCount rather than setting it to 1, so first followed by two next calls leaves
     * it at 2 while the cursor is on row 3.
     */
    public boolean first() throws SQLException {
        checkState();
        fetchRowCount = 0;
        return rs.first();
    }

    /**
     * Counts as one step however many rows are skipped; for example, next then last on a 100-row
     * set leaves fetchRowCount at 2.
     */
    public boolean last() throws SQLException {
        checkState();
        fetchRowCount ++;
        return rs.last();
    }

    public int getRow() throws SQLException {
        checkState();
        return rs.getRow();
    }

    /**
     * absolute and relative move the cursor without touching fetchRowCount, so after absolute(50)
     * the counter still holds its earlier value.
     */
    public boolean absolute(int row) throws SQLException {
        checkState();
        return rs.absolute(row);
    }

    public boolean relative(int rows) throws SQLException {
        checkState();
        return rs.relative(rows);
    }

    /**
     * Decrements before the driver call, whatever the driver returns; next, next, previous gives
     * 1, and previous on a fresh handle gives -1.
     */
    public boolean previous() throws SQLException {
        checkState();
        fetchRowCount --;
        return rs.previous();
    }

    public void setFetchDirection(int direction) throws SQLException {
        checkState();
        rs.setFetchDirection(direction);
    }

    public int getFetchDirection() throws SQLException {
        checkState();
        return rs.getFetchDirection();
    }

    public void setFetchSize(int rows) throws SQLException {
        checkState();
        rs.setFetchSize(rows);
    }

    public int getFetchSize() throws SQLException {
        checkState();
        return rs.getFetchSize();
    }

    public int getType() throws SQLException {
        checkState();
        return rs.getType();
    }

    public int getConcurrency() throws SQLException {
        checkState();
        return rs.getConcurrency();
    }

    public boolean rowUpdated() throws SQLException {
        checkState();
        return rs.rowUpdated();
    }

    public boolean rowInserted() throws SQLException {
        checkState();
        return rs.rowInserted();
    }

    public boolean rowDeleted() throws SQLException {
        checkState();
        return rs.rowDeleted();
    }

    public void updateNull(int columnIndex) throws SQLException {
        checkState();
        rs.updateNull(columnIndex);
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        checkState();
        rs.updateBoolean(columnIndex, x);
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        checkState();
        rs.updateByte(columnIndex, x);
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        checkState();
        rs.updateShort(columnIndex, x);
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        checkState();
        rs.updateInt(columnIndex, x);
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        checkState();
        rs.updateLong(columnIndex, x);
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        checkState();
        rs.updateFloat(columnIndex, x);
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        checkState();
        rs.updateDouble(columnIndex, x);
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        checkState();
        rs.updateBigDecimal(columnIndex, x);
    }

    /**
     * The inverse of getString: the value is encoded with the charset and each resulting byte
     * becomes one char in the range U+0000 to U+00FF. For example, with UTF-8, é encodes to C3 A9
     * and the driver receives the two chars U+00C3 U+00A9. A null x, no configured charset, or an
     * unknown charset name passes x through unchanged.
     */
    public void updateString(int columnIndex, String x) throws SQLException {
        checkState();

        // encode with the configured charset and pass the bytes on as Latin-1 text
        String charset = mc.getCharsetFixup();
        if (x != null && charset != null) {
            try {
                x = new String(x.getBytes(charset), "8859_1");
            } catch (UnsupportedEncodingException uee) {}
        }

        rs.updateString(columnIndex, x);
    }

    /**
     * Byte arrays go to the driver as given; only String values pass through the charset step.
     */
    public void updateBytes(int columnIndex, byte x[]) throws SQLException {
        checkState();
        rs.updateBytes(columnIndex, x);
    }

    public void updateDate(int columnIndex, Date x) throws SQLException {
        checkState();
        rs.updateDate(columnIndex, x);
    }

    public void updateTime(int columnIndex, Time x) throws SQLException {
        checkState();
        rs.updateTime(columnIndex, x);
    }

    public void updateTimestamp(int columnIndex,Timestamp x) throws SQLException {
        checkState();
        rs.updateTimestamp(columnIndex, x);
    }

    public void updateAsciiStream(int columnIndex,InputStream x,int length) throws SQLException {
        checkState();
        rs.updateAsciiStream(columnIndex, x, length);
    }

    public void updateBinaryStream(int columnIndex,InputStream x,int length) throws SQLException {
        checkState();

        rs.updateBinaryStream(columnIndex, x, length);
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        checkState();
        rs.updateCharacterStream(columnIndex, x, length);
    }

    /**
     * Only a String x is re-encoded; scale is forwarded unchanged and values of other types reach
     * the driver as given.
     */
    public void updateObject(int columnIndex,Object x,int scale) throws SQLException {
        checkState();
        String charset = mc.getCharsetFixup();
        if ((x instanceof String) && charset != null) {
            try {
                x = new String(((String)x).getBytes(charset), "8859_1");
            } catch (UnsupportedEncodingException uee) {}
        }
        rs.updateObject(columnIndex, x, scale);
    }

    /**
     * Same String-only re-encoding as the overload with scale, with an unknown charset name again
     * leaving x unchanged.
     */
    public void updateObject(int columnIndex,Object x) throws SQLException {
        checkState();

        String charset = mc.getCharsetFixup();
        if ((x instanceof String) && charset != null) {
            try {
                x = new String(((String)x).getBytes(charset), "8859_1");
            } catch (UnsupportedEncodingException uee) {}
        }

        rs.updateObject(columnIndex, x);
    }

    public void updateNull(String columnName) throws SQLException {
        checkState();
        rs.updateNull(columnName);
    }

    public void updateBoolean(String columnName, boolean x) throws SQLException {
        checkState();
        rs.updateBoolean(columnName, x);
    }

    public void updateByte(String columnName, byte x) throws SQLException {
        checkState();
        rs.updateByte(columnName, x);
    }

    public void updateShort(String columnName, short x) throws SQLException {
        checkState();
        rs.updateShort(columnName, x);
    }

    public void updateInt(String columnName, int x) throws SQLException {
        checkState();
        rs.updateInt(columnName, x);
    }

    public void updateLong(String columnName, long x) throws SQLException {
        checkState();
        rs.updateLong(columnName, x);
    }

    public void updateFloat(String columnName, float x) throws SQLException {
        checkState();
        rs.updateFloat(columnName, x);
    }

    public void updateDouble(String columnName, double x) throws SQLException {
        checkState();
        rs.updateDouble(columnName, x);
    }

    public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
        checkState();
        rs.updateBigDecimal(columnName, x);
    }

    /**
     * Same encoding as updateString by index, with the charset read from mc on this call.
     */
    public void updateString(String columnName, String x) throws SQLException {
        checkState();

        String charset = mc.getCharsetFixup();
        if (x != null && charset != null) {
            try {
                x = new String(x.getBytes(charset), "8859_1");
            } catch (UnsupportedEncodingException uee) {}
        }

        rs.updateString(columnName, x);
    }

    public void updateBytes(String columnName, byte x[]) throws SQLException {
        checkState();
        rs.updateBytes(columnName, x);
    }

    public void updateDate(String columnName, Date x) throws SQLException {
        checkState();
        rs.updateDate(columnName, x);
    }

    public void updateTime(String columnName, Time x) throws SQLException {
        checkState();
        rs.updateTime(columnName, x);
    }

    public void updateTimestamp(String columnName,Timestamp x) throws SQLException {
        checkState();
        rs.updateTimestamp(columnName, x);
    }

    public void updateAsciiStream(String columnName,InputStream x,int length) throws SQLException {
        checkState();
        rs.updateAsciiStream(columnName, x, length);
    }

    public void updateBinaryStream(String columnName,InputStream x,int length) throws SQLException {
        checkState();
        rs.updateBinaryStream(columnName, x, length);
    }

    public void updateCharacterStream(String columnName, Reader reader, int length) throws SQLException {
        checkState();
        rs.updateCharacterStream(columnName, reader, length);
    }

    /**
     * Column-name form of the String-only re-encoding; scale passes through untouched.
     */
    public void updateObject(String columnName,Object x,int scale) throws SQLException {
        checkState();
        String charset = mc.getCharsetFixup();
        if ((x instanceof String) && charset != null) {
            try {
                x = new String(((String)x).getBytes(charset), "8859_1");
            } catch (UnsupportedEncodingException uee) {}
        }

        rs.updateObject(columnName, x, scale);
    }

    /**
     * Column-name form of updateObject; only a String x is re-encoded before the driver sees it.
     */
    public void updateObject(String columnName,Object x) throws SQLException {
        checkState();

        String charset = mc.getCharsetFixup();
        if ((x instanceof String) && charset != null) {
            try {
                x = new String(((String)x).getBytes(charset), "8859_1");
            } catch (UnsupportedEncodingException uee) {}
        }

        rs.updateObject(columnName, x);
    }

    /**
     * Values set earlier through updateString or updateObject were already re-encoded when they
     * were set, so these row operations forward without any charset work.
     */
    public void insertRow() throws SQLException {
        checkState();
        rs.insertRow();
    }

    public void updateRow() throws SQLException {
        checkState();
        rs.updateRow();
    }

    public void deleteRow() throws SQLException {
        checkState();
        rs.deleteRow();
    }

    public void refreshRow() throws SQLException {
        checkState();
        rs.refreshRow();
    }

    public void cancelRowUpdates() throws SQLException {
        checkState();
        rs.cancelRowUpdates();
    }

    public void moveToInsertRow() throws SQLException {
        checkState();
        rs.moveToInsertRow();
    }

    public void moveToCurrentRow() throws SQLException {
        checkState();
        rs.moveToCurrentRow();
    }

    /**
     * Not guarded by checkState, so it still answers after close; it returns the StatementHandle
     * rather than the driver's statement, and null after invalidate or when the handle was built
     * without a statement.
     */
    public Statement getStatement() throws SQLException {
        return this.stmt;
    }

    /**
     * Unlike getObject(int), a String returned through a type map is not re-decoded.
     */
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        checkState();
        return rs.getObject(columnIndex, map);
    }

    public Ref getRef(int columnIndex) throws SQLException {
        checkState();
        return rs.getRef(columnIndex);
    }

    public Blob getBlob(int columnIndex) throws SQLException {
        checkState();
        return rs.getBlob(columnIndex);
    }

    public Clob getClob(int columnIndex) throws SQLException {
        checkState();
        return rs.getClob(columnIndex);
    }

    public Array getArray(int columnIndex) throws SQLException {
        checkState();
        return rs.getArray(columnIndex);
    }

    /**
     * Column-name form of the type-map getter; strings again come back without the charset step.
     */
    public Object getObject(String columnName, Map<String, Class<?>> map) throws SQLException {
        checkState();
        return rs.getObject(columnName, map);
    }

    public Ref getRef(String columnName) throws SQLException {
        checkState();
        return rs.getRef(columnName);
    }

    public Blob getBlob(String columnName) throws SQLException {
        checkState();
        return rs.getBlob(columnName);
    }

    public Clob getClob(String columnName) throws SQLException {
        checkState();
        return rs.getClob(columnName);
    }

    public Array getArray(String columnName) throws SQLException {
        checkState();
        return rs.getArray(columnName);
    }

    /**
     * Calendar-based date and time getters forward the calendar as given; no charset or time-zone
     * handling is added here.
     */
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        checkState();
        return rs.getDate(columnIndex, cal);
    }

    public Date getDate(String columnName, Calendar cal) throws SQLException {
        checkState();
        return rs.getDate(columnName, cal);
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        checkState();
        return rs.getTime(columnIndex, cal);
    }

    public Time getTime(String columnName, Calendar cal) throws SQLException {
        checkState();
        return rs.getTime(columnName, cal);
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        checkState();
        return rs.getTimestamp(columnIndex, cal);
    }

    public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
        checkState();
        return rs.getTimestamp(columnName, cal);
    }

    public URL getURL(int columnIndex) throws SQLException {
        checkState();
        return rs.getURL(columnIndex);
    }

    public URL getURL(String columnName) throws SQLException {
        checkState();
        return rs.getURL(columnName);
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        checkState();
        rs.updateRef(columnIndex,x);
    }

    public void updateRef(String columnName, Ref x) throws SQLException {
        checkState();
        rs.updateRef(columnName,x);
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        checkState();
        rs.updateBlob(columnIndex,x);
    }

    public void updateBlob(String columnName, Blob x) throws SQLException {
        checkState();
        rs.updateBlob(columnName,x);
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        checkState();
        rs.updateClob(columnIndex, x);
    }

    public void updateClob(String columnName, Clob x) throws SQLException {
        checkState();
        rs.updateClob(columnName,x);
    }

    public void updateArray(int columnIndex, Array x) throws SQLException {
        checkState();
        rs.updateArray(columnIndex,x);
    }

    public void updateArray(String columnName, Array x) throws SQLException {
        checkState();
        rs.updateArray(columnName,x);
    }

    /**
     * Guarded, so holdability cannot be read from a closed handle even though it describes the
     * driver set.
     */
    public int getHoldability() throws SQLException {
        checkState();
        return rs.getHoldability();
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        checkState();
        return rs.getNCharacterStream(columnIndex);
    }

    public Reader getNCharacterStream(String columnName) throws SQLException {
        checkState();
        return rs.getNCharacterStream(columnName);
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        checkState();
        return rs.getNClob(columnIndex);
    }

    public NClob getNClob(String columnName) throws SQLException {
        checkState();
        return rs.getNClob(columnName);
    }

    /**
     * N-string values are not re-decoded, so with a charset configured getNString and getString
     * can return different text for the same column.
     */
    public String getNString(int columnIndex) throws SQLException {
        checkState();
        return rs.getNString(columnIndex);
    }

    public String getNString(String columnName) throws SQLException {
        checkState();
        return rs.getNString(columnName);
    }

    public RowId getRowId(int columnIndex) throws SQLException {
        checkState();
        return rs.getRowId(columnIndex);
    }

    public RowId getRowId(String columnName) throws SQLException {
        checkState();
        return rs.getRowId(columnName);
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        checkState();
        return rs.getSQLXML(columnIndex);
    }

    public SQLXML getSQLXML(String columnName) throws SQLException {
        checkState();
        return rs.getSQLXML(columnName);
    }

    /**
     * Reports true once this handle is closed, or when the driver's set itself is closed.
     */
    public boolean isClosed() throws SQLException {
        // Skips checkState so it can be asked after close; the flag is tested first, so
        // rs.isClosed is not called once the handle itself is closed.
        return closed || rs.isClosed();
    }

    /**
     * The stream, reader and lob updates from here on forward their data unchanged; none of them
     * goes through the charset step that updateString applies.
     */
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        checkState();
        rs.updateAsciiStream(columnIndex, x);
    }

    public void updateAsciiStream(String columnName, InputStream x) throws SQLException {
        checkState();
        rs.updateAsciiStream(columnName, x);
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        checkState();
        rs.updateAsciiStream(columnIndex, x, length);
    }

    public void updateAsciiStream(String columnName, InputStream x, long length) throws SQLException {
        checkState();
        rs.updateAsciiStream(columnName, x, length);
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        checkState();
        rs.updateBinaryStream(columnIndex, x);
    }

    public void updateBinaryStream(String columnName, InputStream x) throws SQLException {
        checkState();
        rs.updateBinaryStream(columnName, x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        checkState();
        rs.updateBinaryStream(columnIndex, x, length);
    }

    public void updateBinaryStream(String columnName, InputStream x, long length) throws SQLException {
        checkState();
        rs.updateBinaryStream(columnName, x, length);
    }

    /**
     * Blob content from a stream goes to the driver byte for byte; a length, when given, is passed
     * on unchanged.
     */
    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        checkState();
        rs.updateBlob(columnIndex, x);
    }

    public void updateBlob(String columnName, InputStream x) throws SQLException {
        checkState();
        rs.updateBlob(columnName, x);
    }

    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
        checkState();
        rs.updateBlob(columnIndex, x, length);
    }

    public void updateBlob(String columnName, InputStream x, long length) throws SQLException {
        checkState();
        rs.updateBlob(columnName, x, length);
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        checkState();
        rs.updateCharacterStream(columnIndex, x);
    }

    public void updateCharacterStream(String columnName, Reader x) throws SQLException {
        checkState();
        rs.updateCharacterStream(columnName, x);
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        checkState();
        rs.updateCharacterStream(columnIndex, x, length);
    }

    public void updateCharacterStream(String columnName, Reader x, long length) throws SQLException {
        checkState();
        rs.updateCharacterStream(columnName, x, length);
    }

    /**
     * Clob and NClob readers are forwarded as is, so their text reaches the driver without the
     * Latin-1 re-encoding used for plain strings.
     */
    public void updateClob(int columnIndex, Reader x) throws SQLException {
        checkState();
        rs.updateClob(columnIndex, x);
    }

    public void updateClob(String columnName, Reader x) throws SQLException {
        checkState();
        rs.updateClob(columnName, x);
    }

    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
        checkState();
        rs.updateClob(columnIndex, x, length);
    }

    public void updateClob(String columnName, Reader x, long length) throws SQLException {
        checkState();
        rs.updateClob(columnName, x, length);
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        checkState();
        rs.updateNCharacterStream(columnIndex, x);
    }

    public void updateNCharacterStream(String columnName, Reader x) throws SQLException {
        checkState();
        rs.updateNCharacterStream(columnName, x);
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        checkState();
        rs.updateNCharacterStream(columnIndex, x, length);
    }

    public void updateNCharacterStream(String columnName, Reader x, long length) throws SQLException {
        checkState();
        rs.updateNCharacterStream(columnName, x, length);
    }

    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        checkState();
        rs.updateNClob(columnIndex, x);
    }

    public void updateNClob(String columnName, NClob x) throws SQLException {
        checkState();
        rs.updateNClob(columnName, x);
    }

    public void updateNClob(int columnIndex, Reader x) throws SQLException {
        checkState();
        rs.updateNClob(columnIndex, x);
    }

    public void updateNClob(String columnName, Reader x) throws SQLException {
        checkState();
        rs.updateNClob(columnName, x);
    }

    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
        checkState();
        rs.updateNClob(columnIndex, x, length);
    }

    public void updateNClob(String columnName, Reader x, long length) throws SQLException {
        checkState();
        rs.updateNClob(columnName, x, length);
    }

    /**
     * Not re-encoded, unlike updateString, so the same text can reach the driver differently
     * through these two methods when a charset is configured.
     */
    public void updateNString(int columnIndex, String x) throws SQLException {
        checkState();
        rs.updateNString(columnIndex, x);
    }

    public void updateNString(String columnName, String x) throws SQLException {
        checkState();
        rs.updateNString(columnName, x);
    }

    /**
     * RowId and SQLXML values are driver objects and are forwarded untouched.
     */
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        checkState();
        rs.updateRowId(columnIndex, x);
    }

    public void updateRowId(String columnName, RowId x) throws SQLException {
        checkState();
        rs.updateRowId(columnName, x);
    }

    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
        checkState();
        rs.updateSQLXML(columnIndex, x);
    }

    public void updateSQLXML(String columnName, SQLXML x) throws SQLException {
        checkState();
        rs.updateSQLXML(columnName, x);
    }

    /**
     * Checks the handle first, so asking about ResultSet or any other type this class implements
     * answers true from the handle itself; other types are asked of the driver set. Neither this
     * method nor unwrap checks the closed flag.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return true;
        } else {
            return rs.isWrapperFor(iface);
        }
    }

    /**
     * unwrap(ResultSet.class) returns this handle, not the driver set; getActualResultSet is the
     * way to reach the driver set. Any other type comes from rs.unwrap, which raises SQLException
     * when the driver cannot supply it.
     */
    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        } else {
            return rs.unwrap(iface);
        }
    }

    // JDBC 4.1

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // The driver converts the value to type with no charset step, even when type is
        // String.class, so this can differ from getString on the same column.
        checkState();
        return rs.getObject(columnIndex, type);
    }

    /**
     * Column-label form of the typed getter; as with the index form, strings are returned without
     * re-decoding.
     */
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        checkState();
        return rs.getObject(columnLabel, type);
    }
}
