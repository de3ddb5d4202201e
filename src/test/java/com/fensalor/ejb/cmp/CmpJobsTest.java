/*
 * Runs container-managed and bean-managed persistence end to end against a real PostgreSQL
 * database. deploy resets the schema, configures a server domain with the jdbc/cmp data source,
 * packages the beans into a jar, starts the server and looks up the remote Shop facade. Each test
 * then calls Shop and checks both the returned text and the rows read back over plain JDBC through
 * query. All tests share one server and one database, so each uses ids and names of its own, and
 * stop kills the server process.
 */
package com.fensalor.ejb.cmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeTrue;

import com.fensalor.ejb.cmp.beans.Shop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.ejb.ObjectNotFoundException;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fensalor.server.ServerProcess;

/**
 * Container-managed persistence: an EJB jar with CMP 2.x entity beans (Item,
 * Category, one-to-many between them), a BMP entity (Account) and a stateless facade (Shop) is
 * deployed on a server in a JVM of its own, whose data source jdbc/cmp (config/datasources.xml of
 * the domain copy) is the PostgreSQL of .ci/jdbc-services.sh and is the EJB service's
 * DefaultEntityPersistenceDataSource. The test calls the facade over IIOP and reads the tables
 * with JDBC. Skipped without target/jdbc-services/services.properties.
 */
public class CmpJobsTest {
    /**
     * Holds the domain copy given to the server; the rule deletes it after the class, once stop
     * has run.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Resource path of the bean package, ending in a slash so that a class name can be appended
     * directly.
     */
    private static final String BEANS = "com/fensalor/ejb/cmp/beans/";

    /**
     * Holds pg.url, pg.user and pg.password, or is null when the database service is absent.
     */
    private static Properties db;
    /**
     * Stays null when deploy stopped at the assumption, which stop checks for.
     */
    private static ServerProcess server;
    /**
     * Remote proxy obtained once in deploy and shared by every test.
     */
    private static Shop shop;

    @BeforeClass
    public static void deploy() throws Exception {
        db = ServerProcess.services("jdbc-services");
        // A failed assumption in BeforeClass marks every test as skipped rather than failed.
        assumeTrue("no PostgreSQL of .ci/jdbc-services.sh", db != null && db.getProperty("pg.url") != null);
        // Tables of an earlier run go; the BMP bean's table is the application's own.
        sql("DROP TABLE IF EXISTS cmpitem", "DROP TABLE IF EXISTS cmpcategory", "DROP TABLE IF EXISTS bmp_account",
            "CREATE TABLE bmp_account (id VARCHAR(40) PRIMARY KEY, balance INT)");

        // The server is created only after the schema reset, so the container's CMP tables are
        // made afresh and leftovers from an earlier run cannot satisfy the table check.
        server = new ServerProcess(tmp.getRoot());
        server.withJmx = false;
        File domain = server.domain;
        // Uses the existing EntityCacheSize attribute as an anchor and keeps it, appending the
        // default entity data source attribute after it.
        server.replace("<ATTRIBUTE NAME=\"EntityCacheSize\" VALUE=\"1000\"/>",
            "<ATTRIBUTE NAME=\"EntityCacheSize\" VALUE=\"1000\"/>\n"
            + "    <ATTRIBUTE NAME=\"DefaultEntityPersistenceDataSource\" VALUE=\"jdbc/cmp\"/>");
        // Overwrites the domain's data source file with a single pool under jdbc/cmp, the JNDI
        // name AccountBean looks up and the default entity data source names; the URL and
        // credentials come from the services properties.
        Files.write(new File(domain, "config/datasources.xml").toPath(), (
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE datasources PUBLIC \"-//Fensalor//DTD Fensalor Data Source Configuration 1.0//EN\""
            + " \"http://www.dtd-host.example/dtds/datasources_1_0.dtd\">\n"
            + "<datasources>\n"
            + " <datasource name=\"cmp\" jndi-name=\"jdbc/cmp\" driver-class=\"org.postgresql.Driver\""
            + " url=\"" + db.getProperty("pg.url") + "\" min-spare-connections=\"0\">\n"
            + "  <property name=\"user\" value=\"" + db.getProperty("pg.user") + "\"/>\n"
            + "  <property name=\"password\" value=\"" + db.getProperty("pg.password") + "\"/>\n"
            + " </datasource>\n"
            + "</datasources>\n").getBytes(StandardCharsets.UTF_8));

        // The jar is written into the domain's deploy folder before start, and the folder is
        // created if it does not exist.
        File deploy = new File(domain, "deploy");
        deploy.mkdirs();
        beanJar(new File(deploy, "shop.jar"));
        // The beans come only from the deployed jar, not from the test classes.
        server.classPath = ServerProcess.classPathWithout("test-classes");
        server.start();
        // Blocks until the server logs that shop.jar started, so the lookup below can find the
        // facade.
        await("[fensalor.application.shop.jar] Service started.");

        Hashtable env = new Hashtable();
        // JNDI over IIOP to the server's mux port; the name looked up is the facade bean's class
        // name.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        env.put(Context.PROVIDER_URL, "iiop://localhost:" + server.muxPort);
        shop = (Shop) new InitialContext(env).lookup("com.fensalor.ejb.cmp.beans.ShopBean");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Waiting for the killed process lets it end before the class rule deletes the folder it
        // was given.
        if (server != null && server.process != null)
            server.process.destroyForcibly().waitFor();
    }

