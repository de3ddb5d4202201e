/*
 * Builds managed connections from an XADataSource. createManagedConnection gets credentials
 * through the inherited getSecurityInfo, opens an XAConnection with or without a user name and
 * password, and wraps it in an XAManagedConnection tied to this factory. Equality is identity.
 */
package com.fensalor.jdbc.adapter;

import com.fensalor.logging.Logger;

import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * A ManagedConnectionFactory that uses a <code>javax.sql.XADataSource</code>
 * to acquire physical connections that take part in XA transactions.
 */
public class XADSManagedConnectionFactory extends JdbcManagedConnectionFactory
{
    /** The XADataSource used */
    protected XADataSource xads;

    public XADSManagedConnectionFactory(XADataSource xads, Logger l)
    {
        super(l);
        this.xads = xads;
    }

    //{{{ Implementation of javax.resource.spi.ManagedConnectionFactory

    public ManagedConnection createManagedConnection(Subject subject,
                                                     ConnectionRequestInfo info)
                                                     throws ResourceException
    {
        SecurityInfo secinfo = getSecurityInfo(subject, info);
        try
        {
            XAConnection xacon;
            // With no security info, the data source's default user opens the connection.
            if (secinfo == null)
                xacon = xads.getXAConnection();
            else
                xacon = xads.getXAConnection(secinfo.getUserName(), secinfo.getPassword());
            // The wrapping is inside the try, so any SQLException from this step is also turned
            // into a ResourceException.
            return new XAManagedConnection(this, secinfo, xacon);
        }
        catch(SQLException sqlex)
        {
            throw new ResourceException(sqlex);
        }
    }

    public boolean equals(Object o)
    {
        // Two factories match only if they are the same object, whatever data source they hold.
        return (o == this);
    }

    public int hashCode()
    {
        // Consistent with identity equals, because equal factories are always the same object.
        return super.hashCode();
    }
    //}}}
}
