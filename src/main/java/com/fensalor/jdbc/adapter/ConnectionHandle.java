/*
 * Wraps a physical JDBC connection taken from a JdbcManagedConnection, so application code works
 * through a handle that the connector layer can move between managed connections. Nearly every
 * Connection method first calls getJdbcConnection, which runs checkState: it rejects a closed
 * handle or a transaction whose status is STATUS_NO_TRANSACTION, and lazily re-associates an
 * INACTIVE handle through the connection manager before delegating. Statement creation looks in
 * the managed connection's pool or cache under a key built by getStmtFlags, and only on a miss
 * creates a new driver statement and wraps it in a handle. Setters that change connection state
 * are refused on a shared managed connection, and local transaction control is refused while a
 * global transaction is in progress. Status moves between ACTIVE and INACTIVE through
 * associateConnection and ends at CLOSED through close or invalidate.
 */
package com.fensalor.jdbc.adapter;

import com.fensalor.connector.cxmgr.LazyAssociatableConnectionManager;
import com.fensalor.jdbc.JDBCService;
import com.fensalor.jdbc.trace.JDBCTracer;
import com.fensalor.server.Config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Properties;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import java.util.concurrent.Executor;

/**
 * Proxy-like wrapper for <code>java.sql.Connection</code>.
 *
 */
public class ConnectionHandle implements Connection
{
    //{{{ Static variables
    /**
     * The handle's status is ACTIVE.
     */
    static final int ACTIVE   = 0;

    /**
     * The handle's status is INACTIVE.
     */
    static final int INACTIVE = 1;

    /**
     * The handle's status is CLOSED.
     */
    static final int CLOSED   = 2;
    //}}}

    //{{{ Instance variables
    /**
     * Stores a reference to the current managed connection that this
     * handle is associated to. The handle looks up all JDBC objects
     * via this reference.
     */
    private JdbcManagedConnection mc;

    /**
     * ManagedConnectionFactory
     */
    private JdbcManagedConnectionFactory mcf;

    /**
     * To pass back to the callback method.
     */
    private SecurityInfo info;

    /**
     * ConnectionManager
     */
    private ConnectionManager cm;

    /**
     * Map Connection with DataSource
     */
    private JdbcDataSource dataSourceObj = null;

    /**
     * The handle's current status.
     */
    private int status = ACTIVE;

    /**
     * The JdbcManagedConnectionFactory dataSourceName.
     */
    private String dsName;

    //}}}

    //{{{ Constructor
    public ConnectionHandle(JdbcManagedConnection mc,
                                  JdbcManagedConnectionFactory mcf,
                                  SecurityInfo info)
    {
        // The handle starts ACTIVE on the given mc; this constructor itself does not call
        // mc.addConnectionHandle.
        this.mc     = mc;
        this.mcf    = mcf;
        this.info   = info;
        // mcf is dereferenced here, so it must not be null. The name is copied now because
        // invalidate clears mcf, yet close still traces dsName after calling invalidate.
        this.dsName = mcf.getResource().getName();
    }
    //}}}

    //{{{ jdbc connection management
    void setConnectionManager(ConnectionManager cm)
    {
        // checkState casts cm to LazyAssociatableConnectionManager whenever the handle is
        // INACTIVE, so lazy re-association works only with a manager of that type.
        this.cm = cm;
    }

    /**
     * Optional; when set, it is told of every status change made in associateConnection and of
     * each close.
     */
    void setJdbcDataSource(JdbcDataSource dataSourceObj)
    {
        this.dataSourceObj = dataSourceObj;
    }

    /**
     * Returns the physical connection after the same checks as every other call; operations made
     * directly on it bypass this handle's sharing checks, global-transaction checks and close
     * handling.
     */
    public final Connection getActualConnection() throws SQLException
    {
        return getJdbcConnection();
    }

