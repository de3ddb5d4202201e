/*
 * Runs inside the server JVM: main boots the server, registers a JMX listener that counts the
 * traced statement executions of data source pg, then runs the scenario methods in a fixed order
 * and reports each outcome through result. The listener is added before pool, so that it sees
 * pool's three queries. idle sleeps between testCommand and xa. maria runs only on request. Any
 * Throwable is printed and reported as an error result, and the JVM then ends through halt.
 */
package com.fensalor.jdbc;

import com.fensalor.deploy.runtime.AppContext;
import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.deploy.runtime.ModuleContext;
import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.jdbc.trace.JDBCEventType;
import com.fensalor.jdbc.trace.JDBCNotificationFilter;
import com.fensalor.jdbc.trace.JDBCTracerService;
import com.fensalor.server.Config;
import com.fensalor.server.ServerProcess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.transaction.TransactionManager;

/**
 * Main class of the server JVM that JdbcPoolJobTest starts: boots the server on the domain given
 * by com.fensalor.domain.home (its config/datasources.xml holds the data sources that
 * JdbcPoolJobTest writes), uses them as an application would and prints "RESULT key value" lines.
 * With "maria" as argument it uses the MariaDB data source too.
 */
public class JdbcScenario {
    public static void main(String[] args) throws Exception {
        // The result of boot is reported, but the scenarios run whether it is true or not; a
        // server that did not start then shows up as an error result.
        boolean started = ServerProcess.boot();
        result("started", started);
        try {
            // A one-element array lets the anonymous listener update a count that main reads; both
            // sides lock on the array itself, since notifications may arrive on another thread.
            final int[] executes = new int[1];
            NotificationListener listener = new NotificationListener() {
                public void handleNotification(Notification n, Object handback) {
                    synchronized (executes) {
                        executes[0]++;
                    }
                }
            };
            // the tracer's notifications, filtered to the statements of data source pg
            Config.getMBeanServer().addNotificationListener(JDBCTracerService.OBJECT_NAME, listener,
                new JDBCNotificationFilter(Arrays.asList("pg"), Arrays.asList(JDBCEventType.STATEMENT_EXECUTE)),
                null);
            pool();
            // Polls every 50 ms for up to 5 s until the three executes of pool have been counted,
            // leaving the loop as soon as the count reaches three.
            long until = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < until) {
                synchronized (executes) {
                    if (executes[0] >= 3)
                        break;
                }
                Thread.sleep(50);
            }
            // A further pause lets late notifications arrive, so a count above three would show in
            // the result.
            Thread.sleep(300);
            synchronized (executes) {
                result("tracedExecutes", executes[0]);
            }
            testCommand();
            idle();
            xa();
            nullWithCalendar();
            closeAfterRelease();
            // Only the first argument is checked, and only the exact string maria turns on the
            // MariaDB scenario.
            if (args.length > 0 && "maria".equals(args[0]))
                maria();
        } catch (Throwable t) {
            // The trace goes to System.out so it appears alongside the RESULT lines.
            t.printStackTrace(System.out);
            result("error", t);
        }
        System.out.flush();
        // halt ends the JVM at once without running shutdown hooks; the flush before it keeps
        // buffered RESULT lines from being lost.
        Runtime.getRuntime().halt(0);
    }

    /**
     * Checks connection reuse and the connection limit of pg: after three uses one after another
     * it reads UseCount and CreateCount from the JDBCResource MBean, then holds two connections
     * and times a third request.
     */
    static void pool() throws Exception {
        DataSource ds = (DataSource) new InitialContext().lookup("jdbc/pg");

        // three uses one after the other: one physical connection, reused
        int sum = 0;
        // Each pass binds i and reads back i + 1, so sum is 2 + 3 + 4 = 9 when all three queries
        // succeed.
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
                // Closing in finally returns the connection to the pool even if the query fails,
                // so the next pass can reuse it.
                c.close();
            }
        }
        result("sum", sum);

        MBeanServer mbs = Config.getMBeanServer();
        Set<ObjectName> names = mbs.queryNames(new ObjectName("j2ee:j2eeType=JDBCResource,name=pg,*"), null);
        // Takes the first matching name; the trailing wildcard matches whatever further keys the
        // name carries, and an empty set would throw NoSuchElementException.
        ObjectName on = names.iterator().next();
        result("useCount", mbs.getAttribute(on, "UseCount"));
        result("createCount", mbs.getAttribute(on, "CreateCount"));

        // with max-connections (2) in use, a further request waits max-wait-time, then fails
        Connection a = ds.getConnection();
        Connection b = ds.getConnection();
        // Taken just before the third request, so waited measures only how long that request
        // blocked.
        long start = System.currentTimeMillis();
        try {
            // A granted connection is closed at once so it does not stay in use during the later
            // scenarios.
            ds.getConnection().close();
            result("third", "granted");
        } catch (SQLException e) {
            result("third", "refused");
            result("waited", System.currentTimeMillis() - start);
        } finally {
            // Both held connections go back to the pool however the third request ended.
            a.close();
            b.close();
        }
    }

    /** A connection broken while free is found by the test command and replaced. */
    static void testCommand() throws Exception {
        DataSource check = (DataSource) new InitialContext().lookup("jdbc/pgcheck");
        DataSource pg = (DataSource) new InitialContext().lookup("jdbc/pg");
        // The pid belongs to a connection that pgcheck's pool now holds as free, because
        // backendPid closes it before returning; pg is the one that issues the kill, so the killed
        // connection is not the one running the query.
        int before = backendPid(check);
        Connection c = pg.getConnection();
        try {
            PreparedStatement ps = c.prepareStatement("SELECT pg_terminate_backend(?)");
            ps.setInt(1, before);
            ps.executeQuery().close();
            ps.close();
        } finally {
            c.close();
        }
        // Gives the backend time to end before check is used again.
        Thread.sleep(500);
        int after = backendPid(check);
        // True only if a different, positive pid comes back, meaning the pool handed out a new
        // physical connection instead of the terminated one.
        result("replaced", after != before && after > 0);
    }

    /**
     * Returns the PostgreSQL backend process id of a connection taken from ds; the connection is
     * closed in finally, so a pooled one goes back as free.
     */
    static int backendPid(DataSource ds) throws SQLException {
        Connection c = ds.getConnection();
        try {
            ResultSet rs = c.createStatement().executeQuery("SELECT pg_backend_pid()");
            rs.next();
            return rs.getInt(1);
        } finally {
            c.close();
        }
    }

    /** A free connection is closed after the idle timeout (2 s). */
    static void idle() throws Exception {
        // Sleeps well past the 2 s timeout so that any free connection of pg can be closed before
        // CurrentConnectionCount is read.
        Thread.sleep(5000);
        MBeanServer mbs = Config.getMBeanServer();
        ObjectName on = mbs.queryNames(new ObjectName("j2ee:j2eeType=JDBCResource,name=pg,*"), null)
            .iterator().next();
        result("idleConnections", mbs.getAttribute(on, "CurrentConnectionCount"));
    }

    /** Two PGXADataSource data sources in one transaction commit and roll back together. */
    static void xa() throws Exception {
        InitialContext ic = new InitialContext();
        DataSource pg = (DataSource) ic.lookup("jdbc/pg");
        DataSource xa1 = (DataSource) ic.lookup("jdbc/pgxa1");
        DataSource xa2 = (DataSource) ic.lookup("jdbc/pgxa2");
        // The table is set up through the non-XA source pg, before any global transaction begins.
        Connection c = pg.getConnection();
        try {
            // a fresh table each run, so that a second run on the same database counts from zero
            c.createStatement().execute("DROP TABLE IF EXISTS t_xa");
            c.createStatement().execute("CREATE TABLE t_xa (id INT)");
        } finally {
            c.close();
        }
        TransactionManager tm = Config.getTransactionManager();
        // Both inserts go through separate XA data sources inside one transaction; the commit
        // makes rows 1 and 2 visible, so xaCommitted is expected to be 2.
        tm.begin();
        insert(xa1, 1);
        insert(xa2, 2);
        tm.commit();
        result("xaCommitted", count(pg));
        // Rows 3 and 4 are rolled back together, so the count read through pg should stay at 2.
        tm.begin();
        insert(xa1, 3);
        insert(xa2, 4);
        tm.rollback();
        result("xaRolledBack", count(pg));
    }

    /**
     * Closes its connection before the transaction ends; whether the row is kept is decided by the
     * commit or rollback in xa.
     */
    static void insert(DataSource ds, int id) throws SQLException {
        Connection c = ds.getConnection();
        try {
            PreparedStatement ps = c.prepareStatement("INSERT INTO t_xa (id) VALUES (?)");
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
        } finally {
            c.close();
        }
    }

    /**
     * Counts every row of t_xa through the given data source; xa passes pg, which sits outside the
     * global transaction.
     */
    static int count(DataSource ds) throws SQLException {
        Connection c = ds.getConnection();
        try {
            ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM t_xa");
            rs.next();
            return rs.getInt(1);
        } finally {
            c.close();
        }
    }

    /** With tracing on, SQL NULL is bound through the setters that take a calendar. */
    static void nullWithCalendar() throws Exception {
        DataSource ds = (DataSource) new InitialContext().lookup("jdbc/pgcheck");
        Connection c = ds.getConnection();
        try {
            // The cast gives the parameter a type so that PostgreSQL accepts a bare NULL; the
            // query returns true when the bound value arrived as SQL NULL.
            PreparedStatement ps = c.prepareStatement("SELECT ?::timestamp IS NULL");
            // Binds null through the three-argument setter that takes a calendar.
            ps.setTimestamp(1, null, Calendar.getInstance());
            ResultSet rs = ps.executeQuery();
            rs.next();
            result("nullTimestamp", rs.getBoolean(1));
            ps.close();
        } finally {
            c.close();
        }
    }

    /**
     * A connection kept past the end of the invocation that took it is released from its pooled
     * connection; closed after that, it reports closed.
     */
    static void closeAfterRelease() throws Exception {
        DataSource ds = (DataSource) new InitialContext().lookup("jdbc/pgcheck");
        // A plain object that serves as the component: releaseResources gets the same instance
        // that getComponent returns.
        final Object component = new Object();
        // Enters a minimal invocation whose only non-null value is the component, so the
        // connection taken next is tied to that component.
        InvocationContext.enter(new Invocation() {
            public EnvContext getEnvContext() { return null; }
            public ModuleContext getModuleContext() { return null; }
            public AppContext getAppContext() { return null; }
            public Object getComponent() { return component; }
            public Object getContainer() { return null; }
            protected void preInvoke() {}
            protected Throwable postInvoke(Throwable e) { return e; }
            protected String currentRealm() { return null; }
            protected boolean isPwdTransEncrypted() { return false; }
        });
        Connection c = ds.getConnection();
        // The invocation is left and the component's resources are released while c is still open.
        InvocationContext.leave(null);
        InvocationContext.releaseResources(component);
        // close on the connection that has already been released must not throw, and isClosed must
        // then report true.
        c.close();
        result("closedAfterRelease", c.isClosed());
    }

    /** MariaDB through its data source class. */
    static void maria() throws Exception {
        DataSource ds = (DataSource) new InitialContext().lookup("jdbc/maria");
        Connection c = ds.getConnection();
        try {
            ResultSet rs = c.createStatement().executeQuery("SELECT VERSION()");
            rs.next();
            // Reports only whether the version string contains MariaDB, not the version itself.
            result("mariaVersion", rs.getString(1).contains("MariaDB"));
        } finally {
            c.close();
        }
    }

    /**
     * Each result is one line, RESULT key value; the value is turned into text by string
     * concatenation, so null prints as null.
     */
    static void result(String key, Object value) {
        System.out.println("RESULT " + key + " " + value);
    }
}
