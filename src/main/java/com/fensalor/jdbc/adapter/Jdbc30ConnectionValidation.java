/*
 * Checks a pooled JDBC connection by opening a statement on it and, if the factory supplies a test
 * command, running that query. Any failure surfaces as an exception; otherwise isValid returns
 * true.
 */
package com.fensalor.jdbc.adapter;

import java.sql.SQLException;
import java.sql.Statement;

import javax.resource.ResourceException;

public class Jdbc30ConnectionValidation implements ConnectionValidation {
    
    private JdbcManagedConnection mc;

    private JdbcManagedConnectionFactory mcf;

    public Jdbc30ConnectionValidation(JdbcManagedConnection mc, JdbcManagedConnectionFactory mcf) {
        this.mc = mc;
        this.mcf = mcf;
    }
    
    public boolean isValid() throws SQLException, ResourceException {
        Statement stmt = mc.getJdbcConnection().createStatement();
        try {
            String testSql = mcf.getTestCommand();
            // With no command, successfully creating the statement is the whole check.
            if (testSql != null) {
                stmt.executeQuery(testSql).close();
            }
        } finally {
            stmt.close();
        }
        return true;
    }

}