    /**
     * Associates this handle with ManagedConnection
     */
    void associateConnection(JdbcManagedConnection mc) throws ResourceException
    {
        // A CLOSED handle can never be re-associated; the JCA IllegalStateException reports this
        // to the connection manager.
        if (status == CLOSED){//already closed
            throw new javax.resource.spi.IllegalStateException("Connection closed");
        }

        //disassociate the current managed connection
        if (this.mc != null){
            // The old managed connection drops this handle first, and the handle is INACTIVE until
            // a new one is attached below.
            this.mc.removeConnectionHandle(this);
            this.mc = null;
            status = INACTIVE;
        }

        //associate with the new managed connection
        if (mc != null){
            // Passing null leaves the handle INACTIVE with mc null; checkState re-associates it on
            // its next use.
            this.mc = mc;
            this.mc.addConnectionHandle(this);
            status = ACTIVE;
        }

        // The reported status follows the argument alone: null reports INACTIVE and anything else
        // ACTIVE, even when the handle had no previous managed connection.
        if (dataSourceObj != null) {
            if (mc == null)
                dataSourceObj.setConnectionStatus(this, INACTIVE);
            else
                dataSourceObj.setConnectionStatus(this, ACTIVE);
        }
    }

    /**
     * Invalidates this handle.
     */
    void invalidate()
    {
        // Clearing mc, mcf, info and cm is harmless to later calls only because checkState tests
        // for CLOSED before touching any of them.
        status = CLOSED;
        mc   = null;
        mcf  = null;
        info = null;
        cm   = null;
    }
    //}}}

    //{{{ Check connection or transaction status
    /**
     * Check the ManagedConnection status.
     */
    private void checkState()
        throws SQLException
    {
        // CLOSED is checked first, so a closed handle fails without consulting the transaction
        // manager or the connection manager.
        if (status == CLOSED){//when connection closed
            throw new SQLException("Connection closed");
        }

        // The transaction is checked before lazy re-association, so a handle whose transaction has
        // ended is not attached to a managed connection.
        checkTransactionState();

        if (status == INACTIVE){
            // The manager must attach a managed connection to this handle, as
            // associateConnection(mc) with a non-null mc does by setting status to ACTIVE; the
            // asserts below check that outcome when assertions are enabled.
            try {
                ((LazyAssociatableConnectionManager)cm).associateConnection(this, mcf, info);
            } catch (ResourceException re){
                throw checkResourceException(re);
            }
        }

        assert status == ACTIVE;
        assert mc != null;
    }

    private void checkTransactionState() throws SQLException
    {
        // This local status shadows the field and holds a javax.transaction.Status code. It
        // defaults to STATUS_ACTIVE, so the check passes when no transaction is bound to the
        // thread.
        int status = Status.STATUS_ACTIVE;
        try {
            Transaction t =
                Config.getTransactionManager().getTransaction();
            if (t != null)
                status = t.getStatus();
        } catch (SystemException se) {
            // A SystemException from the transaction manager becomes an SQLException with the
            // original kept as cause, because every caller declares only SQLException.
            SQLException sqle = new SQLException(se.getMessage());
            sqle.initCause(se);
            throw sqle;
        }
        //the transaction is no longer active
        if (status == Status.STATUS_NO_TRANSACTION) {
            // Only STATUS_NO_TRANSACTION is rejected; every other status, including
            // marked-for-rollback, passes.
            throw new SQLException(
                      "The transaction is no longer active, No further JDBC access is allowed within this transaction.");
        }
    }

    /**
     * Acquires the actual connection from the underlying
     * <code>ManagedConnection</code> if available.
     */
    private Connection getJdbcConnection() throws SQLException
    {
        // After checkState returns, mc is non-null. The dereference below relies on this, and so
        // does every caller that uses mc after this call.
        checkState();
        try {
            return mc.getJdbcConnection();
        } catch (ResourceException re){
            throw checkResourceException(re);
        }
    }

    private SQLException checkResourceException(ResourceException re)
    {
        // The linked exception is preferred, then the cause. An SQLException found there is
        // returned unchanged, so its SQLState and vendor code reach the caller; anything else is
        // wrapped with re's message and with re as cause.
        Throwable t = re.getLinkedException();
        if (t == null) t = re.getCause();
        if (t instanceof SQLException) return (SQLException)t;
        else {
            SQLException e = new SQLException(re.getMessage());
            e.initCause(re);
            return e;
        }
    }
    //}}}

    //{{{ Implementation of java.sql.Connection

