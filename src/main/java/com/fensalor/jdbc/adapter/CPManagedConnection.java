/*
 * Managed connection backed by a JDBC PooledConnection: the logical Connection is taken from it
 * lazily on first use and closed on cleanup, while the pooled connection itself is closed only on
 * destroy.
 */
package com.fensalor.jdbc.adapter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.sql.PooledConnection;

public class CPManagedConnection extends LocalManagedConnection
{
	protected PooledConnection pcon;

	public CPManagedConnection(JdbcManagedConnectionFactory mcf,
			SecurityInfo info, PooledConnection pcon)
	{
		// Passes no JDBC connection to the parent, since the logical one is obtained on demand
		// from the pooled connection.
		super(mcf, info, null);
		this.pcon = pcon;
	}

	public void cleanup() throws ResourceException
	{
		super.cleanup();
		if (jdbcCon != null)
		{
			try
			{
				jdbcCon.close();
			} catch (SQLException e)
			{
				throw new ResourceException(e);
			} finally
			{
				// Cleared in finally so even a failed close leaves no stale handle, and the next
				// getJdbcConnection takes a fresh one.
				jdbcCon = null;
			}
		}
	}

	public void destroy() throws ResourceException
	{
		super.destroy();
		if (pcon != null)
		{
			try
			{
				pcon.close();
			} catch (SQLException e)
			{
				throw new ResourceException(e);
			} finally
			{
				pcon = null;
			}
		}
	}

	Connection getJdbcConnection() throws ResourceException
	{
		checkValid();
		if (jdbcCon == null)
		{
			try
			{
				jdbcCon = pcon.getConnection();

				/* apply the configured isolation level */
				mcf.setIsolationLevel4Connection(jdbcCon);

				// Derby connections are detected by driver class name and set to close cursors at
				// commit.
				if (jdbcCon.getClass().getName()
						.startsWith("org.apache.derby"))
				{
					// Derby connections close cursors at commit
					jdbcCon
							.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
				}
			} catch (SQLException e)
			{
				throw new ResourceException(e);
			}
		}
		return jdbcCon;
	}
}
