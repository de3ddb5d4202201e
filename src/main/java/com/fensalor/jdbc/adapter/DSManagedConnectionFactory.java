/*
 * Obtains physical connections from a DataSource and wraps each in a LocalManagedConnection for
 * the connector layer. createManagedConnection resolves credentials through the inherited
 * getSecurityInfo and applies the configured isolation level. On failure it closes any connection
 * already opened and rethrows the SQLException as a ResourceException.
 */
package com.fensalor.jdbc.adapter;

import com.fensalor.logging.Logger;

import java.sql.Connection;
import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;
import javax.sql.DataSource;

/**
 * A ManagedConnectionFactory that uses a <code>javax.sql.DataSource</code>
 * to acquire physical connections to a database.
 */
public class DSManagedConnectionFactory extends JdbcManagedConnectionFactory
{
    /** The DataSource used */
    protected DataSource ds;

    public DSManagedConnectionFactory(DataSource ds, Logger l)
    {
        super(l);
        this.ds = ds;
    }

    //{{{ Implementation of javax.resource.spi.ManagedConnectionFactory

    public ManagedConnection createManagedConnection(Subject subject,
                                                     ConnectionRequestInfo info)
                                                     throws ResourceException
    {
        SecurityInfo secinfo = getSecurityInfo(subject, info);
        Connection conn = null;
        try
        {
            // Without security info, the DataSource's own default credentials are used.
            if (secinfo == null)
                conn = ds.getConnection();
            else
                conn = ds.getConnection(secinfo.getUserName(), secinfo.getPassword());
            setIsolationLevel4Connection(conn);
        }
        catch(SQLException sqlex)
        {
            // Only setIsolationLevel4Connection can fail once a connection exists. The connection
            // is closed so that a failed creation does not hold it open, and a failure to close is
            // ignored so that the original error is the one reported.
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch(SQLException ignored)
                {
                }
            }
            throw new ResourceException(sqlex);
        }
        return new LocalManagedConnection(this, secinfo, conn);
    }

    /**
     * Equality is by identity, so two factories over the same DataSource are distinct. hashCode
     * defers to the superclass, which stays consistent because equal factories are the same
     * object.
     */
    public boolean equals(Object o)
    {
        return (o == this);
    }

    public int hashCode()
    {
        return super.hashCode();
    }
    //}}}
}
