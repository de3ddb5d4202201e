package com.fensalor.jdbc;

import com.fensalor.security.GroupImpl;
import com.fensalor.security.PrincipalImpl;
import com.fensalor.util.CryptUtil;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.Attributes;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.Locator;

/**
 * The configuration of a Data Source.
 */
public class DataSourceConfig {
	private String name;
	private String description;
	private String jndiName;

	private String driverClassName;
	private String driverClassPath;
	private String connectionURL;
	/**
	 * Holds the "ENCRYPT*"-prefixed password form that writeXml emits, while connectionProps keeps
	 * the plain value. It is null whenever no password property is set.
	 */
	private String encryptedPwd = null;
	private Properties connectionProps = new Properties();
	private Principal[] remoteACL = new Principal[0];
	private int idleTimeout = 5 * 60;
	private int minWaitTime = 2;
	private int maxWaitTime = 60;
	private int minFreePoolSize = 5;
	private int maxFreePoolSize = 30;
	/**
	 * The value -1 means no limit on used plus free connections.
	 */
	private int maxPoolSize = -1;
	private int initialPoolSize = 0;

	private static final int DEFAULT_MAX_STATEMENTS = 0;
	private static final boolean DEFAULT_DRIVER_POOLING = false;

	/**
	 * Left at the Java defaults 0 and false, which match DEFAULT_MAX_STATEMENTS and
	 * DEFAULT_DRIVER_POOLING.
	 */
	private int maxStatements;
	private boolean statementDriverPooling;

	/**
	 * Constructs a default data source config.
	 */
	public DataSourceConfig() {
	}

	/**
	 * Constructs a new data source config with a specified name.
	 *
	 * @param name  the name of the data source
	 */
	public DataSourceConfig(String name) {
		this.name = name;
		// The JNDI name is derived from the name, so "orders" becomes "jdbc/orders".
		jndiName = "jdbc/" + name;
	}

	/**
	 * Constructs a data source config and initializes it from an xml reader.
	 *
	 * @param reader  the xml reader to initialize from
	 */
	public DataSourceConfig(XmlReader reader) throws IOException, ScanException {
		readXml(reader);
	}

	/**
	 * Returns the name of the data source.
	 *
	 * @return  the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the description of the data source
	 *
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets description of the data source
	 * 
	 * @param d  description of the data source
	 */
	public void setDescription(String d) {
		description = d;
	}
	
	/**
	 * Returns the JNDI binding name to external access environment.
	 *
	 * @return  the JNDI binding name
	 */
	public String getJndiName() {
		return jndiName;
	}

	/**
	 * Sets JNDI binding name to out side access environment.
	 *
	 * @param j  the JNDI binding name
	 */
	public void setJndiName(String j) {
		jndiName = j;
	}

	/**
	 * Returns the name of JDBC Driver class.
	 *
	 * @return driver class name
	 */
	public String getDriverClassName() {
		return driverClassName;
	}

	/**
	 * Sets the name of JDBC Driver class.
	 *
	 * @param n  the driver class name
	 */
	public void setDriverClassName(String n) {
		driverClassName = n;
	}

	/**
	 * Returns the class path of JDBC Driver class.
	 *
	 * @return driver class path
	 */
	public String getDriverClassPath() {
		return driverClassPath;
	}

	/**
	 * Sets the class path of JDBC Driver class.
	 *
	 * @param n  the driver class path
	 */
	public void setDriverClassPath(String n) {
		driverClassPath = n;
	}

	/**
	 * Returns the connection url to the data base.
	 *
	 * @return  the connection url
	 */
	public String getConnectionURL() {
		return connectionURL;
	}

	/**
	 * Sets the connection url to the data base.
	 *
	 * @param s  the connection url
	 */
	public void setConnectionURL(String s) {
		connectionURL = s;
	}
	
	/**
	 * Sets max statements in the connection pool.
	 * 
	 * @param value the max statements
	 */
	public void setMaxStatements(int value) {
		maxStatements = value;
	}
	
	/**
	 * Returns max statements in the connection pool.
	 * 
	 * @return the max statements
	 */
	public int getMaxStatements() {
		return maxStatements;
	}
	
	/**
	 * Returns whether the driver supports statement pooling.
	 * 
	 * @return whether statement pooling is supported
	 */
	public boolean getStatementDriverPooling() {
		return statementDriverPooling;
	}
	
