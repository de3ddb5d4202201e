/*
 * Manages the set of JDBC resource MBeans and keeps config/datasources.xml in step with them. On
 * start it reads the file, registers one JDBCResource per configured data source, and starts every
 * registered resource through the MBean server. When the transaction log is enabled it then runs
 * XA recovery over the XA-capable resources. Resources call back into the package-private methods
 * when they start, stop or are removed, and each callback rewrites the file under a lock on the
 * shared config object. On stop every resource MBean is unregistered.
 */
package com.fensalor.jdbc;

import com.fensalor.jdbc.adapter.XADSManagedConnectionFactory;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.transaction.TransactionService;
import com.fensalor.transaction.ots.RecoveryManager;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.xa.XAResource;

public class JDBCService extends Service implements JDBCServiceMBean
{
	public static final String SERVICE_NAME = "JDBC";
	/**
	 * Fixed name under which the service is registered; getInstance and getObjectName both rely on
	 * it.
	 */
	public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

	/**
	 * In-memory copy of the data source file; null until loadConfig runs in startService, then
	 * locked on its own monitor whenever a callback changes it and saves.
	 */
	private JDBCConfig config = null;
	private boolean activeConnTraceEnabled = false;
	private boolean ignoreSetAutoCommitInTransaction = false;
	private static StringManager sm = StringManager.getManager();

	/**
	 * Both paths are resolved through Config.getFile; saveConfig writes the temporary file first
	 * and then moves it over the real one.
	 */
	private static final String JDBC_CONFIG_FILE = "config/datasources.xml";
	private static final String TEMP_CONFIG_FILE = "config/datasources.tmp";

	public JDBCService()
	{
		super(SERVICE_NAME);
	}

	/**
	 * Ignores the proposed name so the service is always registered as OBJECT_NAME.
	 */
	protected ObjectName getObjectName(MBeanServer server, ObjectName on)
	{
		return OBJECT_NAME;
	}

	public static JDBCService getInstance()
	{
		return (JDBCService) Config.getService(OBJECT_NAME);
	}

	public ObjectName[] getJdbcResources()
	{
		return findObjectNames("j2ee", "j2eeType=JDBCResource");
	}

	/**
	 * Builds a fresh data source entry holding only the given name and registers it with a null
	 * ObjectName, so the name used is the one the resource reports through objectName.
	 */
	public ObjectName addJdbcResource(String name) throws Exception
	{
		DataSourceConfig conf = new DataSourceConfig(name);
		JDBCResource resource = new JDBCResource(this, conf);
		// Marked modified so that when the resource is later started, jdbcResourceStarted writes
		// its entry into the file.
		resource.setModified(true);
		getMBeanServer().registerMBean(resource, null);
		return resource.objectName();
	}

	/**
	 * Only modified resources are saved; the entry under this name is removed before the current
	 * settings are added, so the new entry takes the place of the old one.
	 */
	void jdbcResourceStarted(JDBCResource resource) throws IOException
	{
		if (resource.isModified())
		{
			synchronized (config)
			{
				config.removeDataSource(resource.getName());
				config.addDataSource(resource.getConfig());
				saveConfig();
			}
		}
	}

	/**
	 * Same replace-and-save steps as on start, so settings changed while the resource ran are kept
	 * in the file.
	 */
	void jdbcResourceStopped(JDBCResource resource) throws IOException
	{
		if (resource.isModified())
		{
			synchronized (config)
			{
				config.removeDataSource(resource.getName());
				config.addDataSource(resource.getConfig());
				saveConfig();
			}
		}
	}

	/**
	 * Unlike the start and stop callbacks this runs whatever the modified flag, dropping the entry
	 * and saving.
	 */
	void jdbcResourceRemoved(JDBCResource resource) throws IOException
	{
		synchronized (config)
		{
			config.removeDataSource(resource.getName());
			saveConfig();
		}
	}

	protected void initService() throws Exception
	{
		// Defaults the priority to B only when none has been set.
		if (servicePriority == null)
			servicePriority = "B";
	}

