/*
 * Hands out JDBC connections by having a connector ConnectionManager allocate a ConnectionHandle
 * from a managed connection factory. The factory and manager come either from a JDBCResource on
 * each call or from the pair given to the constructor. With tracing on, each handle is kept in a
 * map with the caller's stack trace until it is closed, so long-held connections can be listed.
 */
package com.fensalor.jdbc.adapter;

import com.fensalor.jdbc.JDBCResource;
import com.fensalor.jdbc.trace.JDBCActiveConnInfo;
import com.fensalor.util.Utils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Wrapper;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;
import javax.sql.DataSource;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

/**
 * DataSource implementation that delegates to a ConnectionManager and a ManagedConnectionFactory.
 */
public class JdbcDataSource implements DataSource, Serializable {

    private JDBCResource resource;

    private JdbcManagedConnectionFactory mcf;
    private ConnectionManager cm;

    /**
     * Tracing is fixed at construction. activesMap is non-null only when the second constructor
     * enables it, and the other methods guard on that.
     */
    private boolean activeConnTraceEnabled = false;
    private Map<ConnectionHandle, JDBCActiveConnInfo> activesMap = null;

    private boolean jdbc40Support;

    public JdbcDataSource(JDBCResource resource) {
        this.resource = resource;
    }

    public JdbcDataSource(JDBCResource resource, boolean activeConnTraceEnabled) {
        this.resource = resource;
        this.activeConnTraceEnabled = activeConnTraceEnabled;
        if (activeConnTraceEnabled)
            activesMap = Utils.concurrentMap();
    }

    /**
     * With no JDBCResource, this factory and manager serve every request and the RUNNING check is
     * skipped.
     */
    public JdbcDataSource(JdbcManagedConnectionFactory mcf, ConnectionManager cm) {
        this.mcf = mcf;
        this.cm = cm;
    }

    public ManagedConnectionFactory getManagedConnectionFactory() {
        return resource != null ? resource.getManagedConnectionFactory(): mcf;
    }

    public Connection getConnection() throws SQLException {
        return getConnection(null);
    }

    public Connection getConnection(String user, String password) throws SQLException {
        return getConnection(new SecurityInfo(user, password));
    }

    private Connection getConnection(SecurityInfo securityInfo) throws SQLException {
        ManagedConnectionFactory mcf;
        ConnectionManager cm;
        if (resource != null) {
            // Only a RUNNING resource hands out connections; any other state fails before the
            // pool is touched.
            if (resource.getState() != JDBCResource.RUNNING)
                throw new SQLException("JDBC resource is not available");
            mcf = resource.getManagedConnectionFactory();
            cm = resource.getConnectionManager();
        } else {
            mcf = this.mcf;
            cm = this.cm;
        }
        try {
            Object poolConfig = null;
            // A null SecurityInfo, as passed by getConnection(), sends no credentials. The cast
            // relies on this adapter's managed connections returning ConnectionHandle objects.
            ConnectionHandle h = (ConnectionHandle)cm.allocateConnection(mcf, securityInfo);
            h.setConnectionManager(cm);
            if (activeConnTraceEnabled) {
                // connectionClosed and setConnectionStatus, both keyed by handle, are the package
                // hooks that later remove or update this entry.
                h.setJdbcDataSource(this);
                JDBCActiveConnInfo info =
                    new JDBCActiveConnInfo(resource, h, new Throwable().getStackTrace());
                activesMap.put(h, info);
            }
            return h;
        } catch (ResourceException er) {
            // Converts the error to the SQLException the DataSource API declares, keeping the
            // message and setting the original as cause.
            SQLException sqle = new SQLException(er.getMessage());
            sqle.initCause(er);
            throw sqle;
        }
    }

    void connectionClosed(ConnectionHandle h) {
        if (activesMap != null)
            activesMap.remove(h);
    }

    void setConnectionStatus(ConnectionHandle h, int status) {
        if (activesMap != null)
            activesMap.get(h).setStatus(status);
    }

    /**
     * Returns a new list, which is empty when tracing is off. With timeout 5000, an entry stamped
     * 6000 ms ago is included and one stamped 4000 ms ago is not; a timeout of 0 returns every
     * entry.
     */
    public Collection<JDBCActiveConnInfo> getActives(long timeout) {
        Collection<JDBCActiveConnInfo> elapsed = new ArrayList<JDBCActiveConnInfo>();
        if (activesMap != null) {
            Collection<JDBCActiveConnInfo> activeConns = activesMap.values();
            long timestamp = System.currentTimeMillis();
            for (JDBCActiveConnInfo info : activeConns)
                if (timestamp - info.getTimestamp() >= timeout) {
                    elapsed.add(info);
                }
        }
        return elapsed;
    }

    /**
     * Logging and login timeout are not supported: the getters return null and 0, and the setters
     * ignore their argument.
     */
    public PrintWriter getLogWriter() throws SQLException {
        return null;
    }

    public int getLoginTimeout() throws SQLException {
        return 0;
    }

    public void setLogWriter(PrintWriter out) throws SQLException {
    }

    public void setLoginTimeout(int seconds) throws SQLException {
    }

    /**
     * Java serialization writes the resource's data source proxy in place of this object, so a
     * resource must be set.
     */
    private Object writeReplace() {
        return resource.getDataSourceProxy();
    }

    public void setJdbc40Support(boolean jdbc40Support) {
        this.jdbc40Support = jdbc40Support;
    }

    public boolean isJdbc40Support() {
        return jdbc40Support;
    }

    /**
     * Only the mcf field is consulted, so a data source built from a JDBCResource reports true
     * only for interfaces it implements itself.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        boolean b = false;
        if (iface.isInstance(this)) {
            b = true;
        } else if (mcf instanceof DSManagedConnectionFactory) {
            DSManagedConnectionFactory dsmcf = (DSManagedConnectionFactory)mcf;
            DataSource ds = dsmcf.ds;
            if (ds instanceof Wrapper) {
                Wrapper wds = (Wrapper)ds;
                b = wds.isWrapperFor(iface);
            }
        }
        return b;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        T o = null;
        if (iface.isInstance(this)) {
            o = iface.cast(this);
        } else {
            DataSource ds;
            if (mcf instanceof DSManagedConnectionFactory) {
                DSManagedConnectionFactory dsmcf = (DSManagedConnectionFactory)mcf;
                ds = dsmcf.ds;
            } else {
                // Unlike isWrapperFor, which answers false here, unwrap throws for any foreign
                // interface when no DSManagedConnectionFactory is behind it.
                throw new SQLException("Not supported.");
            }
            // A wrapped DataSource that is not a Wrapper yields null.
            if (ds instanceof Wrapper) {
                Wrapper wds = (Wrapper) ds;
                o = wds.unwrap(iface);
            }
        }
        return o;
    }

    // JDBC 4.1

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