    /** The container made the tables; create, findByPrimaryKey, an update and remove reach the rows. */
    @Test
    public void createFindUpdateRemove() throws Exception {
        shop.addItem(100, "pear", 10, null);
        // Only the two CMP tables start with cmp; bmp_account does not match the pattern.
        assertEquals("[cmpcategory, cmpitem]", query(
            "SELECT table_name FROM information_schema.tables WHERE table_name LIKE 'cmp%' ORDER BY 1"));
        // A null note comes back as the text null through query.
        assertEquals("[100 pear 10 null]", query("SELECT id, name, price, note FROM cmpitem WHERE id = 100"));
        assertEquals("pear:10:null", shop.item(100));
        // The next query reads the row directly, so the new price has to be committed by the time
        // setPrice returns.
        shop.setPrice(100, 12);
        assertEquals("[12]", query("SELECT price FROM cmpitem WHERE id = 100"));
        assertEquals("pear:12:null", shop.item(100));
        shop.removeItem(100);
        assertEquals("[]", query("SELECT id FROM cmpitem WHERE id = 100"));
        // After removal, the facade answers none instead of throwing.
        assertEquals("none", shop.item(100));
    }

    /** An EJB-QL finder (parameters, LIKE, BETWEEN, IN, IS NULL, ORDER BY), MEMBER OF, MAX. */
    @Test
    public void ejbqlFindersAndSelect() throws Exception {
        // None of the other tests' names start with a, and their highest price is 12, so findSome
        // and maxPrice give the same results in any test order.
        shop.addItem(1, "apple", 10, null);
        shop.addItem(2, "apricot", 20, null);
        shop.addItem(3, "avocado", 30, "ripe");
        shop.addItem(4, "banana", 15, null);
        shop.addItem(5, "almond", 50, null);
        shop.addItem(6, "acai", 25, null);
        // name LIKE 'a%' AND price BETWEEN 10 AND 40 AND name IN ('apple', 'apricot', 'avocado',
        // 'banana') AND note IS NULL ORDER BY price DESC: each condition leaves out one item
        assertEquals("[2, 1]", shop.findSome("a%", 10, 40));
        assertEquals(50, shop.maxPrice());
        shop.addCategory("fruit");
        shop.addCategory("nut");
        shop.putIn(1, "fruit");
        shop.putIn(5, "nut");
        // ?1 MEMBER OF c.items
        assertEquals("[fruit]", shop.holding(1));
        assertEquals("[nut]", shop.holding(5));
        // Banana belongs to no category, so MEMBER OF matches none.
        assertEquals("[]", shop.holding(4));
    }

