/*
 * Loads the pg service properties and skips the class when PostgreSQL is not listening. Setup
 * recreates three tables: users dave (id 1) and erin (id 2), groups staff (10) and ops (11), and
 * join rows placing dave in both groups and erin in ops only. It installs DataSourceContextFactory
 * as this JVM's JNDI factory and builds a RealmConfig of type RDBMS mapping the realm's fields
 * onto those columns. Provider tests call init on RDBMSAuthenticationProviderImpl or
 * RDBMSAuthorizationProviderImpl with that config; the last test writes the same realm into a
 * server domain's security.xml and logs in through the server. The JNDI property is cleared after
 * the class.
 */
package com.fensalor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.security.auth.login.PasswordCredential;
import com.fensalor.security.config.RealmConfig;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Principal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * A realm of type RDBMS authenticates against user, group and join tables in PostgreSQL
 * (started by .ci/security-services.sh) and reads group membership from them. The realm finds its
 * DataSource through JNDI, here a context that knows the one name.
 */
public class RdbmsRealmTest {
    private static Properties pg;
    private static RealmConfig config;

    /** JNDI for the realm: every name is the test's DataSource. */
    public static class DataSourceContextFactory implements InitialContextFactory {
        /**
         * The proxy returns null from every Context method except lookup, close included. lookup
         * ignores the name and builds a new PGSimpleDataSource from the pg properties on each
         * call.
         */
        public Context getInitialContext(Hashtable<?, ?> env) throws NamingException {
            return (Context) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {Context.class}, new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) {
                        if (!m.getName().equals("lookup"))
                            return null;
                        PGSimpleDataSource ds = new PGSimpleDataSource();
                        ds.setURL(pg.getProperty("pg.url"));
                        ds.setUser(pg.getProperty("pg.user"));
                        ds.setPassword(pg.getProperty("pg.password"));
                        return ds;
                    }
                });
        }
    }

    @BeforeClass
    public static void tables() throws Exception {
        pg = SecurityServices.need("pg");
        URI uri = URI.create(pg.getProperty("pg.url").substring(5));
        SecurityServices.assumeListening(uri.getHost(), uri.getPort());
        Connection c = DriverManager.getConnection(pg.getProperty("pg.url"),
            pg.getProperty("pg.user"), pg.getProperty("pg.password"));
        try {
            Statement s = c.createStatement();
            // The join table is dropped along with the tables it refers to, and IF EXISTS makes
            // the first run pass, so every run starts from the same rows.
            s.execute("DROP TABLE IF EXISTS app_user_group, app_user, app_group");
            s.execute("CREATE TABLE app_user (id int PRIMARY KEY, login varchar(40), pwd varchar(40))");
            s.execute("CREATE TABLE app_group (gid int PRIMARY KEY, gname varchar(40))");
            s.execute("CREATE TABLE app_user_group (uid int, gid int)");
            s.execute("INSERT INTO app_user VALUES (1, 'dave', 'dave-pw'), (2, 'erin', 'erin-pw')");
            s.execute("INSERT INTO app_group VALUES (10, 'staff'), (11, 'ops')");
            // dave (1) joins staff (10) and ops (11), and erin (2) joins only ops, giving one user
            // with two groups and one group with two users.
            s.execute("INSERT INTO app_user_group VALUES (1, 10), (1, 11), (2, 11)");
        } finally {
            c.close();
        }
        // Every InitialContext created afterwards in this JVM without its own factory uses the
        // proxy above; noJndi clears the property after the class.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, DataSourceContextFactory.class.getName());
        config = new RealmConfig();
        config.setRealmName("db");
        config.setProviderType("RDBMS");
        // The field properties name the columns created above, and the two join fields name the
        // join table's gid and uid columns.
        String[][] props = {
            {"datasource-jndi-name", "jdbc/users"}, {"user-table-name", "app_user"},
            {"usernameField", "login"}, {"userIdField", "id"}, {"passwordField", "pwd"},
            {"group-table-name", "app_group"}, {"groupNameField", "gname"},
            {"groupIdField", "gid"}, {"join-table-name", "app_user_group"},
            {"groupJoinIdField", "gid"}, {"userJoinIdField", "uid"}};
        for (String[] p : props)
            config.setProviderProperty(p[0], p[1]);
    }

    @AfterClass
    public static void noJndi() {
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    }

    private static PasswordCredential cred(String user, String password) {
        return new PasswordCredential(user, password.toCharArray());
    }

    @Test
    public void usersAuthenticateAgainstTheTable() throws Exception {
        RDBMSAuthenticationProviderImpl realm = new RDBMSAuthenticationProviderImpl();
        realm.init(config);
        assertTrue(realm.authenticate("dave", cred("dave", "dave-pw")));
        assertFalse(realm.authenticate("dave", cred("dave", "erin-pw")));
        assertFalse(realm.authenticate("nobody", cred("nobody", "x")));
        User erin = (User) realm.findUser("erin");
        // findUser returns the stored password as a Password, and returns null when no row has the
        // login.
        assertEquals(new Password("erin-pw"), erin.getPassword());
        assertNull(realm.findUser("nobody"));
    }

    @Test
    public void groupMembershipComesFromTheJoinTable() throws Exception {
        RDBMSAuthorizationProviderImpl realm = new RDBMSAuthorizationProviderImpl();
        realm.init(config);
        // dave is in both groups: each one is seen, not only the first row
        assertTrue(realm.getGroup("staff").isMember(new PrincipalImpl("dave")));
        assertTrue(realm.getGroup("ops").isMember(new PrincipalImpl("dave")));
        assertFalse(realm.getGroup("staff").isMember(new PrincipalImpl("erin")));
        List<String> ops = new ArrayList<String>();
        // The members are sorted before comparing, because the realm's member order is not relied
        // on.
        for (Principal p : Collections.list(realm.getGroup("ops").members()))
            ops.add(p.getName());
        Collections.sort(ops);
        assertEquals("[dave, erin]", ops.toString());
    }

    /** With query-by-username-sql, whose rows are the user's groups, any row may be the group asked. */
    @Test
    public void eachRowOfTheUserQueryIsAGroupOfTheUser() throws Exception {
        RealmConfig byUser = new RealmConfig();
        // Only the provider properties are copied; byUser gets no realm name or provider type.
        for (String name : config.getProviderProperties().stringPropertyNames())
            byUser.setProviderProperty(name, config.getProviderProperty(name));
        // The query's one parameter is the login, and ORDER BY gname puts dave's ops row before
        // staff, so staff is matched from a row that is not the first.
        byUser.setProviderProperty("query-by-username-sql", "SELECT g.gname FROM app_group g, app_user_group j,"
            + " app_user u WHERE g.gid = j.gid AND u.id = j.uid AND u.login = ? ORDER BY g.gname");
        RDBMSAuthorizationProviderImpl realm = new RDBMSAuthorizationProviderImpl();
        realm.init(byUser);
        // dave's rows are ops, then staff
        assertTrue(realm.getGroup("ops").isMember(new PrincipalImpl("dave")));
        assertTrue(realm.getGroup("staff").isMember(new PrincipalImpl("dave")));
        assertFalse(realm.getGroup("staff").isMember(new PrincipalImpl("erin")));
    }

    /** A realm of the domain's security.xml on a data source of its datasources.xml, from the server's start. */
    @Test
    public void realmOfTheDomainLogsInFromTheServerStart() throws Exception {
        // The server is only constructed here; the files written into its domain before start are
        // what it reads when it starts.
        ServerProcess server = new ServerProcess(new Properties());
        // The jndi-name matches config's datasource-jndi-name, so the server's realm finds this
        // data source rather than the test's JNDI proxy.
        String ds = "<datasources><datasource name='users' jndi-name='jdbc/users'"
            + " driver-class='org.postgresql.Driver' url='" + pg.getProperty("pg.url") + "'>"
            + "<property name='user' value='" + pg.getProperty("pg.user") + "'/><property name='password'"
            + " value='" + pg.getProperty("pg.password") + "'/></datasource></datasources>";
        Files.write(new File(server.domain, "config/datasources.xml").toPath(), ds.getBytes(StandardCharsets.UTF_8));
        // A FileStore realm stays the default realm, and the RDBMS realm "db" gets every provider
        // property of config as an attribute.
        String realms = "<security-config><realms><realm><realm-name>default</realm-name>"
            + "<provider-type>FileStore</provider-type></realm><realm><realm-name>db</realm-name>"
            + "<provider-type>RDBMS</provider-type>";
        for (String name : config.getProviderProperties().stringPropertyNames())
            realms += "<attribute name='" + name + "' value='" + config.getProviderProperty(name) + "'/>";
        realms += "</realm></realms><default-realm>default</default-realm></security-config>";
        Files.write(new File(server.domain, "config/security.xml").toPath(), realms.getBytes(StandardCharsets.UTF_8));
        server.start();
        try {
            SecurityController sc = LoginTest.controller(server.url());
            // The "@db" suffix picks the RDBMS realm; the token name is the bare "dave".
            LoginTest.login(server.url(), "dave@db", "dave-pw");
            assertEquals("dave", ((AccessToken) sc.getAccessToken()).getPrincipalName());
            sc.logout();
            // A wrong password and an unknown user must both fail with a root cause of
            // FailedAuthenticationException.
            for (String[] wrong : new String[][] {{"dave@db", "erin-pw"}, {"nobody@db", "x"}}) {
                try {
                    LoginTest.login(server.url(), wrong[0], wrong[1]);
                    fail(wrong[0] + " logged in with " + wrong[1]);
                } catch (javax.naming.AuthenticationException e) {
                    assertTrue(String.valueOf(e.getRootCause()),
                        e.getRootCause() instanceof FailedAuthenticationException);
                }
            }
        } finally {
            // This server is local to the test and not shut down by any @After hook, so the
            // finally block stops it.
            server.shutdown();
        }
    }
}
