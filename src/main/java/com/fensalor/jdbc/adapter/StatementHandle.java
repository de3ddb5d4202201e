/*
 * Wraps a driver Statement so that each JDBC call first passes checkState, then goes to the
 * driver. checkState refuses a closed handle, and a transaction whose status is
 * STATUS_NO_TRANSACTION. Execute and batch calls are timed and sent to JDBCTracer when tracing is
 * on, along with the exception or the result. Query results are wrapped in ResultSetHandle, and
 * the latest one is tracked so close can release it. On close the handle reports to its managed
 * connection, which decides whether the driver statement is really closed. StatementPool uses
 * reset and invalidate to hand a held handle out again or to discard it.
 */
package com.fensalor.jdbc.adapter;

import com.fensalor.jdbc.trace.JDBCTracer;
import com.fensalor.server.Config;
import com.fensalor.util.Sequence;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

///
/// A wrap for java.sql.Statement to hook the close method, then the statement could
/// be reused.
///
public class StatementHandle extends Sequence.Entry<StatementHandle>
    implements Statement
{
    ///
    /// Statement type CREATE_STATEMENT
    ///
    static final int PLAIN_STATEMENT = 0x0000;

    ///
    /// Statement type PREPARE_STATEMENT
    ///
    static final int PREPARED_STATEMENT = 0x0001;

    ///
    /// Statement type Callable handle.
    ///
    static final int CALLABLE_STATEMENT = 0x0002;

    ///
    /// Cached type  handle.
    ///
    static final int NON_CACHED = 0xffff;

    ///
    /// 用于在statement关闭时向mc报告statement已关闭
    /// 如果为空，则表明statement已经关闭
    ///
    JdbcManagedConnection mc;

    ///
    /// 连接后的statement属于哪个con
    ///
    ConnectionHandle con;

    ///
    /// 被代理的statement
    ///
    Statement stmt;

    ///
    /// statement目前有效的结果集，只能有一个
    ///
    ResultSetHandle currentResultSet;

    ///
    /// 保存创建statement的查询语句
    ///
    String query;

    ///
    /// 数据源名称，用于JDBC语句执行日志追踪使用
    ///
    String dsName;

    ///
    /// 用于指定PreparedStatement或CallableStatement是否使用缓存
    ///
    int flags;

    ///
    /// statement是否已经close
    ///
    boolean closed = false;

    ///
    /// 判断JDBC 4.0的poolable
    ///
    protected boolean poolable = false;

    ///
    /// Statement handle
    ///
    StatementHandle(JdbcManagedConnection mc, ConnectionHandle con,
                    Statement stmt, String query, int flags) {
        // Checked only when assertions are enabled; with them off, a null mc fails on the dsName
        // line below instead.
        assert mc != null && con != null && stmt != null;

        this.mc = mc;
        this.con = con;
        this.stmt = stmt;
        this.query = query;
        this.flags = flags;
        // Read once here so each trace call can label its entry with the data source without going
        // through mc, which invalidate later sets to null.
        this.dsName = mc.mcf.getResource().getName();
    }

    void reset() {
        // Reopens the handle before its settings are restored; StatementPool.get calls this on a
        // handle it hands out again.
        this.closed = false;

        // Puts driver defaults back so limits set by a previous user, such as setMaxRows(100), do
        // not carry over to the next one. A failure skips the remaining resets but is swallowed,
        // so the handle is still reused.
        try {
            this.stmt.setMaxFieldSize(0); // 设置驱动为其默认的field limit
            this.stmt.setMaxRows(0); // 设置驱动为其默认的row limit
            this.stmt.setEscapeProcessing(true); // 恢复默认的escape processing
            this.stmt.setFetchDirection(ResultSet.FETCH_FORWARD); // 恢复默认的fetch direction
            this.stmt.setFetchSize(0); // 恢复默认的fetch size
        } catch (SQLException e) { // 避免抛出异常
            // do nothing
        }
    }

    /**
     * Gives the driver statement itself; unlike unwrap, it never returns this handle.
     */
    public final Statement getActualStatement() {
        return this.stmt;
    }

    /**
     * Goes straight to the managed connection without checkState.
     */
    public String getCharsetFixup() {
        return this.mc.getCharsetFixup();
    }

    ///
    /// @see java.sql.Statement#executeQuery(String)
    ///
    public ResultSet executeQuery(String sql)
        throws SQLException
    {
        long t = 0;
        // The clock is read only when tracing is on; otherwise t stays 0 and is never passed on.
        if (JDBCTracer.tracing) {
            t = System.currentTimeMillis();
        }

        SQLException e = null;

        try {
            // Inside the try so that a closed-handle or transaction-state failure is also recorded
            // by the trace in the finally block.
            checkState();
            ResultSet rs = stmt.executeQuery(sql);
            ResultSetHandle rsh = new ResultSetHandle(mc, this, rs);
            // Replaces any earlier tracked result set without closing it; close releases only this
            // latest one.
            currentResultSet = rsh;
            return rsh;
        } catch (SQLException ex) {
            e = ex;
            throw ex;
        } finally {
            // Runs on success and on failure alike; e is null on success and holds the thrown
            // exception otherwise.
            if (JDBCTracer.tracing) {
                JDBCTracer.trace("Statement.Execute",
                                 "Statement.executeQuery(String sql)",
                                 dsName, System.identityHashCode(con), t, e,
                                 sql, null);
            }
        }
    }

    ///
    /// ResultSetHandle通知statement结果集已经关闭
    ///
    boolean resultSetClosed(ResultSetHandle rsh)
        throws SQLException
    {
        // Compared by identity, so a notice from an older ResultSetHandle that was already
        // replaced leaves the current one tracked. Returns false in every case.
        if (currentResultSet == rsh) {
            currentResultSet = null;
        }
        return false;
    }

    /**
     * @param sql an SQL Data Manipulation Language (DML) statement, such as INSERT, UPDATE or DELETE;    or an SQL statement that returns nothing,such as a DDL statement.
     * @return either (1) the row count for SQL Data Manipulation Language (DML) statements     or (2) 0 for SQL statements that return nothing
     */
    public int executeUpdate(String sql)
        throws SQLException
    {
        int rs = 0;
        // Unlike the other traced calls, this reads the clock even when tracing is off.
        long t = System.currentTimeMillis();
        SQLException e = null;

        try {
            checkState();
            rs = stmt.executeUpdate(sql);
        } catch (SQLException ex) {
            e = ex;
            throw ex;
        } finally {
            // rs stays 0 when the update throws, so a failed call is traced with update count 0
            // and the exception.
            if (JDBCTracer.tracing) {
                JDBCTracer.trace("Statement.Execute",
                                 "Statement.executeUpdate(String sql)",
                                 dsName, System.identityHashCode(con), t, e,
                                 sql, "(Update count: " + rs + ") ");
            }
        }

        return rs;
    }

    ///
    /// 代理的close方法
    ///
    public void close()
        throws SQLException
    {
        // if the statement is already closed do not use stmt.
        if (closed) {
            // A second close does nothing, which matters because stmt may already be null after
            // the first one.
            return;
        }

        if (currentResultSet != null) {
            // The driver result set is closed directly rather than through its handle. The field
            // is cleared here instead of waiting for resultSetClosed.
            ResultSet rs = currentResultSet.getActualResultSet();
            if (rs != null) {
               rs.close();
            }
            currentResultSet = null;
        }

        // statementClosed tells the managed connection this handle is done. When it returns false,
        // the driver statement is closed and dropped. Otherwise it stays attached to this handle
        // so reset can make it usable again.
        if (!mc.statementClosed(this)) {
            stmt.close();
            stmt = null;
        }

        // Set last, so if closing the result set or the statement throws, the handle still counts
        // as open and close can be called again.
        closed = true;
    }

    ///
    /// used for connection error event
    ///
    void invalidate() {
       // Driver errors are ignored because this runs on a connection error, when the driver
       // statement may already be unusable.
       try {
           stmt.close();
       } catch (Exception ignore) {}

       closed = true;
       // Detaches the handle. Calls that begin with checkState now fail with "Statement closed",
       // because closed was set first.
       mc = null;
       stmt = null;
       currentResultSet = null;
    }

    ///
    /// 如果statement已经关闭则抛出异常
    ///
    protected void checkState()
        throws SQLException
    {
        if (closed) {
            throw new SQLException("Statement closed");
        }

        // Runs after the closed check, so a closed handle reports itself closed rather than a
        // transaction problem.
        checkTransactionState();
    }

    ///
    /// 检查当前事务的状态，状态为STATUS_NO_TRANSACTION时抛出异常SQLException
    ///
    private void checkTransactionState()
        throws SQLException
    {
        // Defaults to active, so the check passes when no transaction is bound to the calling
        // thread (tx is null). Only a transaction reporting STATUS_NO_TRANSACTION is refused.
        int txStatus = Status.STATUS_ACTIVE;

        try {
            Transaction tx = Config.getTransactionManager().getTransaction();
            if (tx != null) {
                txStatus = tx.getStatus();
            }
        } catch (SystemException ex) {
            // The SystemException is kept as the cause so its stack trace survives the change to
            // SQLException.
            SQLException e = new SQLException(ex.getMessage());
            e.initCause(ex);
            throw e;
        }

        if (txStatus == Status.STATUS_NO_TRANSACTION) {
            throw new SQLException("The transaction is no longer active, " +
                                   "No further JDBC access is allowed " +
                                   "within this transaction.");
        }
    }

    ///
    /// @see java.sql.Statement#getMaxFieldSize()
    ///
    public int getMaxFieldSize()
        throws SQLException
    {
        // Like every plain pass-through below, the state check runs first. Getters and setters
        // therefore fail after close or inside an ended transaction, not just the execute calls.
        checkState();
        return stmt.getMaxFieldSize();
    }

    ///
    /// @see java.sql.Statement#setMaxFieldSize(int)
    ///
    public void setMaxFieldSize(int max)
        throws SQLException
    {
        checkState();
        stmt.setMaxFieldSize(max);
    }

    ///
    /// @see java.sql.Statement#getMaxRows()
    ///
    public int getMaxRows()
        throws SQLException
    {
        checkState();
        return stmt.getMaxRows();
    }

    ///
    /// @see java.sql.Statement#setMaxRows(int)
    ///
    public void setMaxRows(int max)
        throws SQLException
    {
        checkState();
        stmt.setMaxRows(max);
    }

    ///
    /// @see java.sql.Statement#setEscapeProcessing(boolean)
    ///
    public void setEscapeProcessing(boolean enable)
        throws SQLException
    {
        checkState();
        stmt.setEscapeProcessing(enable);
    }

    ///
    /// @see java.sql.Statement#getQueryTimeout()
    ///
    public int getQueryTimeout()
        throws SQLException
    {
        checkState();
        return stmt.getQueryTimeout();
    }

    ///
    /// @see java.sql.Statement#setQueryTimeout(int)
    ///
    public void setQueryTimeout(int seconds)
        throws SQLException
    {
        checkState();
        stmt.setQueryTimeout(seconds);
    }

    ///
    /// @see java.sql.Statement#cancel()
    ///
    public void cancel()
        throws SQLException
    {
        checkState();
        stmt.cancel();
    }

    ///
    /// @see java.sql.Statement#getWarnings()
    ///
    public SQLWarning getWarnings()
        throws SQLException
    {
        checkState();
        return stmt.getWarnings();
    }

    ///
    /// @see java.sql.Statement#clearWarnings()
    ///
    public void clearWarnings()
        throws SQLException
    {
        checkState();
        stmt.clearWarnings();
    }

    ///
    /// @see java.sql.Statement#setCursorName(String)
    ///
    public void setCursorName(String name)
        throws SQLException
    {
        checkState();
        stmt.setCursorName(name);
    }

    ///
    /// @see java.sql.Statement#execute(String)
    ///
    public boolean execute(String sql)
        throws SQLException
    {
        boolean isResultSet = false;
        long t = 0;

        if (JDBCTracer.tracing) {
            t = System.currentTimeMillis();
        }

        SQLException e = null;

        try {
            checkState();
            // The result is assigned before returning so the trace in finally can report it; if
            // execute throws, isResultSet stays false.
            return isResultSet = stmt.execute(sql);
        } catch (SQLException ex) {
            e = ex;
            throw ex;
        } finally {
            if (JDBCTracer.tracing) {
                JDBCTracer.trace("Statement.Execute",
                                 "Statement.execute(String sql)",
                                 dsName, System.identityHashCode(con), t, e,
                                 sql, "Return ResultSet: " + isResultSet);
            }
        }
    }

    ///
    /// @see java.sql.Statement#getResultSet()
    ///
    public ResultSet getResultSet()
        throws SQLException
    {
        checkState();
        ResultSet rs = stmt.getResultSet();
        // A null from the driver is returned as is and leaves currentResultSet unchanged.
        if (rs == null) {
            return null;
        }

        // Wrapped and tracked the same way as in executeQuery, so close can release it.
        ResultSetHandle rsh = new ResultSetHandle(mc, this, rs);
        currentResultSet = rsh;
        return rsh;
    }

    ///
    /// @see java.sql.Statement#getUpdateCount()
    ///
    public int getUpdateCount()
        throws SQLException
    {
        checkState();
        return stmt.getUpdateCount();
    }

    ///
    /// @see java.sql.Statement#getMoreResults()
    ///
    public boolean getMoreResults()
        throws SQLException
    {
        checkState();
        return stmt.getMoreResults();
    }

    ///
    /// @see java.sql.Statement#setFetchDirection(int)
    ///
    public void setFetchDirection(int direction)
        throws SQLException
    {
        checkState();
        stmt.setFetchDirection(direction);
    }

    ///
    /// @see java.sql.Statement#getFetchDirection()
    ///
    public int getFetchDirection()
        throws SQLException
    {
        checkState();
        return stmt.getFetchDirection();
    }

    ///
    /// @see java.sql.Statement#setFetchSize(int)
    ///
    public void setFetchSize(int rows)
        throws SQLException
    {
       checkState();
       stmt.setFetchSize(rows);
    }

    ///
    /// @see java.sql.Statement#getFetchSize()
    ///
    public int getFetchSize()
        throws SQLException
    {
        checkState();
        return stmt.getFetchSize();
    }

    ///
    /// @see java.sql.Statement#getResultSetConcurrency()
    ///
    public int getResultSetConcurrency()
        throws SQLException
    {
        checkState();
        return stmt.getResultSetConcurrency();
    }

    ///
    /// @see java.sql.Statement#getResultSetType()
    ///
    public int getResultSetType()
        throws SQLException
    {
        checkState();
        return stmt.getResultSetType();
    }

    ///
    /// @see java.sql.Statement#addBatch(String)
    ///
    public void addBatch(String sql)
        throws SQLException
    {
        long t = 0;
        if (JDBCTracer.tracing) {
            t = System.currentTimeMillis();
        }

        SQLException e = null;
        try {
            checkState();
            stmt.addBatch(sql);
        } catch (SQLException ex) {
            e = ex;
            throw ex;
        } finally {
            // Passes one more argument, false, that the execute calls leave out.
            if (JDBCTracer.tracing) {
                JDBCTracer.trace("Statement.Execute",
                                 "Statement.addBatch(String sql)",
                                 dsName, System.identityHashCode(con), t, e,
                                 sql, null, false);
            }
        }
    }

    ///
    /// @see java.sql.Statement#clearBatch()
    ///
    public void clearBatch()
        throws SQLException
    {
        long t = 0;
        if (JDBCTracer.tracing) {
            t = System.currentTimeMillis();
        }

        SQLException e = null;
        try {
            checkState();
            stmt.clearBatch();
        } catch (SQLException ex) {
            e = ex;
            throw ex;
        } finally {
            if (JDBCTracer.tracing) {
                JDBCTracer.trace("Statement.Execute",
                                 "Statement.clearBatch()",
                                 dsName, System.identityHashCode(con), t, e,
                                 null, null, false);
            }
        }
    }

    ///
    /// @see java.sql.Statement#executeBatch()
    ///
    public int[] executeBatch()
        throws SQLException
    {
        int[] rs = null;
        long t = 0;
        if (JDBCTracer.tracing) {
            t = System.currentTimeMillis();
        }

        SQLException e = null;

        try {
            checkState();
            // rs stays null when executeBatch throws, and concatArray turns that into an empty
            // list in the trace.
            return rs = stmt.executeBatch();
        } catch (SQLException ex) {
            e = ex;
            throw ex;
        } finally {
            if (JDBCTracer.tracing) {
                JDBCTracer.trace("Statement.Execute",
                                 "Statement.executeBatch()",
                                 dsName, System.identityHashCode(con), t, e,
                                 null, "Update counts: (" + concatArray(rs) + ") ");
            }
        }
    }

    /**
     * Joins values with ", " and no trailing separator: {1, 2, 3} becomes "1, 2, 3". A null or
     * empty array gives an empty string.
     */
    private String concatArray(int[] rs) {
        if (rs == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < rs.length; i++) {
            sb.append(rs[i] + ((i == rs.length-1)? "" : ", "));
        }

        return sb.toString();
    }
    
    /**
     * Joins names the same way, so {"ID", "NAME"} gives "ID, NAME"; a null element appears as the
     * text null.
     */
    private String concatArray(String[] rs) {
        if (rs == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < rs.length; i++) {
            sb.append(rs[i] + ((i == rs.length-1)? "" : ", "));
        }

        return sb.toString();
    }

    public Connection getConnection()
        throws SQLException
    {
        // Returns the ConnectionHandle, not the driver connection, and skips checkState, so it
        // still answers after close.
        return con;
    }

    public boolean getMoreResults(int current)
        throws SQLException
    {
        checkState();
        return stmt.getMoreResults(current);
    }

    public ResultSet getGeneratedKeys()
        throws SQLException
    {
        checkState();
        // The generated-keys result set comes straight from the driver. It is neither wrapped nor
        // tracked, so close does not release it.
        return stmt.getGeneratedKeys();
    }

    public int executeUpdate(String sql, int autoGeneratedKeys)
        throws SQLException
    {
        int rs = 0;
        long t = 0;
        if (JDBCTracer.tracing) {
            t = System.currentTimeMillis();
        }

        SQLException e = null;
        try {
            checkState();
            return rs = stmt.executeUpdate(sql, autoGeneratedKeys);
        } catch (SQLException ex) {
            e = ex;
            throw ex;
        } finally {
            if (JDBCTracer.tracing) {
                JDBCTracer.trace("Statement.Execute",
                                 "Statement.executeUpdate(String sql, int autoGeneratedKeys)",
                                 dsName, System.identityHashCode(con), t, e, sql,
                                 "AutoGeneratedKeys: " + autoGeneratedKeys +
                                 " Update count: " + rs + "");
            }
        }
    }

    public int executeUpdate(String sql, int[] columnIndexes)
        throws SQLException
    {
        int rs = 0;
        long t = 0;
        if (JDBCTracer.tracing) {
            t = System.currentTimeMillis();
        }

        SQLException e = null;
        try {
            checkState();
            return rs = stmt.executeUpdate(sql, columnIndexes);
        } catch (SQLException ex) {
            e = ex;
            throw ex;
        } finally {
            if (JDBCTracer.tracing) {
                JDBCTracer.trace("Statement.Execute",
                                 "Statement.executeUpdate(String sql, int columnIndexes[])",
                                 dsName, System.identityHashCode(con), t, e, sql,
                                 "ColumnIndexes: " + concatArray(columnIndexes) +
                                 " Update count: " + rs + "");
            }
        }
    }

    public int executeUpdate(String sql, String[] columnNames)
        throws SQLException
    {
        int rs = 0;
        long t = 0;
        if (JDBCTracer.tracing) {
            t = System.currentTimeMillis();
        }

        SQLException e = null;
        try {
            checkState();
            return rs = stmt.executeUpdate(sql, columnNames);
        } catch (SQLException ex) {
            e = ex;
            throw ex;
        } finally {
            if (JDBCTracer.tracing) {
                JDBCTracer.trace("Statement.Execute",
                                 "Statement.executeUpdate(String sql, String columnNames[])",
                                 dsName, System.identityHashCode(con), t, e, sql,
                                 "ColumnIndexes: " + concatArray(columnNames) +
                                 " Update count: " + rs + "");
            }
        }
    }

    public boolean execute(String sql, int autoGeneratedKeys)
        throws SQLException
    {
        boolean isResultSet = false;
        long t = 0;
        if (JDBCTracer.tracing) {
            t = System.currentTimeMillis();
        }

        SQLException e = null;
        try {
            checkState();
            return isResultSet = stmt.execute(sql, autoGeneratedKeys);
        } catch (SQLException ex) {
            e = ex;
            throw ex;
        } finally {
            if (JDBCTracer.tracing) {
                JDBCTracer.trace("Statement.Execute",
                                 "Statement.execute(String sql, int autoGeneratedKeys)",
                                 dsName, System.identityHashCode(con), t, e, sql,
                                 "autoGeneratedKeys: " + autoGeneratedKeys +
                                 " Return ResultSet: " + isResultSet);
            }
        }
    }

    public boolean execute(String sql, int[] columnIndexes)
        throws SQLException
    {
        boolean isResultSet = false;
        long t = 0;
        if (JDBCTracer.tracing) {
            t = System.currentTimeMillis();
        }

        SQLException e = null;
        try {
            checkState();
            return isResultSet = stmt.execute(sql, columnIndexes);
        } catch (SQLException ex) {
            e = ex;
            throw ex;
        } finally {
            if (JDBCTracer.tracing) {
                JDBCTracer.trace("Statement.Execute",
                                 "Statement.execute(String sql, int columnIndexes[])",
                                 dsName, System.identityHashCode(con), t, e, sql,
                                 "ColumnIndexes: " + concatArray(columnIndexes) +
                                 " Return ResultSet: " + isResultSet);
            }
        }
    }
    

    public boolean execute(String sql, String[] columnNames)
        throws SQLException
    {
        boolean rs = false;
        long t = 0;
        if (JDBCTracer.tracing) {
            t = System.currentTimeMillis();
        }

        SQLException e = null;
        try {
            checkState();
            return rs = stmt.execute(sql, columnNames);
        } catch (SQLException ex) {
            e = ex;
            throw ex;
        } finally {
            if (JDBCTracer.tracing) {
                JDBCTracer.trace("Statement.Execute",
                                 "Statement.execute(String sql, String columnNames[])",
                                 dsName, System.identityHashCode(con), t, e, sql,
                                 "ColumnNames: " + concatArray(columnNames) +
                                 " Return ResultSet: " + rs);
            }
        }
    }

    public int getResultSetHoldability()
        throws SQLException
    {
        checkState();
        return stmt.getResultSetHoldability();
    }

    ///
    /// 本句柄已关闭或底层statement已关闭时返回true
    ///
    public boolean isClosed()
        throws SQLException
    {
        // The local flag is checked first, so after close or invalidate, when stmt may be null,
        // the driver is not asked.
        if (this.closed) {
            return true;
        }

        return stmt.isClosed();
    }

    ///
    /// 判断poolable属性
    ///
    public boolean isPoolable()
        throws SQLException
    {
        checkState();
        // Returns the value stored on the handle, which can differ from the driver's own when
        // driver pooling is off.
        return this.poolable;
    }

    ///
    /// 设置poolable属性
    ///
    public void setPoolable(boolean poolable)
        throws SQLException
    {
        checkState();
        // Stored on the handle in every case, whether or not it is also passed to the driver.
        this.poolable = poolable;

        // 只有在驱动端statement缓存打开时，poolable属性才会委托给真实Statement
        if (this.mc.mcf.resource.getStatementDriverPooling()) {
            stmt.setPoolable(poolable);
        }
    }

    ///
    /// @see java.sql.Wrapper#isWrapperFor(Class)
    ///
    public boolean isWrapperFor(Class<?> iface)
        throws SQLException
    {
        checkState();
        boolean retVal;

        // This handle is checked first, so asking for Statement gives true and unwrap returns the
        // handle itself. Only interfaces the handle does not implement reach the driver.
        if (iface.isInstance(this)) {
            retVal = true;
        } else {
            retVal = stmt.isWrapperFor(iface);
        }

        return retVal;
    }

    ///
    /// @see java.sql.Wrapper#unwrap(Class)
    ///
    @SuppressWarnings(value = "unchecked")
    public <T> T unwrap(Class<T> iface)
        throws SQLException
    {
        checkState();
        T t;

        if (iface.isInstance(this)) {
            t = iface.cast(this);
        } else {
            t = stmt.unwrap(iface);
        }

        return t;
    }

    // JDBC 4.1

    public void closeOnCompletion()
        throws SQLException
    {
        // Sent straight to the driver. Completion-based closing does not change this handle's
        // closed flag, but isClosed then reports the driver's state.
        checkState();
        stmt.closeOnCompletion();
    }

    public boolean isCloseOnCompletion()
        throws SQLException
    {
        checkState();
        return stmt.isCloseOnCompletion();
    }
}