    public void close() throws SQLException
    {
        try
        {
            // mc is null for an INACTIVE handle, in which case only invalidate and the finally
            // block run.
            if (mc != null) {
                mc.removeConnectionHandle(this);
                // The handle is detached before the managed connection is told of the close.
                // invalidate() runs last because it clears mc. A handle with no managed connection,
                // such as one lazily disassociated, is marked closed too.
                mc.connectionClosed(this);
            }
            invalidate();
        }
        finally
        {
            // The finally block traces and notifies the data source even when the managed
            // connection calls throw.
            if(JDBCTracer.tracing) {
                JDBCTracer.trace("Connection.close", "Connection.close()",
                    dsName, System.identityHashCode(this),
                    System.currentTimeMillis(), null, null, null);
            }
            if (dataSourceObj != null)
                dataSourceObj.connectionClosed(this);
        }
    }

    public boolean isClosed() throws SQLException
    {
        // Reads the status only, without checkState, so it works on a closed handle and never
        // triggers re-association; an INACTIVE handle reports false.
        return status == CLOSED;
    }

    // Encodes statement kind, result set type, concurrency and holdability
    // into the key used by the statement pool.
    private static final int getStmtFlags(int stmtType, int resultSetType,
                                          int concurrency, int holdability)
    {
        // Each attribute owns one hex digit, so distinct recognised combinations give distinct
        // keys. For example, a prepared statement with TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY
        // and holdability 0 gives 0x1 | 0x20 | 0x100 = 0x121. An unrecognised value, including the
        // 0 passed by the shorter overloads, adds nothing to its digit.
        int flag = 0;

        // Callers pass PLAIN_STATEMENT, PREPARED_STATEMENT or CALLABLE_STATEMENT.
        // PLAIN_STATEMENT leaves the low digit at zero.
        switch(stmtType)
        {
            case StatementHandle.PREPARED_STATEMENT:
                flag |= 0x1;
                break;
            case StatementHandle.CALLABLE_STATEMENT:
                flag |= 0x2;
                break;
            default:
                break;
        }

        switch(resultSetType)
        {
            case ResultSet.TYPE_FORWARD_ONLY:
                flag |= 0x10;
                break;
            case ResultSet.TYPE_SCROLL_INSENSITIVE:
                flag |= 0x20;
                break;
            case ResultSet.TYPE_SCROLL_SENSITIVE:
                flag |= 0x30;
                break;
            default:
                break;
        }

        switch(concurrency)
        {
            case ResultSet.CONCUR_READ_ONLY:
                flag |= 0x100;
                break;
            case ResultSet.CONCUR_UPDATABLE:
                flag |= 0x200;
                break;
            default:
                break;
        }

        // Because 0 adds nothing, createStatement() gets key 0 while
        // createStatement(TYPE_FORWARD_ONLY, CONCUR_READ_ONLY) gets 0x110, so the two are pooled
        // under separate keys.
        switch(holdability)
        {
            case ResultSet.HOLD_CURSORS_OVER_COMMIT:
                flag |= 0x1000;
                break;
            case ResultSet.CLOSE_CURSORS_AT_COMMIT:
                flag |= 0x2000;
                break;
            default:
                break;
        }

        return flag;
    }

    public Statement createStatement() throws SQLException
    {
        // getJdbcConnection runs first so that mc is attached before it is used for the pool
        // lookup.
        Connection mcConnection = getJdbcConnection();

        int flags = getStmtFlags(StatementHandle.PLAIN_STATEMENT, 0, 0, 0);
        // Plain statements carry no SQL, so they are pooled by flags alone; a miss creates a new
        // driver statement and wraps it in a handle with null SQL.
        StatementHandle stmt = mc.getPooledStatement(flags);
        if(stmt == null)
        {
            Statement mcStatement = mcConnection.createStatement();
            stmt = mc.createStatementHandle(this, mcStatement, null, flags);
        }

        return stmt;
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        Connection mcConnection = getJdbcConnection();

        int flags = getStmtFlags(StatementHandle.PREPARED_STATEMENT, 0, 0, 0);
        // Prepared and callable statements are looked up by both SQL text and flags, so the same
        // SQL with different result set options maps to different cached entries.
        StatementHandle stmt = mc.getCachedStatement(sql, flags);
        if(stmt == null)
        {
            PreparedStatement mcStatement = mcConnection.prepareStatement(sql);
            stmt = mc.createStatementHandle(this, mcStatement, sql, flags);
        }

        return (PreparedStatement)stmt;
    }


