package com.fensalor.jdbc;

import com.fensalor.management.J2EEManagedObject;
import com.fensalor.server.Config;
import com.fensalor.server.J2EEServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Main class of the server JVM that JdbcPoolJobTest starts: boots the server on the domain given
 * by com.fensalor.domain.home (its config/datasources.xml holds the data source "pg"), uses the
 * data source as an application would and prints "RESULT key value" lines.
 */
public class JdbcScenario {
    public static void main(String[] args) throws Exception {
        final J2EEServer server = new J2EEServer();
        Thread boot = new Thread("boot") {
            public void run() {
                server.startup(new String[0]);
            }
        };
        boot.setDaemon(true);
        boot.start();
        long end = System.currentTimeMillis() + 60000;
        while (server.getState() != J2EEManagedObject.RUNNING && System.currentTimeMillis() < end)
            Thread.sleep(50);
        result("started", server.getState() == J2EEManagedObject.RUNNING);
        try {
            pool();
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            result("error", t);
        }
        System.out.flush();
        Runtime.getRuntime().halt(0);
    }

    static void pool() throws Exception {
        DataSource ds = (DataSource) new InitialContext().lookup("jdbc/pg");

        // three uses one after the other: one physical connection, reused
        int sum = 0;
        for (int i = 1; i <= 3; i++) {
            Connection c = ds.getConnection();
            try {
                PreparedStatement ps = c.prepareStatement("SELECT ? + 1");
                ps.setInt(1, i);
                ResultSet rs = ps.executeQuery();
                rs.next();
                sum += rs.getInt(1);
                rs.close();
                ps.close();
            } finally {
                c.close();
            }
        }
        result("sum", sum);

        MBeanServer mbs = Config.getMBeanServer();
        Set<ObjectName> names = mbs.queryNames(new ObjectName("j2ee:j2eeType=JDBCResource,name=pg,*"), null);
        ObjectName on = names.iterator().next();
        result("useCount", mbs.getAttribute(on, "UseCount"));
        result("createCount", mbs.getAttribute(on, "CreateCount"));

        // with max-connections (2) in use, a further request waits max-wait-time, then fails
        Connection a = ds.getConnection();
        Connection b = ds.getConnection();
        long start = System.currentTimeMillis();
        try {
            ds.getConnection().close();
            result("third", "granted");
        } catch (SQLException e) {
            result("third", "refused");
            result("waited", System.currentTimeMillis() - start);
        } finally {
            a.close();
            b.close();
        }
    }

    static void result(String key, Object value) {
        System.out.println("RESULT " + key + " " + value);
    }
}
