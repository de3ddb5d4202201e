package com.fensalor.jdbc.adapter;

import com.fensalor.connector.cxmgr.DissociatableManagedConnection;
import com.fensalor.transaction.jta.TransactionManagerImpl;
import com.fensalor.util.Utils;

import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

/**
 * The ManagedConnection abstract base class for JDBC.
 */
public abstract class JdbcManagedConnection
    implements ManagedConnection, DissociatableManagedConnection {

    /** The underlying JDBC connection. */
    protected Connection jdbcCon;

    /** The managed connection factory. */
    protected JdbcManagedConnectionFactory mcf;

    /** The security info. */
    protected SecurityInfo securityInfo;

    private List<ConnectionEventListener> listeners;

    private Set<ConnectionHandle> connectionHandles;

    /** Indicates whether a transaction is in progress or is completed. */
    private boolean transactionInProgress;

    /** Indicates that this managed connection is reused. */
    private boolean reused;

    private boolean destroyed;

    private String charsetFixup;

    private Set<StatementHandle> stmtList;
    private StatementCache stmtCache;
    private StatementPool stmtPool;

    private ConnectionValidation validation;

    /**
     * Construct a JdbcManagedConnection.
     *
     * @param mcf the ManagedConnectionFactory.
     * @param securityInfo the security info.
     * @param jdbcCon the JDBC connection.
     */
    public JdbcManagedConnection(
        JdbcManagedConnectionFactory mcf, SecurityInfo securityInfo, Connection jdbcCon)
    {
        this.mcf = mcf;
        this.securityInfo = securityInfo;
        this.jdbcCon = jdbcCon;
        listeners = Utils.newList();
        connectionHandles = Utils.newSet();
        charsetFixup = mcf.getCharsetFixup();
        stmtList = Utils.newSet();
        int cacheSize = mcf.getStmtCacheSize();
        // Cache and pool exist only when driver pooling is off and the cache size is positive.
        // Otherwise both stay null and statementClosed always returns false.
        if (!mcf.isStatementDriverPooling() && cacheSize > 0) {
            stmtCache = new StatementCache(cacheSize);
            stmtPool = new StatementPool();
        }
    }

    /**
     * Return true if this managed connection has been reused for another client.
     * @return true if this managed connection has been reused for another client.
     */
    boolean isReused() {
        return reused;
    }

    /**
     * Flag this managed connection as reused for another client.
     */
    void setReused() {
        reused = true;
    }

    // ManagedConnection methods.

    /**
     * Create a connection handle for a new client of this managed connection.
     *
     * @param subject caller's security information
     * @param requestInfo additional resource adapter specific connection request information
     * @exception ResourceException if the caller's credential does not match.
     */
    public Object getConnection(Subject subject, ConnectionRequestInfo requestInfo)
        throws ResourceException
    {
        // Re-authentication is not supported: the caller's security info must equal the info this
        // connection was opened with.
        checkValid();
        SecurityInfo securityInfo = mcf.getSecurityInfo(subject, requestInfo);
        if (!SecurityInfo.isEqual(this.securityInfo, securityInfo))
            throw new javax.resource.spi.SecurityException("Re-authentication not supported");
        ConnectionHandle h =
            new ConnectionHandle(this, mcf, this.securityInfo);
        addConnectionHandle(h);
        return h;
    }

    /**
     * Associate a connection handle with this managed connection.
     * @param connection
     * @exception ResourceException
     */
    public void associateConnection(Object connection) throws ResourceException {
        checkValid();
        if (connection instanceof ConnectionHandle) {
            ((ConnectionHandle)connection).associateConnection(this);
        } else {
            throw new ResourceException("Invalid connection handle");
        }
    }

    /**
     * Dissociate a connection handle from this managed connection.
     *
     * @param connection the connection handle.
     * @exception ResourceException
     */
    public void dissociateConnection(Object connection) throws ResourceException {
        // Dissociation is done by associating the handle with null.
        checkValid();
        if (connection instanceof ConnectionHandle) {
            ((ConnectionHandle)connection).associateConnection(null);
        } else {
            throw new ResourceException("Invalid connection handle");
        }
    }

    /**
     * Pool cleanup.
     *
     * From JavaDoc:
     * Application server calls this method to force any cleanup on the ManagedConnection instance.
     *
     * Closes open statements, resets autoCommit and isolation level and invalidates
     * the connection handles.
     */
    public void cleanup() throws ResourceException {
        // Statements are closed first, then autocommit and isolation are reset, and only then are
        // handles invalidated, so no client handle outlives the reset.
        checkValid();
        if (stmtList.size() != 0) {
            // A copy is iterated so changes to stmtList while statements close cannot disturb the
            // loop.
            for (StatementHandle h : new ArrayList<StatementHandle>(stmtList)) {
                try {
                    h.close();
                } catch (SQLException e) {}
            }
            stmtList.clear();
        }
        try {
            if (jdbcCon != null) {
                jdbcCon.setAutoCommit(true);
                mcf.resetIsolationLevel4Connection(jdbcCon);
            }
        } catch (SQLException se) {}
        invalidateConnectionHandles();
    }

    /**
     * Close the underlying JDBC connection and release any related resources.
     *
     * @exception ResourceException
     */
    public void destroy() throws ResourceException {
        // Destroy is idempotent. The flag is set before anything else, so checkValid rejects
        // further use even if closing the JDBC connection throws.
        if (destroyed)
            return;
        destroyed = true;
        if (stmtCache != null)
            stmtCache.close();
        if (stmtPool != null)
            stmtPool.close();
        invalidateConnectionHandles();
        if (jdbcCon != null) {
            try {
                jdbcCon.close();
            } catch (SQLException se) {
                throw new ResourceException(se);
            } finally {
                // The connection reference is dropped even when close fails, so it is never closed
                // twice.
                jdbcCon = null;
            }
        }
    }

    /**
     * Add a connection event listener.
     * @param listener the ConnectionEventListener
     */
    public void addConnectionEventListener(ConnectionEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove a connection event listener.
     * @param listener the ConnectionEventListener
     */
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Get an XAResource instance.
     * @exception ResourceException
     * @return an XAResource instance.
     */
    public XAResource getXAResource() throws ResourceException {
        throw new javax.resource.NotSupportedException("XA transaction not supported");
    }

    /**
     * Get a LocalTransaction instance.
     * @exception ResourceException
     * @return a LocalTransaction instance.
     */
    public LocalTransaction getLocalTransaction() throws ResourceException {
        throw new javax.resource.NotSupportedException("Local transaction not supported");
    }

    /**
     * Get a ManagedConnectionMetaData instance.
     * @exception ResourceException
     * @return a ManagedConnectionMetaData instance.
     */
    public ManagedConnectionMetaData getMetaData() throws ResourceException {
        return null;
    }

    /**
     * Set the log writer.
     * @param printWriter the PrintWriter
     * @exception ResourceException
     */
    public void setLogWriter(PrintWriter printWriter) throws ResourceException {}

    /**
     * Get the log writer.
     * @exception ResourceException
     * @return the log writer.
     */
    public PrintWriter getLogWriter() throws ResourceException {
        return null;
    }

    // Implementation classes methods.

    /**
     * Get the underlying JDBC connection.
     *
     * @return the underlying JDBC connection.
     * @exception ResourceException if the managed connection has been destroyed.
     */
    Connection getJdbcConnection() throws ResourceException {
        checkValid();
        return this.jdbcCon;
    }

    /**
     * Get the JdbcManagedConnectionFactory.
     * @return the JdbcManagedConnectionFactory.
     */
    JdbcManagedConnectionFactory getManagedConnectionFactory() {
        return mcf;
    }

    /**
     * Get the security info.
     * @return the security info.
     */
    SecurityInfo getSecurityInfo() {
        return securityInfo;
    }

    /**
     * Add a connection handle.
     * @param ch the connection handle.
     */
    void addConnectionHandle(ConnectionHandle ch) {
        connectionHandles.add(ch);
    }

    /**
     * Remove a connection handle.
     * @param ch the connection handle.
     */
    void removeConnectionHandle(ConnectionHandle ch) {
        connectionHandles.remove(ch);
    }

    /**
     * After invalidation the set is emptied, so isShared reports false until new handles are
     * added.
     */
    private void invalidateConnectionHandles() {
        for (ConnectionHandle ch : connectionHandles)
            ch.invalidate();
        connectionHandles.clear();
    }

    /**
     * Notify the closing of a connection handle.
     * @param ch the connection handle.
     */
    void connectionClosed(ConnectionHandle ch) {
        ConnectionEvent event = new ConnectionEvent(this, ConnectionEvent.CONNECTION_CLOSED);
        event.setConnectionHandle(ch);
        // A copy is iterated so a listener may add or remove listeners while handling the event.
        for (ConnectionEventListener l : new ArrayList<ConnectionEventListener>(listeners))
            l.connectionClosed(event);
    }

    /**
     * Report error to application server.
     */
    void connectionErrorOccurred(SQLException se) {
        ConnectionEvent event = new ConnectionEvent(
            this, ConnectionEvent.CONNECTION_ERROR_OCCURRED, se);
        for (ConnectionEventListener l : new ArrayList<ConnectionEventListener>(listeners))
            l.connectionErrorOccurred(event);
    }

    /**
     * Indicate that a transaction is in progress.
     */
    void transactionStarted() {
        transactionInProgress = true;
    }

    /**
     * Indicate that the transaction has been completed.
     */
    void transactionCompleted() {
        transactionInProgress = false;
    }

    /**
     * Return true if a transaction is in progress.
     * @return true if a transaction is in progress.
     */
    boolean isTransactionInProgress() {
        return transactionInProgress;
    }

    /**
     * Return true if the managed connection is shared by multiple connection handles.
     * @return true if the managed connection is shared by multiple connection handles.
     */
    boolean isShared() {
        // Shared means more than one open handle; a single handle is not shared.
        return connectionHandles.size() > 1;
    }

    /**
     * A destroyed connection is reported with an unchecked IllegalStateException, not a
     * ResourceException.
     */
    void checkValid() throws ResourceException {
        if (destroyed)
            throw new IllegalStateException("Managed connection destroyed");
    }

    // For prepared statement cache.

    public String getCharsetFixup() {
        return charsetFixup;
    }

    public StatementCache getStatementCache() {
        return stmtCache;
    }

    StatementHandle getCachedStatement(String sql, int options) {
        if (stmtCache != null) {
            StatementHandle sh = stmtCache.get(sql, options);
            if (sh != null) {
                // A statement reused from the cache is registered as open again so cleanup will
                // close it. Its query timeout is refreshed for the current transaction.
                stmtList.add(sh);
                prepareQueryTimeout(sh);
                return sh;
            }
        }
        return null;
    }

    StatementHandle getPooledStatement(int flags) {
        if (stmtPool != null) {
            StatementHandle h = stmtPool.get(flags);
            if (h != null) {
                stmtList.add(h);
                prepareQueryTimeout(h);
                return h;
            }
        }
        return null;
    }

    StatementHandle createStatementHandle(ConnectionHandle ch, Statement stmt, String sql, int flags) {
        StatementHandle sh;
        // CallableStatement must be tested first because it extends PreparedStatement.
        if (stmt instanceof CallableStatement) {
            sh = new CallableStatementHandle(this, ch, (CallableStatement) stmt, sql, flags);
        } else if (stmt instanceof PreparedStatement) {
            sh = new PreparedStatementHandle(this, ch, (PreparedStatement) stmt, sql, flags);
        } else {
            sh = new StatementHandle(this, ch, stmt, sql, flags);
        }
        // Fetch size is set only when the configured prefetch size is positive. Errors here are
        // ignored so the handle is still registered.
        try {
            prepareQueryTimeout(sh);
            if (mcf.getPreFetchSize() > 0)
                sh.setFetchSize(mcf.getPreFetchSize());
        } catch (SQLException se) {}
        stmtList.add(sh);
        return sh;
    }

    protected void prepareQueryTimeout(StatementHandle sh) {
        // JDBC treats a query timeout of 0 as no limit. A remaining transaction time of zero or
        // less is therefore raised to 1 second to keep a bound.
        int timeout = TransactionManagerImpl.getTimeoutRemains();
        if (timeout <= 0)
            timeout = 1;
        try {
            sh.setQueryTimeout(timeout);
        } catch (SQLException se) {}
    }

    /**
     * Removes the statement handle from the open statements and returns it
     * to the statement cache or pool if possible.
     *
     * @param sh statement handle that was closed
     * @return true if the statement handle is added to the cache or pool
     */
    boolean statementClosed(StatementHandle sh) throws SQLException {
        // The handle always leaves the open set, even when it is not kept for reuse.
        stmtList.remove(sh);
        if (sh instanceof PreparedStatementHandle) {
            // Handles whose flags equal NON_CACHED are never cached or pooled; true means the
            // handle was kept for reuse.
            if (stmtCache != null && sh.flags != StatementHandle.NON_CACHED) {
                stmtCache.add(sh);
                return true;
            }
        } else {
            if (stmtPool != null && sh.flags != StatementHandle.NON_CACHED) {
                stmtPool.add(sh);
                return true;
            }
        }
        return false;
    }

    /**
     * The validation strategy is chosen once, from the factory's JDBC 4.0 flag at the first call;
     * later changes to that flag are not seen.
     */
    ConnectionValidation getValidation() throws ResourceException {
        if (validation != null) {
            return validation;
        } else {
            if (mcf.isJdbc40Support())
                validation = new Jdbc40ConnectionValidation(this, mcf);
            else
                validation = new Jdbc30ConnectionValidation(this, mcf);
            return validation;
        }
    }
}
