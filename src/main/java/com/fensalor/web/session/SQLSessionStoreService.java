/*
 * Keeps HTTP sessions in one SQL table reached through a DataSource looked up by JNDI name. On
 * start, the service probes the table with a query and runs the configured CREATE TABLE statement
 * when the probe fails. Each SessionStore it hands out works over that same data source and table
 * name. The table name is therefore shared by the probe, the DDL and the stores, and changing it
 * after start affects only stores created later.
 */
package com.fensalor.web.session;

import com.fensalor.web.http.VirtualHost;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Maintains HTTP session data in a SQL table
 */
public class SQLSessionStoreService extends SessionStoreService implements SQLSessionStoreServiceMBean {

    private String dataSourceName = "java:/jdbc/fensalor";
    private String tableName = "t_httpsession";
    /**
     * Built from the default table name; setTableName renames the table in it.
     */
    private String createTableSQL =
	"CREATE TABLE " + tableName + " (" +
            "f_id VARCHAR(255) NOT NULL, " +
            "f_timestamp BIGINT NOT NULL, " +
            "f_session LONG VARCHAR FOR BIT DATA, " +
            "CONSTRAINT PK_httpsession PRIMARY KEY(f_id))";

    /**
     * Null until startService performs the JNDI lookup.
     */
    private DataSource dataSource;

    /** {@inheritDoc} */
    public String getDataSourceName() {
	return dataSourceName;
    }

    /** {@inheritDoc} */
    public void setDataSourceName(String dataSourceName) {
	String oldDataSourceName = this.dataSourceName;
	this.dataSourceName = dataSourceName;
	// Announces the change to MBean listeners, passing both the old and the new value.
	sendAttributeChangeNotification("DataSourceName", String.class.getName(), oldDataSourceName, dataSourceName);
    }

    /** {@inheritDoc} */
    public String getTableName() {
	return tableName;
    }

    /** {@inheritDoc} */
    public void setTableName(String tableName) {
	String oldTableName = this.tableName;
	this.tableName = tableName;
	// Only the exact prefix is rewritten, so renaming t_httpsession to sessions turns "CREATE
	// TABLE t_httpsession (" into "CREATE TABLE sessions (". If setCreateTableSQL installed text
	// without that prefix, the statement is left unchanged.
	createTableSQL = createTableSQL.replace("CREATE TABLE " + oldTableName + " (", "CREATE TABLE " + tableName + " (");
	sendAttributeChangeNotification("TableName", String.class.getName(), oldTableName, tableName);
    }

    /** {@inheritDoc} */
    public String getCreateTableSQL() {
	return createTableSQL;
    }

    /** {@inheritDoc} */
    public void setCreateTableSQL(String createTableSQL) {
	String oldCreateTableSQL = this.createTableSQL;
	this.createTableSQL = createTableSQL;
	// The text is executed verbatim by createTable, with no check that it matches tableName.
	sendAttributeChangeNotification("CreateTableSQL", String.class.getName(), oldCreateTableSQL, createTableSQL);
    }

    protected void startService() throws Exception {
        setRebuildStoreStrategy();
        // getSessionStore relies on this lookup, so startService must run first.
        dataSource = (DataSource)new InitialContext().lookup(dataSourceName);
        // The probe doubles as the existence test, so any failure of the probe query leads to an
        // attempt to create the table.
        if (!tableExists()) {
            createTable();
        }
    }

    public SessionStore getSessionStore(String id) throws SessionStoreException {
        // Every store shares the same data source and table, told apart by row rather than by
        // table.
        store = new SQLSessionStore(dataSource, tableName);
        return store;
    }
    
    private boolean tableExists() {
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = dataSource.getConnection();
            stmt = conn.createStatement();
            // The query only has to run for the table to count as present; its rows are never
            // read, so the result set is closed at once.
            ResultSet rs = stmt.executeQuery("SELECT f_id FROM " + tableName + " WHERE f_id=''");
            rs.close();
            return true;
        } catch (SQLException e) {
            // Any SQLException here is taken to mean the table is missing, whether the cause is a
            // missing table or something else.
            return false;
        } finally {
            // Errors while closing are swallowed so that they cannot replace the result already
            // chosen.
            try {
                if (stmt!=null) {
                    stmt.close();
                }
                if (conn!=null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
    }
     
    private void createTable() throws SQLException {
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = dataSource.getConnection();
            stmt = conn.createStatement();
            // Errors from the DDL are not caught; they abort startService after the statement and
            // connection are closed.
            stmt.executeUpdate(createTableSQL);
        } finally {
            if (stmt!=null) {
                stmt.close();
            }
            if (conn!=null) {
                conn.close();
            }
        }
    }

    public SessionManager getSessionManager(SessionService service, VirtualHost host) {
        // DefaultSessionManager is used only when the service is neither distributable nor
        // replicable; either flag selects ClusterSessionManager.
        if (!service.getDistributable() && !service.getReplicable()) {
            return new DefaultSessionManager(service, host);
        } else {
            return new ClusterSessionManager(service, host);
        }
    }

}