	/**
	 * Sets whether the driver supports statement pooling.
	 * 
	 * @param b the statement pooling flag
	 */
	public void setStatementDriverPooling(boolean b) {
		statementDriverPooling = b;
	}

	/**
	 * Returns all properties pass to the driver when a connection
	 * is created.
	 *
	 * @return the connection properties
	 */
	public Properties getConnectionProperties() {
		// A copy is returned, so callers cannot change the stored properties without going through
		// the setters.
		return (Properties)connectionProps.clone();
	}

	/**
	 * Returns the connection property with a specified key.
	 *
	 * @param key  the key of the property
	 *
	 * @return String the value to the property
	 */
	public String getConnectionProperty(String key) {
		return connectionProps.getProperty(key);
	}

	/**
	 * Sets the connection propert key=value pair.
	 *
	 * @param k  the property key
	 * @param v  the property value
	 */
	public void setConnectionProperty(String k, String v) {
		// The password key is routed separately to keep encryptedPwd in step with the plain value.
		// A null key throws NullPointerException.
		if (k.equals("password")) {
			setConnectionPasswordProperty(k, v);
		} else {
			connectionProps.setProperty(k, v);
		}
	}
	
	private void setConnectionPasswordProperty(String k, String v) {
		CryptUtil cu = new CryptUtil();
		// "ENCRYPT*" is 8 characters, which is why substring(8) strips exactly the prefix. Either
		// way connectionProps ends up plain and encryptedPwd ends up prefixed. A null value throws
		// NullPointerException.
		if (!v.startsWith("ENCRYPT*")) {
			connectionProps.setProperty(k, v);
			encryptedPwd = "ENCRYPT*" + cu.getEncryptString(v);
		} else {
			connectionProps.setProperty(k, cu.getDecryptString(v.substring(8)));
			encryptedPwd = v;
		}
	}

	/**
	 * Removes a connection property by a specified key.
	 *
	 * @param key  the key of the property
	 */
	public void removeConnectionProperty(String key) {
		// Clearing encryptedPwd stops a stale encrypted value from being written if the key is
		// later set again.
		if (key.equals("password")) encryptedPwd = null;
		connectionProps.remove(key);
	}

	/**
	 * Removes all connection properties.
	 */
	public void removeAllConnectionProperties() {
		connectionProps.clear();
		encryptedPwd = null;
	}
	
	/**
	 * Returns ACL bean for outerSide access.
	 * 
	 * @return Principal[] array
	 */
	public Principal[] getRemoteACL() {
		// The copy is shallow, so the Principal objects are shared. A null ACL stays null.
		return (remoteACL == null) ? null : remoteACL.clone();
	}
	
	/**
	 * Sets ACL bean for out side access.
	 * 
	 * @param acls Principal[] array
	 */
	public void setRemoteACL(Principal[] acls) {
		remoteACL = (acls == null) ? null : acls.clone();
	}

	/**
	 * Returns the idle time out for free connections.
	 *
	 * @return the idle timeout (seconds)
	 */
	public int getIdleTimeout() {
		return idleTimeout;
	}

	/**
	 * Sets the idle time out for free connections.
	 *
	 * @param i  the idle timeout (seconds, > 0)
	 */
	public void setIdleTimeout(int i) {
		// Zero or negative values fall back to 300 seconds. The wait-time setters, unlike this
		// one, accept 0.
		idleTimeout = (i <= 0) ? 5 * 60 : i;
	}

	/**
	 * Returns the min wait up to time for a connection.
	 *
	 * @return the min wait time (seconds)
	 */
	public int getMinWaitTime() {
		return minWaitTime;
	}

	/**
	 * Sets the min wait up to time for a connection.
	 *
	 * @param i  the min wait time (seconds)
	 */
	public void setMinWaitTime(int i) {
		minWaitTime = (i < 0) ? 2 : i;
	}

	/**
	 * Returns the max time to wait for a connection is free.
	 *
	 * @return the max wait time (seconds)
	 */
	public int getMaxWaitTime() {
		return maxWaitTime;
	}

	/**
	 * Sets the max time to wait for a connection is free.
	 *
	 * @param i  the max wait time (seconds)
	 */
	public void setMaxWaitTime(int i) {
		maxWaitTime = (i < 0) ? 60 : i;
	}