    public CallableStatement prepareCall(String sql) throws SQLException
    {
        Connection mcConnection = getJdbcConnection();

        int flags = getStmtFlags(StatementHandle.CALLABLE_STATEMENT, 0, 0, 0);
        StatementHandle stmt = mc.getCachedStatement(sql, flags);
        if(stmt == null)
        {
            CallableStatement mcStatement = mcConnection.prepareCall(sql);
            stmt = mc.createStatementHandle(this, mcStatement, sql, flags);
        }

        return (CallableStatement)stmt;
    }

    public String nativeSQL(String sql) throws SQLException
    {
        return getJdbcConnection().nativeSQL(sql);
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        //Inside a global transaction the call is either ignored
        //(if the service is configured so) or rejected.
        SQLException sqle = null;
        try {
            // The connection is fetched before mc is asked about the transaction, because mc may
            // be null until checkState re-associates the handle.
            Connection mcConnection = getJdbcConnection();
            if (mc.isTransactionInProgress()) {
                // When the service is set to ignore the call, the method returns quietly, and the
                // finally block still traces it with no exception.
                if (JDBCService.getInstance().isIgnoreSetAutoCommitInTransaction())
                    return;
                throw new SQLException("Global transaction is in progress");
            }
            mcConnection.setAutoCommit(autoCommit);
        }
        catch(SQLException e)
        {
            // Kept so that the trace in finally can record the failure, including the
            // global-transaction rejection thrown above.
            sqle = e;
            throw sqle;
        }
        finally
        {
            if(JDBCTracer.tracing)
            {
                JDBCTracer.trace(
                    "Connection.SetAutoCommit", "Connection.setAutoCommit()",
                    dsName, System.identityHashCode(this),
                    System.currentTimeMillis(), sqle, null, "" + autoCommit);
            }
        }
    }

    public boolean getAutoCommit() throws SQLException
    {
        Connection mcConnection = getJdbcConnection();
        return mcConnection.getAutoCommit();
    }

    public void commit() throws SQLException
    {
        SQLException sqle = null;
        try
        {
            Connection mcConnection = getJdbcConnection();
            // While a global transaction is in progress, commit is left to that transaction;
            // rollback below follows the same rule.
            if (mc.isTransactionInProgress())
                throw new SQLException("Global transaction is in progress");
            mcConnection.commit();
        }
        catch(SQLException e)
        {
            sqle = e;
            throw sqle;
        }
        finally
        {
            if(JDBCTracer.tracing)
            {
                JDBCTracer.trace(
                    "Connection.Commit", "Connection.commit()",
                    dsName, System.identityHashCode(this),
                    System.currentTimeMillis(), sqle, null, "Transaction Commit.");
            }
        }
    }

    public void rollback() throws SQLException
    {
        SQLException sqle = null;
        try
        {
            Connection mcConnection = getJdbcConnection();
            if (mc.isTransactionInProgress())
                throw new SQLException("Global transaction is in progress");
            mcConnection.rollback();
        }
        catch(SQLException e)
        {
            sqle = e;
            throw sqle;
        }
        finally
        {
            if(JDBCTracer.tracing)
            {
                JDBCTracer.trace(
                    "Connection.Commit", "Connection.rollback()",
                    dsName, System.identityHashCode(this),
                    System.currentTimeMillis(), sqle, null, "Transaction Rollback.");
            }
        }
    }

    public DatabaseMetaData getMetaData() throws SQLException
    {
        Connection mcConnection = getJdbcConnection();
        // The metadata is wrapped together with mc and this handle rather than returned as the
        // driver's object.
        return new DatabaseMetaDataHandle(
            mcConnection.getMetaData(), mc, this);
    }