    /** A malformed EJB-QL finder is refused, and the parser's position is logged. */
    @Test
    public void malformedQueryRefused() throws Exception {
        // Any exception from the call counts as a refusal; if the call succeeds instead, the
        // assertion error is passed on unchanged.
        try {
            shop.findBroken(1);
            throw new AssertionError("a malformed EJB-QL query ran");
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            // Both the exact query text and the position prefix must appear on the server console.
            await("Syntax error in EJB QL 'SELECT OBJECT(i) FROM CmpItem i WHERE i.price >> ?1'");
            await("at line 1, column");
        }
    }

    /** Category.items (one) and Item.category (many) follow each other and the foreign key. */
    @Test
    public void oneToManyRelationship() throws Exception {
        shop.addCategory("red");
        shop.addCategory("green");
        shop.addItem(20, "fig", 1, null);
        shop.addItem(21, "kiwi", 2, null);
        shop.putIn(20, "red");
        shop.putIn(21, "red");
        assertEquals("[fig, kiwi]", shop.itemsOf("red"));
        assertEquals("red", shop.categoryOf(21));
        // Moving kiwi has to update both categories' items and the foreign key column.
        shop.moveTo(21, "green");
        assertEquals("[fig]", shop.itemsOf("red"));
        assertEquals("[kiwi]", shop.itemsOf("green"));
        // The container stores Item.category in column fkey_category_name, which this query reads.
        assertEquals("[20 red, 21 green]",
            query("SELECT id, fkey_category_name FROM cmpitem WHERE id IN (20, 21) ORDER BY id"));
    }

    /** Removing an item from a category that does not hold it changes nothing. */
    @Test
    public void removeFromOtherCategory() throws Exception {
        shop.addCategory("blue");
        shop.addCategory("pink");
        shop.addItem(30, "plum", 3, null);
        shop.putIn(30, "pink");
        assertFalse(shop.takeOut(30, "blue"));
        assertEquals("pink", shop.categoryOf(30));
    }

    /** A bean-managed entity: create, find, a business update stored by ejbStore, remove. */
    @Test
    public void beanManagedEntity() throws Exception {
        // Opening with 100 and depositing 25 gives 125, which ejbStore must have written by the
        // time query reads bmp_account.
        assertEquals(100, shop.openAccount("a1", 100));
        assertEquals(125, shop.deposit("a1", 25));
        assertEquals("[a1 125]", query("SELECT id, balance FROM bmp_account"));
        shop.closeAccount("a1");
        assertEquals("[]", query("SELECT id FROM bmp_account"));
        try {
            // With the row gone, AccountBean's finder throws ObjectNotFoundException, an
            // application exception that reaches the client as itself.
            shop.deposit("a1", 1);
            throw new AssertionError("a removed account was found");
        } catch (ObjectNotFoundException expected) {
        }
    }

    //
    // The database
    //

    private static Connection connect() throws SQLException {
        // Opens a new JDBC connection for each helper call; the caller closes it.
        return DriverManager.getConnection(db.getProperty("pg.url"), db.getProperty("pg.user"),
                                           db.getProperty("pg.password"));
    }

    /**
     * Runs the statements in order on one Statement under JDBC's default auto-commit, so each
     * takes effect at once; the first failure stops the rest, and the connection is closed either
     * way.
     */
    private static void sql(String... statements) throws SQLException {
        Connection c = connect();
        try {
            Statement s = c.createStatement();
            for (String sql : statements)
                s.execute(sql);
        } finally {
            c.close();
        }
    }