	/**
	 * Returns the min free pool size.
	 *
	 * @return  the min free pool size
	 */
	public int getMinFreePoolSize() {
		return minFreePoolSize;
	}

	/**
	 * Sets the min free pool size.
	 *
	 * @param i  the min free pool size, >= 0
	 */
	public void setMinFreePoolSize(int i) {
		minFreePoolSize = (i < 0) ? 5 : i;
	}

	/**
	 * Returns the max free pool size.
	 *
	 * @return  the max free pool size
	 */
	public int getMaxFreePoolSize() {
		return maxFreePoolSize;
	}

	/**
	 * Sets the max free pool size.
	 *
	 * @param i  the max free pool size, >= 0
	 */
	public void setMaxFreePoolSize(int i) {
		maxFreePoolSize = (i < 0) ? 30 : i;
	}

	/**
	 * Returns the max pool size the used and free connections.
	 *
	 * @return  the max pool size, > 0 or -1 unlimited
	 */
	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	/**
	 * Sets the max pool size.
	 *
	 * @param i  the max pool size, -1 unlimited
	 */
	public void setMaxPoolSize(int i) {
		// Every negative value is normalized to -1, meaning unlimited.
		maxPoolSize = (i < 0) ? -1 : i;
	}

	/**
	 * Returns the initial pool size in startup of the data source.
	 *
	 * @return  the initial pool size
	 */
	public int getInitialPoolSize() {
		return initialPoolSize;
	}

	/**
	 * Sets the initial pool size.
	 *
	 * @param i  the initial pool size, >= 0
	 */
	public void setInitialPoolSize(int i) {
		initialPoolSize = (i < 0) ? 0 : i;
	}

	/**
	 * Initializes the config from an XmlReader.
	 *
	 * @param reader  the XmlReader to parser
	 */
	public void readXml(XmlReader reader) throws IOException, ScanException {
		Locator loc = reader.getLocator();
		reader.takeStart("datasource");

		Attributes atts = reader.takeAttributes();
		// Attribute names are checked against keys, so a new attribute must be added there before
		// it can be read.
		atts.validate(loc, attrnames);

		name = atts.getValue("name");
		jndiName = atts.getValue("jndi-name");
		driverClassName = atts.getValue("driver-class");
		driverClassPath = atts.getValue("driver-classpath");
		connectionURL = atts.getValue("url");
		// Values are stored as read, without the range normalization the setters apply. A negative
		// number from XML is kept.
		idleTimeout = (atts.getInt("idle-timeout", 5*60));
		minWaitTime = atts.getInt("min-wait-time", 2);
		maxWaitTime = atts.getInt("max-wait-time", 60);
		minFreePoolSize = atts.getInt("min-spare-connections",5);
		maxFreePoolSize = atts.getInt("max-spare-connections",30);
		maxPoolSize = atts.getInt("max-connections", -1);
		initialPoolSize = atts.getInt("initial-connections",0);
		maxStatements = atts.getInt("max-statements", DEFAULT_MAX_STATEMENTS);
		statementDriverPooling = atts.getBoolean("statement-driver-pooling",
		                                         DEFAULT_DRIVER_POOLING);
		// Properties read here are merged into any already present, because nothing clears
		// connectionProps first.
		description = reader.peekLeaf("description");

		while (reader.atStart("property")) {
			reader.takeStart();
			// This goes through setConnectionProperty so an "ENCRYPT*" password from the file is
			// decrypted for use.
			setConnectionProperty(reader.takeAttribute("name"), reader.takeAttribute("value"));
			reader.takeEnd();
		}

		// The ACL is replaced only when this element is present. Otherwise the current value, an
		// empty array by default, is kept.
		if (reader.atStart("remote-acl")) {
			List<Principal> list = Utils.newList();
			reader.takeStart();
			while (!reader.atEnd()) {
				String name = reader.peekStart();
				if (name.equals("user")) {
					String s = reader.takeLeaf("user");
					list.add(new PrincipalImpl(s));
				} else if (name.equals("group")) {
					String s = reader.takeLeaf("group");
					list.add(new GroupImpl(s));
				} else {
					// Only user and group children are accepted inside remote-acl.
					throw new ScanException("Unexpected tag: "+ name);
				}
			}
			reader.takeEnd();
			setRemoteACL(list.toArray(new Principal[list.size()]));
		}

		reader.takeEnd("datasource");
	}

