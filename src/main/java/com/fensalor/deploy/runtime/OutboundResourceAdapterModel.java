package com.fensalor.deploy.runtime;

import com.fensalor.connector.JCAResource;
import com.fensalor.connector.security.ResourcePrincipal;
import com.fensalor.management.J2EEManagedObject;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.Attributes;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

/**
 * 出站资源适配器配置信息。
 */
public class OutboundResourceAdapterModel extends J2EEManagedObject
	implements OutboundResourceAdapterModelMBean
{
	private ConnectorModule module = null;
	private String managedConnectionFactoryClass = null;
	private String connectionFactoryInterface = null;
	private String connectionFactoryImplClass = null;
	private String connectionInterface = null;
	private String connectionImplClass = null;
	private String transactionSupport = null;
	private ConfigProperties configProperties = new ConfigProperties();
	private AuthMechanism[] authMechanisms = new AuthMechanism[0];
	private boolean reauthenticationSupport = false;
	private String jndiName = null;
	/**
	 * These defaults must match the ones passed in readConfig, so a missing attribute yields the
	 * same value as a fresh object.
	 */
	private int idleTimeout = 300;
	private int minWaitTime = 2;
	private int maxWaitTime = 60;
	private int minFreePoolSize = 5;
	private int maxFreePoolSize = 30;
	/**
	 * -1 is stored and written back as "-1" unchanged.
	 */
	private int maxPoolSize = -1;
	private Map<String, ResourcePrincipal> principalMap = Utils.newMap();

	/**
	 * JCA资源管理对象。
	 */
	private JCAResource jcaResource;

	public OutboundResourceAdapterModel(ConnectorModule module) {
		this.module = module;
	}

	/**
	 * Copies only the descriptor fields. jndiName, pool settings, principalMap and jcaResource
	 * keep the field defaults. configProperties and authMechanisms are the same objects as in orm,
	 * so changing them affects both.
	 */
	public OutboundResourceAdapterModel(OutboundResourceAdapterModel orm) {
		this.module = orm.module;
		this.managedConnectionFactoryClass = orm.managedConnectionFactoryClass;
		this.connectionFactoryInterface = orm.connectionFactoryInterface;
		this.connectionFactoryImplClass = orm.connectionFactoryImplClass;
		this.connectionInterface = orm.connectionInterface;
		this.connectionImplClass = orm.connectionImplClass;
		this.transactionSupport = orm.transactionSupport;
		this.configProperties = orm.configProperties;
		this.authMechanisms = orm.authMechanisms;
		this.reauthenticationSupport = orm.reauthenticationSupport;
	}

	/**
	 * Returns the connector module which contains this configuration.
	 */
	public ConnectorModule getModule() {
		return module;
	}

	// implementation of OutboundResourceAdapterModelMBean

	/**
	 * Return the J2EE type for this object.
	 */
	public String getJ2eeType() {
		return "ResourceAdapter";
	}

	/**
	 * Return the name of this resource adapter reference.
	 */
	public String getName() { return jndiName; }

	/**
	 * Set the appserver-specific name for this object.
	 */
	void setName(String jndiName) {
		this.jndiName = jndiName;
	}

	/**
	 * Return the name of the set of related managed objects.
	 */
	public ObjectName getParent() {
		// Requires a non-null module.
		return module.objectName();
	}

	/**
	 * Return the {@link JCAResource} object name.
	 */
	public String getJcaResource() {
		if (this.jcaResource == null)
			return null;
		return this.jcaResource.getObjectName();
	}

	/**
	 * Return the {@link JCAResource} object.
	 */
	public JCAResource getJcaResourceObject() {
		return this.jcaResource;
	}

	/**
	 * Set the {@link JCAResource} object.
	 */
	public void setJcaResourceObject(JCAResource jcaResource) {
		this.jcaResource = jcaResource;
	}

	/**
	 * Return the ManagedConnectionFactory class name.
	 */
	public String getManagedConnectionFactoryClass() {
		return managedConnectionFactoryClass;
	}

	void setManagedConnectionFactoryClass(String managedConnectionFactoryClass) {
		this.managedConnectionFactoryClass = managedConnectionFactoryClass;
	}

	/**
	 * Return the ConnectionFactory interface name.
	 */
	public String getConnectionFactoryInterface() {
		return connectionFactoryInterface;
	}

	void setConnectionFactoryInterface(String cfIntf) {
		this.connectionFactoryInterface = cfIntf;
	}

	/**
	 * Return the ConnectionFactory implementation class name.
	 */
	public String getConnectionFactoryImplClass() {
		return connectionFactoryImplClass;
	}

	void setConnectionFactoryImplClass(String cfImpl) {
		this.connectionFactoryImplClass = cfImpl;
	}

	/**
	 * Return the Connection class name.
	 */
	public String getConnectionInterface() {
		return connectionInterface;
	}

	void setConnectionInterface(String connectionIntf) {
		this.connectionInterface = connectionIntf;
	}

	/**
	 * Return the Connection implementation class name.
	 */
	public String getConnectionImplClass() {
		return connectionImplClass;
	}

	void setConnectionImplClass(String connectionImpl) {
		this.connectionImplClass = connectionImpl;
	}

	/**
	 * Return the transaction support mechanism for this resource adapter.
	 */
	public String getTransactionSupport() {
		return transactionSupport;
	}

	void setTransactionSupport(String transactionSupport) {
		this.transactionSupport = transactionSupport;
	}

	/**
	 * Return the name-value pairs for javabean properties.
	 */
	public ConfigProperties getConfigProperties() {
		return configProperties;
	}

	/**
	 * Return the supported authentication mechanisms.
	 *
	 * @see AuthMechanism
	 */
	public AuthMechanism[] getAuthenticationMechanisms() {
		return authMechanisms;
	}

	void setAuthenticationMechanisms(AuthMechanism[] ams) {
		authMechanisms = ams;
	}

	/**
	 * Return the supported reauthentication mechanism.
	 */
	public boolean getReauthenticationSupport() {
		return reauthenticationSupport;
	}

	void setReauthenticationSupport(boolean reauthenticationSupport) {
		this.reauthenticationSupport = reauthenticationSupport;
	}

	/**
	 * Return the JNDI name used by clients to look up this connection factory.
	 */
	public String getJndiName() {
		return jndiName;
	}

	/**
	 * Return the maximum time a connection is allowed to remain in the free pool before
	 * being closed.
	 */
	public int getIdleTimeout() {
		return idleTimeout;
	}

	/**
	 * Return the minimum time the application will wait to get a connection.
	 */
	public int getMinWaitTime() {
		return minWaitTime;
	}

	/**
	 * Return the amount of time the application server will wait for a connection before giving up.
	 */
	public int getMaxWaitTime() {
		return maxWaitTime;
	}

	/**
	 * Return the minimum number of connections to keep in the free pool.
	 */
	public int getMinFreePoolSize() {
		return minFreePoolSize;
	}

	/**
	 * Return the maximum number of connections allowed in the free pool.
	 */
	public int getMaxFreePoolSize() {
		return maxFreePoolSize;
	}

	/**
	 * Return the maximum number of connections allowed in this pool.
	 */
	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	/**
	 * Return the principal mapping table for this connection factory.
	 */
	public Map<String, ResourcePrincipal> getPrincipalMap() {
		return principalMap;
	}

	/**
	 * Reads outbound resource adapter configuration.
	 */
	void readConfig(XmlReader xr) throws IOException, ScanException {
		// Attributes must be taken before any child element, because the reader moves forward
		// only.
		Attributes attrs = xr.takeAttributes();
		idleTimeout = attrs.getInt("idle-timeout", 300);
		minWaitTime = attrs.getInt("min-wait-time", 2);
		maxWaitTime = attrs.getInt("max-wait-time", 60);
		minFreePoolSize = attrs.getInt("min-free-pool-size", 5);
		maxFreePoolSize = attrs.getInt("max-free-pool-size", 30);
		maxPoolSize = attrs.getInt("max-pool-size", -1);
		jndiName = xr.takeLeaf("jndi-name");
		configProperties.readConfig(xr);
		if (xr.atStart("principal-map")) {
			do {
				xr.takeStart("principal-map");
				// Each principal-map holds an optional description, zero or more server-principal
				// elements, then exactly one connector-principal.
				Descriptor.skipDescription(xr);
				List<String> serverPrincipals = Utils.newList();
				while (xr.atStart("server-principal"))
					serverPrincipals.add(xr.takeLeaf("server-principal"));
				xr.takeStart("connector-principal");
				String username = xr.takeAttribute("username");
				String password = xr.takeAttribute("password");
				xr.takeEnd("connector-principal");
				ResourcePrincipal connectorPrincipal = new ResourcePrincipal(username, password);
				// Every listed server principal maps to the same ResourcePrincipal instance. A
				// server principal named again later overwrites the earlier mapping.
				for (String serverPrincipal : serverPrincipals) {
					principalMap.put(serverPrincipal, connectorPrincipal);
				}
				xr.takeEnd("principal-map");
			} while (xr.atStart("principal-map"));
		}
	}

	/**
	 * Writes outbound resource adapter configuration.
	 */
	public void writeConfig(XmlWriter xw) throws IOException {
		xw.writeAttribute("idle-timeout", String.valueOf(idleTimeout));
		xw.writeAttribute("min-wait-time", String.valueOf(minWaitTime));
		xw.writeAttribute("max-wait-time", String.valueOf(maxWaitTime));
		xw.writeAttribute("min-free-pool-size", String.valueOf(minFreePoolSize));
		xw.writeAttribute("max-free-pool-size", String.valueOf(maxFreePoolSize));
		xw.writeAttribute("max-pool-size", String.valueOf(maxPoolSize));
		xw.writeTaggedText("jndi-name", jndiName);
		configProperties.writeConfig(xw);

		// Writes one principal-map per server principal. A group read with several server
		// principals comes back as several elements, which read back into the same map.
		for (Map.Entry<String, ResourcePrincipal> entry : principalMap.entrySet()) {
			xw.writeStartTag("principal-map");
			xw.writeTaggedText("server-principal", entry.getKey());
			xw.writeStartTag("connector-principal");
			xw.writeAttribute("username", entry.getValue().getName());
			xw.writeAttribute("password", entry.getValue().getPassword());
			xw.writeEndTag("connector-principal");
			xw.writeEndTag("principal-map");
		}
	}
}
