/*
 * Serves as the base JCA factory for JDBC connections. It holds per-pool settings (isolation
 * level, statement cache size, test-before-reuse command, prefetch size), hands out JdbcDataSource
 * handles tied to the container's connection manager, and leaves opening physical connections to
 * subclasses. Pooled connections are matched by factory equality plus credentials taken from the
 * request info or the Subject. Two probe methods each open and destroy a throwaway connection to
 * learn what the driver supports. The isolation helpers capture the connection's starting level
 * once, then apply or restore the configured level on each connection.
 */
package com.fensalor.jdbc.adapter;

import com.fensalor.jdbc.JDBCResource;
import com.fensalor.logging.Logger;

import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ValidatingManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

public abstract class JdbcManagedConnectionFactory implements ManagedConnectionFactory,
                                                              ValidatingManagedConnectionFactory {
    private static final long serialVersionUID = 6671401675424135237L;

    private String charsetFixup;
    private Boolean isSameRMOverrideValue;

    // TX
    private int isolationLevel = -1;
    /**
     * The value -1 means not yet known. It is filled from the first connection passed to
     * setIsolationLevel4Connection unless set explicitly, and volatile makes that write visible to
     * other threads using this factory.
     */
    private volatile int defaultIsolationLevel = -1;

    // Connection
    private int stmtCacheSize;
    private boolean testBeforeReused;
    private String testCommand;

    // Performance
    private int preFetchSize;

    protected JDBCResource resource;
    private boolean isJdbc40Support;
    protected Logger log;

    public JdbcManagedConnectionFactory( Logger log ) {
        this.log = log;
    }

    public String getCharsetFixup() {
        return charsetFixup;
    }

    public void setCharsetFixup( String charsetFixup ) {
        this.charsetFixup = charsetFixup;
    }

    public Boolean getIsSameRMOverrideValue() {
        return isSameRMOverrideValue;
    }

    public void setIsSameRMOverrideValue( Boolean isSameRMOverrideValue ) {
        this.isSameRMOverrideValue = isSameRMOverrideValue;
    }

    public int getIsolationLevel() {
        return isolationLevel;
    }

    public void setIsolationLevel( int isolationLevel ) {
        this.isolationLevel = isolationLevel;
    }

    public int getDefaultIsolationLevel() {
        return defaultIsolationLevel;
    }

    public void setDefaultIsolationLevel( int defaultIsolationLevel ) {
        this.defaultIsolationLevel = defaultIsolationLevel;
    }

    public int getStmtCacheSize() {
        return stmtCacheSize;
    }

    public void setStmtCacheSize( int stmtCacheSize ) {
        this.stmtCacheSize = stmtCacheSize;
    }

    public boolean getTestBeforeReused() {
        return testBeforeReused;
    }

    public void setTestBeforeReused( boolean testBeforeReused ) {
        this.testBeforeReused = testBeforeReused;
    }

    public String getTestCommand() {
        return testCommand;
    }

    public void setTestCommand( String testCommand ) {
        this.testCommand = testCommand;
    }

    public int getPreFetchSize() {
        return preFetchSize;
    }

    public void setPreFetchSize( int preFetchSize ) {
        this.preFetchSize = preFetchSize;
    }

    @Override
    public Object createConnectionFactory( ConnectionManager connectionManager )
                                                                throws ResourceException {
        // The returned data source is what applications use; it routes connection requests through
        // the given manager back to this factory.
        return new JdbcDataSource(this, connectionManager);
    }

    @Override
    public Object createConnectionFactory() throws ResourceException {
        // Non-managed use without a container connection manager is not offered; this call always
        // throws.
        throw new NotSupportedException("NYI");
    }

    @Override
    public abstract ManagedConnection createManagedConnection( Subject subject,
                                    ConnectionRequestInfo cxRequestInfo )
                                                        throws ResourceException;

    @Override
    public ManagedConnection matchManagedConnections( Set connectionSet, Subject subject,
                                                      ConnectionRequestInfo cxRequestInfo )
                                                                throws ResourceException {
        // Credentials are resolved once and compared against every candidate. A null result is
        // still compared, so SecurityInfo.isEqual decides how absent credentials match.
        SecurityInfo sub = getSecurityInfo( subject, cxRequestInfo );
        // Returns the first connection that matches. Entries of other types or from a factory that
        // is not equal are skipped, and null means no match, so the manager creates a new
        // connection.
        for (Object c: connectionSet) {
            if (c instanceof JdbcManagedConnection) {
                JdbcManagedConnection mc = (JdbcManagedConnection)c;
                if (equals(mc.getManagedConnectionFactory())) {
                    if (SecurityInfo.isEqual(sub, mc.getSecurityInfo()))
                        return mc;
                }
            }
        }
        return null;
    }

    /**
     * Logging goes through the Logger field. The writer passed here is not stored, and
     * getLogWriter always returns null.
     */
    @Override
    public void setLogWriter( PrintWriter out ) throws ResourceException {
    }

    @Override
    public PrintWriter getLogWriter() throws ResourceException {
        return null;
    }

    public JDBCResource getResource() {
        return resource;
    }

    public void setResource( JDBCResource resource ) {
        this.resource = resource;
    }

    /**
     * Request info that is itself a SecurityInfo wins over the Subject. With neither, or with no
     * matching credential in the Subject, the result is null.
     */
    SecurityInfo getSecurityInfo( final Subject subject,
                                  ConnectionRequestInfo cxRequestInfo ) throws ResourceException {

        // Use app-managed security properties if cxRequestInfo specified.
        if (cxRequestInfo instanceof SecurityInfo)
            return (SecurityInfo)cxRequestInfo;

        // Use the first PasswordCredential with matching
        // ManagedConnectionFactory if subject specified.
        if (subject != null) {
            // Reading a Subject's private credentials can require a permission, so the lookup runs
            // privileged. The first PasswordCredential bound to this factory is used, and its
            // char[] password is copied into a String.
            return AccessController.doPrivileged(new PrivilegedAction<SecurityInfo>(){
                @Override
                public SecurityInfo run(){
                    for (PasswordCredential pc: subject.getPrivateCredentials(PasswordCredential.class))
                        if (JdbcManagedConnectionFactory.this.equals(pc.getManagedConnectionFactory()))
                            return new SecurityInfo(pc.getUserName(), new String(pc.getPassword()));
                    return null;
                }
            });
        }

        return null;
    }

    /**
     * Calls isValid with a 1-second timeout. An SQLException still proves the method exists, so
     * support is recorded as true with a warning. Any other Throwable, including a failure to
     * create or cast the connection or an error from a driver without the method, records false.
     */
    public void checkJdbc40Support() throws ResourceException {
        Connection jdbcCon = null;
        JdbcManagedConnection mc = null;
        try {
            mc = (JdbcManagedConnection)createManagedConnection(null, null);
            jdbcCon = mc.getJdbcConnection();
            jdbcCon.isValid(1);
            isJdbc40Support = true;
        } catch (SQLException e1) {
            isJdbc40Support = true;
            log.warning("Error in calling java.sql.Connection.isValid method", e1);
        } catch (Throwable t) {
            isJdbc40Support = false;
        } finally {
            // The probe connection (and a pooled/XA one under it) is closed even when the probe
            // fails. Close errors are ignored so they cannot hide the result.
            if (mc != null)
                try { mc.destroy(); } catch (ResourceException ignore) {}
        }
    }

    /**
     * Any failure, including one while opening the probe connection, is reported as no support
     * rather than thrown.
     */
    public boolean checkStatementDriverPoolingSupport() throws ResourceException, SQLException {
        JdbcManagedConnection mc = null;
        try {
            mc = (JdbcManagedConnection)createManagedConnection(null, null);
            return mc.getJdbcConnection().getMetaData().supportsStatementPooling();
        } catch (Throwable t) {
            return false;
        } finally {
            if (mc != null)
                try { mc.destroy(); } catch (ResourceException ignore){}
        }
    }

    public boolean isJdbc40Support() {
        return isJdbc40Support;
    }

    public boolean isStatementDriverPooling() {
        // Reads the flag from the resource, so setResource must have been called first.
        return resource.getStatementDriverPooling();
    }

    @Override
    public Set getInvalidConnections( Set connectionSet ) throws ResourceException {
        Set s = new HashSet();
        // When testing before reuse is off, an empty set is returned, so the manager treats every
        // connection as valid.
        if (!getTestBeforeReused())
            return s;
        for (Object o: connectionSet) {
            // Every entry must be a JdbcManagedConnection; any other type fails the cast with
            // ClassCastException.
            JdbcManagedConnection mc = (JdbcManagedConnection)o;
            // A connection is marked as reused the first time it is seen here, and validated on
            // every pass, the first one too.
            if (!mc.isReused())
                mc.setReused();
            try {
                if (!mc.getValidation().isValid()) {
                    s.add(mc);
                }
            } catch (SQLException e) {
                // A failed check is reported to the connection's listeners and the connection is
                // returned as invalid. A ResourceException is wrapped in an SQLException so the
                // same error path is used.
                mc.connectionErrorOccurred( e );
                s.add( mc );
            } catch (ResourceException e) {
                mc.connectionErrorOccurred( new SQLException(e) );
                s.add( mc );
            }
        }
        return s;
    }

    /**
     * Example: with the default still -1 and the connection reporting 2 (READ_COMMITTED), the
     * default becomes 2. A configured level of 8 (SERIALIZABLE) is then set on the connection,
     * while a configured 2 or -1 leaves it untouched.
     */
    protected void setIsolationLevel4Connection(Connection con) throws SQLException {
        if (defaultIsolationLevel == -1)
            defaultIsolationLevel = con.getTransactionIsolation();

        if (isolationLevel != -1 && isolationLevel != defaultIsolationLevel)
            con.setTransactionIsolation(isolationLevel);
    }

    /**
     * Restores a connection before reuse. Example: configured 8 and the connection at 2 sets 8.
     * With nothing configured, default 2 and the connection at 4 sets 2. If both levels are -1,
     * nothing changes.
     */
    protected void resetIsolationLevel4Connection(Connection con) throws SQLException {
        int dsIsoLevel = con.getTransactionIsolation();
        if (isolationLevel != -1) {
            if (dsIsoLevel != isolationLevel)
                con.setTransactionIsolation(isolationLevel);
        } else {
            if (defaultIsolationLevel != -1 && dsIsoLevel != defaultIsolationLevel)
                con.setTransactionIsolation(defaultIsolationLevel);
        }
    }
}
