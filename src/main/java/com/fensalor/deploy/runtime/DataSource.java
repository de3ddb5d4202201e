/*
 * Holds one data-source element: connection settings, free-form name/value properties, and
 * optional login, transaction and pool settings. readXml consumes the element's children in a
 * fixed order and stores each value. Optional numeric and boolean settings are set only when their
 * element is present, so null means it was absent. Identity is by name alone: equals and hashCode
 * compare only name, so two entries with the same name but different URLs are equal and collapse
 * in a set.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.util.Map;

/**
 * DataSource.
 */
public class DataSource
{
    /**
     * These four strings are the only accepted isolation-level values, matched exactly and
     * case-sensitively by readXml.
     */
    private final static String TRANSACTION_READ_UNCOMMITTED =
        "TRANSACTION_READ_UNCOMMITTED";

    private final static String TRANSACTION_READ_COMMITTED =
        "TRANSACTION_READ_COMMITTED";

    private final static String TRANSACTION_REPEATABLE_READ =
        "TRANSACTION_REPEATABLE_READ";

    private final static String TRANSACTION_SERIALIZABLE =
        "TRANSACTION_SERIALIZABLE";

    private String name;
    private String className;
    private String serverName;
    /**
     * Wrapper types let null mean "not given"; primitives could not tell an absent element from
     * zero or false.
     */
    private Integer portNumber;
    private String databaseName;
    private String url;
    private String user;
    private String password;
    /**
     * Insertion through put means a repeated property name replaces the earlier value.
     */
    private Map<String, String> properties = Utils.newMap();
    private Integer loginTimeout;
    private Boolean transactional;
    private String isolationLevel;
    private Integer initialPoolSize;
    private Integer maxPoolSize;
    private Integer minPoolSize;
    private Integer maxIdleTime;
    private Integer maxStatements;

    public DataSource() {}

    /**
     * Parses immediately, so the reader must be positioned at a data-source start element.
     */
    public DataSource(XmlReader reader)
        throws IOException, ScanException
    {
        readXml(reader);
    }

    /**
     * Reads the data source definition element.
     */
    public void readXml(XmlReader reader)
        throws IOException, ScanException
    {
        reader.takeStart("data-source");

        // The description group is consumed and discarded; only name is required after it.
        Descriptor.skipDesciptionGroup(reader);
        this.name = reader.takeLeaf("name");
        this.className = reader.peekLeaf("class-name");
        this.serverName = reader.peekLeaf("server-name");
        // takeInt needs the element, so the atStart check keeps an absent port as null instead of
        // failing.
        if (reader.atStart("port-number")) {
            this.portNumber = reader.takeInt("port-number");
        }
        this.databaseName = reader.peekLeaf("database-name");
        this.url = reader.peekLeaf("url");
        this.user = reader.peekLeaf("user");
        this.password = reader.peekLeaf("password");

        // Duplicate names keep the last value: two properties named ssl with values true then
        // false leave false.
        while (reader.atStart("property")) {
            reader.takeStart("property");
            String propName = reader.takeLeaf("name");
            String propValue = reader.takeLeaf("value");
            properties.put(propName, propValue);
            reader.takeEnd("property");
        }

        if (reader.atStart("login-timeout")) {
            loginTimeout = reader.takeInt("login-timeout");
        }

        if (reader.atStart("transactional")) {
            transactional =  reader.takeBoolean("transactional");
        }

        // An absent level stays null. Any other value must match one constant exactly, so
        // transaction_serializable in lower case raises a ScanException at the reader's location.
        String level = reader.peekLeaf("isolation-level");
        if (level != null
            && !(level.equals(TRANSACTION_READ_UNCOMMITTED)
            || level.equals(TRANSACTION_READ_COMMITTED)
            || level.equals(TRANSACTION_REPEATABLE_READ)
            || level.equals(TRANSACTION_SERIALIZABLE))) {
            String err = "Unrecognized transaction isolation level value, must"
                + " be one of TRANSACTION_READ_UNCOMMITTED, " +
                "TRANSACTION_READ_COMMITTED, TRANSACTION_REPEATABLE_READ or " +
                "TRANSACTION_SERIALIZABLE";
            throw new ScanException(err, reader.getLocator());
        }
        this.isolationLevel = level;

        // Pool sizes are stored as given; no range or min-versus-max relation is checked here.
        if (reader.atStart("initial-pool-size")) {
            this.initialPoolSize = reader.takeInt("initial-pool-size");
        }

        if (reader.atStart("max-pool-size")) {
            this.maxPoolSize = reader.takeInt("max-pool-size");
        }

        if (reader.atStart("min-pool-size")) {
            this.minPoolSize = reader.takeInt("min-pool-size");
        }

        if (reader.atStart("max-idle-time")) {
            this.maxIdleTime = reader.takeInt("max-idle-time");
        }

        if (reader.atStart("max-statements")) {
            this.maxStatements = reader.takeInt("max-statements");
        }

        reader.takeEnd("data-source");
    }

    //---------------------------------------------------
    // Getter and Setter
    //---------------------------------------------------

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    String getClassName() {
        return className;
    }

    void setClassName(String className) {
        this.className = className;
    }

    String getServerName() {
        return serverName;
    }

    void setServerName(String serverName) {
        this.serverName = serverName;
    }

    Integer getPortNumber() {
        return portNumber;
    }

    void setPortNumber(Integer portNumber) {
        this.portNumber = portNumber;
    }

    String getDatabaseName() {
        return databaseName;
    }

    void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    String getUser() {
        return user;
    }

    void setUser(String user) {
        this.user = user;
    }

    String getPassword() {
        return password;
    }

    void setPassword(String password) {
        this.password = password;
    }

    Map<String, String> getProperties()
    {
        return properties;
    }

    boolean containProperty(String name)
    {
        return properties.containsKey(name);
    }

    void addProperty(String name, String value)
    {
        properties.put(name, value);
    }

    Integer getLoginTimeout() {
        return loginTimeout;
    }

    void setLoginTimeout(Integer loginTimeout) {
        this.loginTimeout = loginTimeout;
    }

    Boolean getTransactional() {
        return transactional;
    }

    void setTransactional(Boolean transactional) {
        this.transactional = transactional;
    }

    String getIsolationLevel() {
        return isolationLevel;
    }

    void setIsolationLevel(String isolationLevel) {
        this.isolationLevel = isolationLevel;
    }

    Integer getInitialPoolSize() {
        return initialPoolSize;
    }

    void setInitialPoolSize(Integer initialPoolSize) {
        this.initialPoolSize = initialPoolSize;
    }

    Integer getMaxPoolSize() {
        return maxPoolSize;
    }

    void setMaxPoolSize(Integer maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    Integer getMinPoolSize() {
        return minPoolSize;
    }

    void setMinPoolSize(Integer minPoolSize) {
        this.minPoolSize = minPoolSize;
    }

    Integer getMaxIdleTime() {
        return maxIdleTime;
    }

    void setMaxIdleTime(Integer maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
    }

    Integer getMaxStatements() {
        return maxStatements;
    }

    void setMaxStatements(Integer maxStatements) {
        this.maxStatements = maxStatements;
    }

    //-------------------------------------------
    // Override hashCode and equals methods.
    //-------------------------------------------

    public int hashCode() {
        // Hash derives from name only, matching equals; a null name hashes to 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so an instance of a subclass never equals a plain DataSource.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final DataSource other = (DataSource)obj;
        // Two data sources with null names are equal; otherwise names must be equal strings.
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }
}