	/**
	 * Writes the config to an XML writer.
	 *
	 * @param writer  the XML writer
	 */
	public void writeXml(XmlWriter writer) throws IOException {
		writer.writeStartTag("datasource");
		writer.writeAttribute("name", name);
		writer.writeln();
		writer.indentPlus();

		writer.writeAttribute("jndi-name", jndiName);
		writer.writeln();
		writer.writeAttribute("driver-class", driverClassName);
		writer.writeln();
		// A null or empty class path or URL is omitted, so it reads back as null.
		if (driverClassPath != null && driverClassPath.length() > 0) {
			writer.writeAttribute("driver-classpath", driverClassPath);
			writer.writeln();
		}
		if (connectionURL != null && connectionURL.length() > 0) {
			writer.writeAttribute("url", connectionURL);
			writer.writeln();
		}
		// Values equal to their defaults are omitted, and readXml's getInt defaults restore them.
		// These defaults must match the field initializers, the setters, readXml and this method.
		if (idleTimeout != 5 * 60) {
			writer.writeAttribute("idle-timeout", String.valueOf(idleTimeout));
			writer.writeln();
		}
		if (minWaitTime != 2) {
			writer.writeAttribute("min-wait-time", String.valueOf(minWaitTime));
			writer.writeln();
		}
		if (maxWaitTime != 60) {
			writer.writeAttribute("max-wait-time", String.valueOf(maxWaitTime));
			writer.writeln();
		}
		if (minFreePoolSize != 5) {
			writer.writeAttribute("min-spare-connections", String.valueOf(minFreePoolSize));
			writer.writeln();
		}
		if (maxFreePoolSize != 30) {
			writer.writeAttribute("max-spare-connections", String.valueOf(maxFreePoolSize));
			writer.writeln();
		}
		if (maxPoolSize != -1) {
			writer.writeAttribute("max-connections", String.valueOf(maxPoolSize));
			writer.writeln();
		}
		if (initialPoolSize != 0) {
			writer.writeAttribute("initial-connections", String.valueOf(initialPoolSize));
			writer.writeln();
		}
		if (maxStatements != DEFAULT_MAX_STATEMENTS) {
			writer.writeAttribute("max-statements", String.valueOf(maxStatements));
			writer.writeln();
		}
		if (statementDriverPooling != DEFAULT_DRIVER_POOLING) {
			writer.writeAttribute("statement-driver-pooling",
			                      String.valueOf(statementDriverPooling));
				writer.writeln();
		}
		// Indentation returns to normal after the attribute lines, before the child elements are
		// written.
		writer.indentMinus();

		if (description != null) {
			writer.writeTaggedText("description", description);
		}

		// Properties are written in Properties hash order, not insertion order.
		for (Map.Entry<Object,Object> en : connectionProps.entrySet()) {
			String key = (String)en.getKey();String value = (String)en.getValue();
			writer.writeStartTag("property");
			writer.writeAttribute("name", key);
			// The password is written only in its encrypted form when one is known.
			if (key.equals("password") && encryptedPwd != null) {
				value = encryptedPwd;
			}
			writer.writeAttribute("value", value);
			writer.writeEndTag("property");
		}
		
		if (remoteACL != null && remoteACL.length > 0) {
			writer.writeStartTag("remote-acl");
			for (Principal p : remoteACL) {
				// Group is tested first because a Group is also a Principal. This lets a GroupImpl
				// read back as a group.
				if (p instanceof Group) {
					writer.writeTaggedText("group",p.getName());
				} else {
					writer.writeTaggedText("user",p.getName());
				}
			}
			writer.writeEndTag("remote-acl");
		}
		writer.writeEndTag("datasource");
		writer.writeln();
	}

	/* Attribute names accepted on the datasource element. */
	private static String[] keys = {
		"name",
		"jndi-name",
		"driver-class",
		"driver-classpath",
		"url",
		"idle-timeout",
		"min-wait-time",
		"max-wait-time",
		"min-spare-connections",
		"max-spare-connections",
		"max-connections",
		"initial-connections",
		"max-statements",
		"statement-driver-pooling"
	};

	/**
	 * This is the list readXml validates against. It must name every attribute read above.
	 */
	private static List<String> attrnames = Arrays.asList(keys);
}