	protected void startService() throws Exception
	{
		List<JDBCResource> jdbcs = Utils.newList();
		// Loads the file and registers its resources before the query below, so they are among the
		// names started; jdbcs keeps just these for recovery.
		loadConfig(jdbcs);
		MBeanServer server = getMBeanServer();

		for (ObjectName on : getJdbcResources())
		{
			try
			{
				// Each failure is logged and the loop goes on, so one bad data source does not
				// stop the others or the service; the JMX wrapper exceptions are unwrapped so the
				// log shows the underlying cause.
				server.invoke(on, "start", new Object[0], new String[0]);
			} catch (MBeanException e)
			{
				log.error(sm.get("START_JDBC_RESOURCE_FAILED", on), e
						.getTargetException());
			} catch (RuntimeMBeanException e)
			{
				log.error(sm.get("START_JDBC_RESOURCE_FAILED", on), e
						.getTargetException());
			} catch (RuntimeErrorException e)
			{
				log.error(sm.get("START_JDBC_RESOURCE_FAILED", on), e
						.getTargetError());
			} catch (Exception e)
			{
				log.error(sm.get("START_JDBC_RESOURCE_FAILED", on), e);
			}
		}

		// if xa log is enable, then do xa recovery.
		if (TransactionService.getInstance().getEnableTxLog())
		{
			try
			{
				List<ManagedConnection> mcons = Utils.newList();
				List<XAResource> mxares = Utils.newList();
				// Holds the first failure while opening XA connections, so recovery still runs
				// over the resources already collected.
				Throwable throwable = null;
				try
				{
					for (JDBCResource jdbc : jdbcs)
					{
						ManagedConnectionFactory mcf = jdbc
								.getManagedConnectionFactory();
						if (mcf instanceof XADSManagedConnectionFactory)
						{
							// A connection with null subject and request info is opened only to
							// reach its XAResource for recovery.
							ManagedConnection mcon = mcf
									.createManagedConnection(null, null);
							XAResource xa = mcon.getXAResource();
							mcons.add(mcon);
							mxares.add(xa);
						}
					}
				} catch (Throwable e)
				{
					throwable = e;
				}

				// do xa recovery for jdbc datasources
				try
				{
					// Example: with three XA data sources where the second fails to connect,
					// recovery covers the first, its connection is destroyed, and the failure is
					// then rethrown and logged below.
					RecoveryManager.recoverXAResources(mxares);
				} finally
				{
					// Destroyed in finally so recovery connections are released even if recovery
					// throws; a destroy failure is logged and the rest are still destroyed.
					for (ManagedConnection mcon : mcons)
					{
						try
						{
							mcon.destroy();
						} catch (Exception e)
						{
							log.error("Error in XAResource Recovery", e);
						}
					}
				}
				// Other failures are wrapped as ResourceException so the catch below logs them
				// instead of failing the start.
				if (throwable != null)
				{
					if (throwable instanceof ResourceException)
						throw (ResourceException) throwable;
					else
						throw new ResourceException(throwable);
				}
			} catch (ResourceException e)
			{
				log.error("Error in XAResource Recovery", e);
			}
		}
	}

	protected void stopService() throws Exception
	{
		MBeanServer server = getMBeanServer();
		for (ObjectName on : getJdbcResources())
		{
			try
			{
				// Unregistering is all stop does for each resource; failures are logged per name
				// and the loop continues.
				server.unregisterMBean(on);
			} catch (MBeanException e)
			{
				log.error(sm.get("STOP_JDBC_RESOURCE_FAILED", on), e
						.getTargetException());
			} catch (RuntimeMBeanException e)
			{
				log.error(sm.get("STOP_JDBC_RESOURCE_FAILED", on), e
						.getTargetException());
			} catch (RuntimeErrorException e)
			{
				log.error(sm.get("STOP_JDBC_RESOURCE_FAILED", on), e
						.getTargetError());
			} catch (Exception e)
			{
				log.error(sm.get("STOP_JDBC_RESOURCE_FAILED", on), e);
			}
		}
	}

	private void loadConfig(List<JDBCResource> jdbcs) throws Exception
	{
		File file = Config.getFile(JDBC_CONFIG_FILE);
		// A missing file, or a directory at that path, gives an empty configuration and no
		// resources.
		if (file.exists() && file.isFile())
		{
			config = new JDBCConfig(file);
			for (DataSourceConfig ds : config.getDataSources())
			{
				JDBCResource jdbc = new JDBCResource(this, ds);
				jdbcs.add(jdbc);
				getMBeanServer().registerMBean(jdbc, null);
			}
		} else
		{
			config = new JDBCConfig();
		}
	}

	/**
	 * Writes the whole configuration as UTF-8 XML to the temporary file and only then moves it
	 * over the real file, so a failed write leaves the existing file as it was.
	 */
	private void saveConfig() throws IOException
	{
		File temp = Config.getFile(TEMP_CONFIG_FILE);
		XmlWriter writer = null;
		try
		{
			writer = new XmlWriter(new OutputStreamWriter(
					new FileOutputStream(temp), "UTF-8"));
			writer.writeXmlDeclaration("UTF-8");
			config.writeXml(writer);
			writer.close();
		} catch (IOException e)
		{
			// On a write failure the partly written temporary file is closed and deleted before
			// the error is rethrown.
			if (writer != null)
			{
				writer.close();
				temp.delete();
			}
			throw e;
		}

		File file = Config.getFile(JDBC_CONFIG_FILE);
		// REPLACE_EXISTING lets the move overwrite the previous file.
		Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public boolean getEnableActiveConnTrace()
	{
		return this.activeConnTraceEnabled;
	}

	/**
	 * Sends a JMX attribute change notification carrying the old and new values so listeners see
	 * the switch.
	 */
	public void setEnableActiveConnTrace(boolean enabled)
	{
		boolean oldValue = activeConnTraceEnabled;
		activeConnTraceEnabled = enabled;
		sendAttributeChangeNotification("EnableActiveConnTrace",
				"java.lang.Boolean", oldValue, enabled);
	}

	/**
	 * @return Returns the ignoreSetAutoCommitInTransaction.
	 */
	public boolean isIgnoreSetAutoCommitInTransaction()
	{
		return ignoreSetAutoCommitInTransaction;
	}

	/**
	 * @param ignoreSetAutoCommitInTransaction The
	 *            ignoreSetAutoCommitInTransaction to set.
	 */
	public void setIgnoreSetAutoCommitInTransaction(
			boolean ignoreSetAutoCommitInTransaction)
	{
		// Sends the same kind of notification as the active connection trace setter.
		final boolean oldValue = this.ignoreSetAutoCommitInTransaction;
		this.ignoreSetAutoCommitInTransaction = ignoreSetAutoCommitInTransaction;
		sendAttributeChangeNotification("IgnoreSetAutoCommitInTransaction",
				"java.lang.Boolean", oldValue,
				ignoreSetAutoCommitInTransaction);
	}
}