    public void setReadOnly(boolean readOnly) throws SQLException
    {
        Connection mcConnection = getJdbcConnection();
        // A shared managed connection may serve other handles, so each state-changing setter
        // refuses to alter it; the matching getters have no such check.
        if (mc.isShared())
            throw new SQLException("Resource sharing violation");
        mcConnection.setReadOnly(readOnly);
    }

    public boolean isReadOnly() throws SQLException
    {
        Connection mcConnection = getJdbcConnection();
        return mcConnection.isReadOnly();
    }

    public void setCatalog(String catalog) throws SQLException
    {
        Connection mcConnection = getJdbcConnection();
        if (mc.isShared())
            throw new SQLException("Resource sharing violation");
        mcConnection.setCatalog(catalog);
    }

    public String getCatalog() throws SQLException
    {
        Connection mcConnection = getJdbcConnection();
        return mcConnection.getCatalog();
    }

    public void setTransactionIsolation(int level) throws SQLException
    {
        Connection mcConnection = getJdbcConnection();
        if (mc.isShared())
            throw new SQLException("Resource sharing violation");
        mcConnection.setTransactionIsolation(level);
    }

    public int getTransactionIsolation() throws SQLException
    {
        Connection mcConnection = getJdbcConnection();
        return mcConnection.getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException
    {
        Connection mcConnection = getJdbcConnection();
        return mcConnection.getWarnings();
    }

    public void clearWarnings() throws SQLException
    {
        Connection mcConnection = getJdbcConnection();
        mcConnection.clearWarnings();
    }

    public void setTypeMap(java.util.Map<String,Class<?>> map) throws SQLException {
        Connection mcConnection = getJdbcConnection();
        if (mc.isShared())
            throw new SQLException("Resource sharing violation");
        mcConnection.setTypeMap(map);
    }

    public java.util.Map<String,Class<?>> getTypeMap() throws SQLException {
        Connection mcConnection = getJdbcConnection();
        return mcConnection.getTypeMap();
    }

    public Statement createStatement(int resultSetType, int concurrency) throws SQLException
    {
        Connection mcConnection = getJdbcConnection();

        // Holdability 0 adds nothing to the key, so this overload never shares a pooled statement
        // with one that names a holdability.
        int flags = getStmtFlags(StatementHandle.PLAIN_STATEMENT,
                                 resultSetType, concurrency,
                                 0);
        StatementHandle stmt = mc.getPooledStatement(flags);
        if(stmt == null)
        {
            Statement mcStatement =
                mcConnection.createStatement(resultSetType, concurrency);
            stmt = mc.createStatementHandle(this, mcStatement, null, flags);
        }

        return stmt;
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int concurrency)
                                    throws SQLException
    {
        Connection mcConnection = getJdbcConnection();

        int flags = getStmtFlags(StatementHandle.PREPARED_STATEMENT,
                                 resultSetType, concurrency,
                                 0);
        StatementHandle stmt = mc.getCachedStatement(sql, flags);
        if(stmt == null)
        {
            PreparedStatement mcStatement =
                mcConnection.prepareStatement(sql, resultSetType, concurrency);
            stmt = mc.createStatementHandle(this, mcStatement, sql, flags);
        }

        return (PreparedStatement)stmt;
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int concurrency)
                               throws SQLException
    {
        Connection mcConnection = getJdbcConnection();

        int flags = getStmtFlags(StatementHandle.CALLABLE_STATEMENT,
                                 resultSetType, concurrency,
                                 0);
        StatementHandle stmt = mc.getCachedStatement(sql, flags);
        if(stmt == null)
        {
            CallableStatement mcStatement =
                mcConnection.prepareCall(sql, resultSetType, concurrency);
            stmt = mc.createStatementHandle(this, mcStatement, sql, flags);
        }

        return (CallableStatement)stmt;
    }

    /* JDBC 3.0 APIs
     *
     */
    public void setHoldability(int holdability) throws SQLException
    {
        Connection mcConnection = getJdbcConnection();
        if (mc.isShared())
            throw new SQLException("Resource sharing violation");
        mcConnection.setHoldability(holdability);
    }

    public int getHoldability() throws SQLException
    {
        Connection mcConnection = getJdbcConnection();
        return mcConnection.getHoldability();
    }

    public Savepoint setSavepoint() throws SQLException
    {
        Connection mcConnection = getJdbcConnection();
        // Savepoints belong to local transactions, so all four savepoint methods are refused while
        // a global transaction is in progress.
        if (mc.isTransactionInProgress())
            throw new SQLException("Global transaction is in progress");
        return mcConnection.setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws SQLException
    {
        Connection mcConnection = getJdbcConnection();
        if (mc.isTransactionInProgress())
            throw new SQLException("Global transaction is in progress");
        return mcConnection.setSavepoint(name);
    }

    public void rollback(Savepoint savepoint) throws SQLException
    {
        Connection mcConnection = getJdbcConnection();
        if (mc.isTransactionInProgress())
            throw new SQLException("Global transaction is in progress");
        mcConnection.rollback(savepoint);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        Connection mcConnection = getJdbcConnection();
        if (mc.isTransactionInProgress())
            throw new SQLException("Global transaction is in progress");
        mcConnection.releaseSavepoint(savepoint);
    }

    public Statement createStatement(int resultSetType, int concurrency, int holdability)
                 throws SQLException
    {
        Connection mcConnection = getJdbcConnection();

        int flags = getStmtFlags(StatementHandle.PLAIN_STATEMENT,
                                 resultSetType, concurrency, holdability);
        StatementHandle stmt = mc.getPooledStatement(flags);
        if(stmt == null)
        {
            Statement mcStatement =
                mcConnection.createStatement(resultSetType, concurrency, holdability);
            stmt = mc.createStatementHandle(this, mcStatement, null, flags);
        }

        return stmt;
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int concurrency,
                                              int holdability) throws SQLException
    {
        Connection mcConnection = getJdbcConnection();

        int flags = getStmtFlags(StatementHandle.PREPARED_STATEMENT,
                                 resultSetType, concurrency, holdability);
        StatementHandle stmt = mc.getCachedStatement(sql, flags);
        if(stmt == null)
        {
            PreparedStatement mcStatement =
                mcConnection.prepareStatement(sql, resultSetType, concurrency, holdability);
            stmt = mc.createStatementHandle(this, mcStatement, sql, flags);
        }

        return (PreparedStatement)stmt;
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int concurrency,
                                         int holdability) throws SQLException
    {
        Connection mcConnection = getJdbcConnection();

        int flags = getStmtFlags(StatementHandle.CALLABLE_STATEMENT,
                                 resultSetType, concurrency, holdability);
        StatementHandle stmt = mc.getCachedStatement(sql, flags);
        if(stmt == null)
        {
            CallableStatement mcStatement =
                mcConnection.prepareCall(sql, resultSetType, concurrency, holdability);
            stmt = mc.createStatementHandle(this, mcStatement, sql, flags);
        }

        return (CallableStatement)stmt;
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        // Not looked up in the statement cache; all flag bits are set
        PreparedStatement ps = getJdbcConnection().prepareStatement(sql, autoGeneratedKeys);
        // getStmtFlags yields at most 0x2232, so NON_CACHED never equals a key used by the pooled
        // or cached lookups.
        return (PreparedStatement)mc.createStatementHandle(this, ps, sql,
            StatementHandle.NON_CACHED);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        // Not looked up in the statement cache; all flag bits are set
        PreparedStatement ps = getJdbcConnection().prepareStatement(sql, columnIndexes);
        return (PreparedStatement)mc.createStatementHandle(this, ps, sql,
            StatementHandle.NON_CACHED);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        // Not looked up in the statement cache; all flag bits are set
        PreparedStatement ps = getJdbcConnection().prepareStatement(sql, columnNames);
        return (PreparedStatement)mc.createStatementHandle(this, ps, sql,
            StatementHandle.NON_CACHED);
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        // The LOB, array, struct and SQLXML factories return the driver's objects directly,
        // without wrapping them in a handle.
        return getJdbcConnection().createArrayOf(typeName, elements);
    }

    public Blob createBlob() throws SQLException {
        return getJdbcConnection().createBlob();
    }

    public Clob createClob() throws SQLException {
        return getJdbcConnection().createClob();
    }

    public NClob createNClob() throws SQLException {
        return getJdbcConnection().createNClob();
    }

    public SQLXML createSQLXML() throws SQLException {
        return getJdbcConnection().createSQLXML();
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return getJdbcConnection().createStruct(typeName, attributes);
    }

    public Properties getClientInfo() throws SQLException {
        return getJdbcConnection().getClientInfo();
    }

    public String getClientInfo(String name) throws SQLException {
        return getJdbcConnection().getClientInfo(name);
    }

    public boolean isValid(int timeout) throws SQLException
    {
       // isValid also passes through checkState, so on a closed handle it throws SQLException.
       return getJdbcConnection().isValid(timeout);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        // Connection lets setClientInfo throw only SQLClientInfoException, so any SQLException,
        // including a closed-handle failure from checkState, is converted with a null
        // failed-properties map.
        try {
            getJdbcConnection().setClientInfo(properties);
        }
        catch(SQLException sqle) {
            throw new SQLClientInfoException(sqle.getMessage(), null, sqle);
        }
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        try {
            getJdbcConnection().setClientInfo(name, value);
        }
        catch(SQLException sqle) {
            throw new SQLClientInfoException(sqle.getMessage(), null, sqle);
        }
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        boolean b = false;
        // The connection is obtained even when the handle itself would answer, so a closed handle
        // throws here and an INACTIVE one is re-associated.
        Connection mcConnection = getJdbcConnection();
        if (iface.isInstance(this))
            b = true;
        else
            b = mcConnection.isWrapperFor(iface);
        return b;
    }

    @SuppressWarnings("unchecked")
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        T t = null;
        Connection mcConnection = getJdbcConnection();
        // There are three cases. A type this handle implements, such as Connection, returns the
        // handle. A type the physical connection implements returns a proxy exposing only iface.
        // Otherwise the driver's unwrap result is returned, and it is proxied with Connection
        // added when it is a Connection.
        if (iface.isInstance(this))
            t = iface.cast(this);
        else if (iface.isInstance(mcConnection))
            t = getProxyObject(mcConnection,
                                   (Class<T>[]) new Class<?>[]{iface});
        else {
            t = mcConnection.unwrap(iface);
            // The proxy ties close on the returned object to this handle.
            if (Connection.class.isInstance(t))
                t = getProxyObject(t,
                                       (Class<T>[]) new Class<?>[]{iface, Connection.class});
        }
        return t;
    }

    // Wraps the object in a proxy whose close() closes this handle instead
    @SuppressWarnings("unchecked")
    private <T> T getProxyObject(final Object actualObject,
                                 Class<T>[] interfaces) throws SQLException {
        InvocationHandler ih = null;
        try {
            ih = new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args)
                throws SQLException, IllegalAccessException, InvocationTargetException {
                    // Only a close with no arguments is intercepted, and it closes this handle;
                    // every other method is invoked reflectively on the wrapped object.
                    if (method.getName().equals("close") &&  method.getParameterTypes().length == 0) {
                        close();
                        return null;
                    }
                    else return method.invoke(actualObject, args);
                }
            };
        } catch (Exception e) {
            throw new SQLException(e.fillInStackTrace());
        }
        // The proxy is defined in the wrapped object's class loader, so the requested interfaces
        // must be visible from that loader.
        return (T) java.lang.reflect.Proxy.newProxyInstance(
            actualObject.getClass().getClassLoader(), interfaces, ih);
    }
    //}}}

    // JDBC 4.1

    public void setSchema(String schema) throws SQLException
    {
        Connection mcConnection = getJdbcConnection();
        // The schema is connection state like the catalog, so a shared connection refuses this
        // setter as well.
        if (mc.isShared())
            throw new SQLException("Resource sharing violation");
        mcConnection.setSchema(schema);
    }

    public String getSchema() throws SQLException
    {
        return getJdbcConnection().getSchema();
    }

    public void abort(Executor executor) throws SQLException
    {
        // abort and the network timeout methods go straight to the physical connection, with no
        // checks beyond those in checkState.
        getJdbcConnection().abort(executor);
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
    {
        getJdbcConnection().setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws SQLException
    {
        return getJdbcConnection().getNetworkTimeout();
    }
}