    /** The rows of a query, each as its values joined by blanks. */
    private static String query(String sql) throws SQLException {
        // Example: one row with id 100, name pear, price 10 and a null note gives "[100 pear 10
        // null]".
        Connection c = connect();
        try {
            ResultSet rs = c.createStatement().executeQuery(sql);
            List<String> rows = new ArrayList<String>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                // JDBC columns start at 1; a blank goes before every value but the first, and an
                // SQL NULL is appended as null.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    row.append(i > 1 ? " " : "").append(rs.getString(i));
                rows.add(row.toString());
            }
            // List.toString adds the brackets and a comma and space between rows, so two rows
            // become "[20 red, 21 green]" and no rows become "[]".
            return rows.toString();
        } finally {
            c.close();
        }
    }

    //
    // The server
    //

    private static void await(String text) throws Exception {
        // Every console check in this class waits through here, with the same limit of 60 passed
        // to awaitConsole.
        server.awaitConsole(text, 60);
    }

    /** The classes of com.fensalor.ejb.cmp.beans and the ejb-jar.xml of the three entities. */
    private static void beanJar(File jar) throws IOException {
        // The descriptor is written first, then the class files; closing the stream at the end
        // finishes the jar.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry("META-INF/ejb-jar.xml"));
        // p is the package name with a trailing dot, com.fensalor.ejb.cmp.beans., so p +
        // "ItemHome" forms a full class name.
        String p = BEANS.replace('/', '.');
        // Declares Item and Category as CMP 2.x entities with the abstract schemas CmpItem and
        // CmpCategory, and Account as bean-managed. It also declares the finder and select
        // queries, the one-to-many Category-Item relation through the items and category fields,
        // and Required transactions for every entity method. The ">>" in findBroken makes that
        // query unparsable, which malformedQueryRefused depends on.
        out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<ejb-jar xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\">\n"
            + " <enterprise-beans>\n"
            + "  <entity>\n   <ejb-name>Item</ejb-name>\n"
            + "   <local-home>" + p + "ItemHome</local-home>\n   <local>" + p + "Item</local>\n"
            + "   <ejb-class>" + p + "ItemBean</ejb-class>\n"
            + "   <persistence-type>Container</persistence-type>\n"
            + "   <prim-key-class>java.lang.Integer</prim-key-class>\n   <reentrant>false</reentrant>\n"
            + "   <cmp-version>2.x</cmp-version>\n   <abstract-schema-name>CmpItem</abstract-schema-name>\n"
            + "   <cmp-field><field-name>id</field-name></cmp-field>\n"
            + "   <cmp-field><field-name>name</field-name></cmp-field>\n"
            + "   <cmp-field><field-name>price</field-name></cmp-field>\n"
            + "   <cmp-field><field-name>note</field-name></cmp-field>\n"
            + "   <primkey-field>id</primkey-field>\n"
            + "   <query>\n    <query-method><method-name>findSome</method-name><method-params>"
            + "<method-param>java.lang.String</method-param><method-param>int</method-param>"
            + "<method-param>int</method-param></method-params></query-method>\n"
            + "    <ejb-ql>SELECT OBJECT(i) FROM CmpItem i WHERE i.name LIKE ?1 AND i.price BETWEEN ?2 AND ?3"
            + " AND i.name IN ('apple', 'apricot', 'avocado', 'banana') AND i.note IS NULL"
            + " ORDER BY i.price DESC</ejb-ql>\n"
            + "   </query>\n"
            + "   <query>\n    <query-method><method-name>ejbSelectMaxPrice</method-name><method-params/>"
            + "</query-method>\n    <ejb-ql>SELECT MAX(i.price) FROM CmpItem i</ejb-ql>\n   </query>\n"
            + "   <query>\n    <query-method><method-name>findBroken</method-name><method-params>"
            + "<method-param>int</method-param></method-params></query-method>\n"
            + "    <ejb-ql>SELECT OBJECT(i) FROM CmpItem i WHERE i.price >> ?1</ejb-ql>\n   </query>\n"
            + "  </entity>\n"
            + "  <entity>\n   <ejb-name>Category</ejb-name>\n"
            + "   <local-home>" + p + "CategoryHome</local-home>\n   <local>" + p + "Category</local>\n"
            + "   <ejb-class>" + p + "CategoryBean</ejb-class>\n"
            + "   <persistence-type>Container</persistence-type>\n"
            + "   <prim-key-class>java.lang.String</prim-key-class>\n   <reentrant>false</reentrant>\n"
            + "   <cmp-version>2.x</cmp-version>\n   <abstract-schema-name>CmpCategory</abstract-schema-name>\n"
            + "   <cmp-field><field-name>name</field-name></cmp-field>\n"
            + "   <primkey-field>name</primkey-field>\n"
            + "   <query>\n    <query-method><method-name>findHolding</method-name><method-params>"
            + "<method-param>" + p + "Item</method-param></method-params></query-method>\n"
            + "    <ejb-ql>SELECT OBJECT(c) FROM CmpCategory c WHERE ?1 MEMBER OF c.items</ejb-ql>\n"
            + "   </query>\n"
            + "  </entity>\n"
            + "  <entity>\n   <ejb-name>Account</ejb-name>\n"
            + "   <local-home>" + p + "AccountHome</local-home>\n   <local>" + p + "Account</local>\n"
            + "   <ejb-class>" + p + "AccountBean</ejb-class>\n"
            + "   <persistence-type>Bean</persistence-type>\n"
            + "   <prim-key-class>java.lang.String</prim-key-class>\n   <reentrant>false</reentrant>\n"
            + "  </entity>\n"
            + " </enterprise-beans>\n"
            + " <relationships>\n  <ejb-relation>\n   <ejb-relation-name>Category-Item</ejb-relation-name>\n"
            + "   <ejb-relationship-role>\n    <ejb-relationship-role-name>holds</ejb-relationship-role-name>\n"
            + "    <multiplicity>One</multiplicity>\n"
            + "    <relationship-role-source><ejb-name>Category</ejb-name></relationship-role-source>\n"
            + "    <cmr-field><cmr-field-name>items</cmr-field-name>"
            + "<cmr-field-type>java.util.Collection</cmr-field-type></cmr-field>\n"
            + "   </ejb-relationship-role>\n"
            + "   <ejb-relationship-role>\n    <ejb-relationship-role-name>belongs</ejb-relationship-role-name>\n"
            + "    <multiplicity>Many</multiplicity>\n"
            + "    <relationship-role-source><ejb-name>Item</ejb-name></relationship-role-source>\n"
            + "    <cmr-field><cmr-field-name>category</cmr-field-name></cmr-field>\n"
            + "   </ejb-relationship-role>\n  </ejb-relation>\n </relationships>\n"
            + " <assembly-descriptor>\n  <container-transaction>\n"
            + "   <method><ejb-name>Item</ejb-name><method-name>*</method-name></method>\n"
            + "   <method><ejb-name>Category</ejb-name><method-name>*</method-name></method>\n"
            + "   <method><ejb-name>Account</ejb-name><method-name>*</method-name></method>\n"
            + "   <trans-attribute>Required</trans-attribute>\n"
            + "  </container-transaction>\n </assembly-descriptor>\n"
            + "</ejb-jar>\n").getBytes(StandardCharsets.UTF_8));
        // Every class the descriptor and facade use has to be listed, since the server's class
        // path excludes test-classes and a name left out here is missing from the jar.
        String[] names = { "Item", "ItemHome", "ItemBean", "Category", "CategoryHome", "CategoryBean",
                           "Account", "AccountHome", "AccountBean", "Shop", "ShopBean" };
        for (String n : names) {
            String entry = BEANS + n + ".class";
            out.putNextEntry(new JarEntry(entry));
            // Class files are read as resources from the test class path and stored under the same
            // path inside the jar.
            InputStream in = CmpJobsTest.class.getClassLoader().getResourceAsStream(entry);
            byte[] buf = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int k; (k = in.read(buf)) > 0; )
                out.write(buf, 0, k);
            in.close();
        }
        out.close();
    }
}
