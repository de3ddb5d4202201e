/*
 * Builds managed connections from a ConnectionPoolDataSource. createManagedConnection takes the
 * credentials that the inherited getSecurityInfo finds in the subject or request info, asks the
 * data source for a pooled physical connection with or without them, and wraps it in a
 * CPManagedConnection that points back to this factory. A factory equals only itself.
 */
package com.fensalor.jdbc.adapter;

import com.fensalor.logging.Logger;

import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * A ManagedConnectionFactory that uses a <code>javax.sql.ConnectionPoolDataSource</code>
 * to acquire pooled physical connections to a database.
 */
public class CPDSManagedConnectionFactory extends JdbcManagedConnectionFactory
{
    /** The ConnectionPoolDataSource used */
    protected ConnectionPoolDataSource cpds;

    public CPDSManagedConnectionFactory(ConnectionPoolDataSource cpds, Logger l)
    {
        super(l);
        this.cpds = cpds;
    }

    //{{{ Implementation of javax.resource.spi.ManagedConnectionFactory

    public ManagedConnection createManagedConnection(Subject subject,
                                                     ConnectionRequestInfo info)
                                                     throws ResourceException
    {
        SecurityInfo secinfo = getSecurityInfo(subject, info);
        PooledConnection pcon = null;
        try
        {
            // Null security info means no credentials were found, so the data source's default
            // user is used.
            if (secinfo == null)
                pcon = cpds.getPooledConnection();
            else
                pcon = cpds.getPooledConnection(secinfo.getUserName(), secinfo.getPassword());
        }
        catch(SQLException sqlex)
        {
            // Any SQLException from the data source reaches the connector caller as a
            // ResourceException, with the SQLException as its cause.
            throw new ResourceException(sqlex);
        }
        return new CPManagedConnection(this, secinfo, pcon);
    }

    public boolean equals(Object o)
    {
        // Identity equality keeps two factories apart even when they wrap the same data source.
        return (o == this);
    }

    public int hashCode()
    {
        // Any hash agrees with identity equality, since an object is equal only to itself.
        return super.hashCode();
    }
    //}}}
}
