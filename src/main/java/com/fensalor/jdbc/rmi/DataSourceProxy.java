/*
 * Client-side DataSource that gets its connections from a RemoteDataSource and wraps each returned
 * RemoteInvoker in a dynamic Connection proxy built by SQLRemoteProxy, so that every JDBC call on
 * that connection travels over RMI. When the proxy is deserialized, readResolve tries to swap it
 * for a local data source. It searches the MBean server for a JDBC resource with the same name and
 * keeps the proxy itself when none is found. Log writer and login timeout settings are accepted
 * but have no effect.
 */
package com.fensalor.jdbc.rmi;

import com.fensalor.corba.rmi.RemoteInvoker;
import com.fensalor.server.Config;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.sql.DataSource;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

/**
 * 使用RMI访问远程数据源的proxy类。
 */
public class DataSourceProxy implements DataSource, Serializable {
    /**
     * Used only to build the MBean search in localResolve.
     */
    private String name;
    /**
     * May be null, in which case getConnection fails right away.
     */
    private RemoteDataSource stub;

    public DataSourceProxy(String name, RemoteDataSource stub) {
        this.name = name;
        this.stub = stub;
    }

    @Override
    public Connection getConnection() throws SQLException {
        if (stub == null) {
            throw new SQLException("Cannot connect to remote data source.");
        }
        try {
            // The server returns an invoker for one of its own connections, and the proxy forwards
            // each Connection call through it.
            RemoteInvoker connection = stub.getConnection();
            return (Connection) SQLRemoteProxy.create(Connection.class, connection);
        }
        catch (SQLException e) {
            // Server-side SQL errors pass through unchanged; only transport failures below become
            // new SQLExceptions, which carry the RemoteException text but not the exception as
            // cause.
            throw e;
        }
        catch (RemoteException e) {
            throw new SQLException(e.toString());
        }
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // The credentials are not forwarded, so this behaves exactly like the no-argument form.
        return getConnection();
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return null;
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return 0;
    }

    /**
     * Serialization calls this after reading the object; in a JVM whose MBean server holds a
     * matching JDBC resource, callers get that resource's data source instead of the proxy.
     */
    private Object readResolve() {
        Object result = localResolve();
        if (result != null) {
            return result;
        }
        return this;
    }

    private Object localResolve() {
        try {
            MBeanServer mbServer = Config.getMBeanServer();
            if (mbServer == null) {
                return null;
            }
            // The trailing ",*" makes this a pattern that allows other key properties. The name is
            // inserted as is, so a name containing ',' or '=' gives a malformed ObjectName, which
            // the catch below turns into null.
            final ObjectName search = new ObjectName("j2ee:j2eeType=JDBCResource,name=" + name + ",*");
            return AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        Set names = mbServer.queryNames(search, null);
                        // Zero matches or more than one match yields null, so an ambiguous name
                        // keeps the remote proxy.
                        if (names.size() == 1) {
                            ObjectName name = (ObjectName) names.iterator().next();
                            return mbServer.getAttribute(name, "DataSourceObject");
                        }
                        return null;
                    }
                });
        }
        catch (Exception e) {
            // Any failure counts as not found, and readResolve then returns this.
            return null;
        }
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new SQLException("Not supported.");
    }

    // JDBC 4.1

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
