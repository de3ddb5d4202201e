/*
 * Checks a pooled JDBC connection by running the factory's test command as a query when one is
 * set, and otherwise asking the driver through Connection.isValid.
 */
package com.fensalor.jdbc.adapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.resource.ResourceException;

public class Jdbc40ConnectionValidation implements ConnectionValidation {
    
    private JdbcManagedConnection mc;

    private JdbcManagedConnectionFactory mcf;

    public Jdbc40ConnectionValidation(JdbcManagedConnection mc, JdbcManagedConnectionFactory mcf) {
        this.mc = mc;
        this.mcf = mcf;
    }
    
    public boolean isValid() throws ResourceException, SQLException {
        Connection conn = mc.getJdbcConnection();
        String testSql = mcf.getTestCommand();
        // Blank commands count as absent: "  " trims to length 0 and falls through to the driver
        // check.
        if (testSql != null && testSql.trim().length() > 0) {
            Statement stmt = conn.createStatement();
            try {
                stmt.executeQuery(testSql).close();
            } finally {
                stmt.close();
            }
            return true;
        } else {
            // The argument is in seconds, so the driver gets at most one second to answer.
            return conn.isValid(1);
        }
    }

}
