package com.fensalor.web.session;

/**
 * The management interface of the SQL session store service.
 */
public interface SQLSessionStoreServiceMBean extends SessionStoreServiceMBean {

    /**
     * Returns the JNDI name of the data source.
     */
    public String getDataSourceName();

    /**
     * Sets the JNDI name of the data source.
     */
    public void setDataSourceName(String dataSourceName);

    /**
     * Returns the name of the session table.
     */
    public String getTableName();

    /**
     * Sets the name of the session table.
     */
    public void setTableName(String tableName);

    /**
     * Returns the statement that creates the session table when it does not exist.
     */
    public String getCreateTableSQL();

    /**
     * Sets the statement that creates the session table when it does not exist.
     */
    public void setCreateTableSQL(String createTableSQL);
}
