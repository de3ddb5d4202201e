/*
 * Creates physical connections by calling a java.sql.Driver directly with a configured URL and
 * property set, and wraps each connection in a LocalManagedConnection. The URL and properties are
 * set as bean properties before use. Each createManagedConnection call copies the properties, adds
 * the user and password from the request's security info, connects, and applies the isolation
 * level. On SQLException it closes any connection already opened and rethrows the error as a
 * ResourceException.
 */
package com.fensalor.jdbc.adapter;

import com.fensalor.logging.Logger;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;

/**
 * A ManagedConnectionFactory that uses a <code>java.sql.Driver</code>
 * to create physical connections to a database.
 */
public class DriverManagedConnectionFactory extends JdbcManagedConnectionFactory
{
    //{{{ Instance variables
    private Driver driver;
    /**
     * Never null, because the setter turns null into the empty string.
     */
    private String connectionURL = "";
    private Properties connectionProps = new Properties();
    //}}}

    //{{{ Constructor
    public DriverManagedConnectionFactory(Driver driver, Logger l)
    {
        super(l);
        this.driver = driver;
    }
    //}}}

    //{{{ JavaBean properties

    public String getConnectionURL()
    {
        return connectionURL;
    }

    public void setConnectionURL(String connectionURL)
    {
        this.connectionURL = connectionURL == null ? "" : connectionURL;
    }

    public Properties getConnectionProperties()
    {
        // A copy is returned, so callers cannot change the properties the factory connects with.
        return (Properties)connectionProps.clone();
    }

    public void setConnectionProperties(Properties props)
    {
        // Entries are copied into the existing object rather than keeping the caller's reference,
        // and null simply clears all properties.
        connectionProps.clear();
        if(props != null)
            connectionProps.putAll(props);
    }
    //}}}

    //{{{ Implementation of javax.resource.spi.ManagedConnectionFactory

    public ManagedConnection createManagedConnection(Subject subject,
                                                     ConnectionRequestInfo info)
                                                     throws ResourceException
    {
        // Working on a copy keeps one request's user and password out of the stored properties
        // used by later requests.
        Properties p = (Properties)connectionProps.clone();
        SecurityInfo si = getSecurityInfo(subject, info);
        // Without a user name, the configured properties go to the driver unchanged, including any
        // user or password they already hold; with one, both entries are overwritten.
        if (si != null && si.getUserName() != null)
        {
            p.put("user", si.getUserName());
            // Add the password only if the user name is specified;
            // a missing password is passed as an empty string.
            if (si.getPassword() != null)
            {
                p.put("password", si.getPassword());
            }
            else
            {
                p.put("password", "");
            }
        }
        Connection conn = null;
        try
        {
            conn = driver.connect(connectionURL, p);
            // Driver.connect returns null when the driver does not accept the URL. The
            // NullPointerException raised here is not an SQLException, so it escapes the catch
            // below without conversion.
            if (conn == null)
                throw new NullPointerException("null connection");
            setIsolationLevel4Connection(conn);
            return new LocalManagedConnection(this, si, conn);
        }
        catch(SQLException sqlex)
        {
            // The partly set-up connection is closed before rethrowing, and a failure to close is
            // ignored so that the original SQLException is the cause reported.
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
    }

    /**
     * Equality is by identity, so two factories with the same driver, URL and properties still
     * count as different.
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
