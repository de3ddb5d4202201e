/*
 * Tests J2EEApplication.load on exploded EAR, WAR, EJB jar, RAR and client directories written
 * under a temporary server root. Each test checks what the loaded model exposes: names, context
 * roots, role mappings, finders, resource adapters, JNDI names and filter mappings. Each test
 * writes its descriptors with write, and load then builds the application with its install and
 * extend directories under store/applications before it calls load. The nested bean and filter
 * classes give the annotation handling real classes to read.
 */
package com.fensalor.deploy.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fensalor.server.Config;
import com.fensalor.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The descriptors of an application read as the deployer loads it: a Java EE 6 application.xml
 * and server configuration files without a doctype.
 */
public class J2EEApplicationDescriptorTest {
    /**
     * Shared web.xml for the WAR tests. metadata-complete="true" means that annotations in the
     * module's classes are not to be scanned.
     */
    private static final String WEB_XML =
          "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\""
        + " metadata-complete=\"true\"><display-name>hello</display-name></web-app>";

    private File root;

    @Before
    public void setUp() throws IOException {
        root = Files.createTempDirectory("fensalor-app").toFile();
        // Config keeps the server root statically, so each test points it at its own fresh
        // directory, against which paths such as applications/shop.ear are given.
        Config.setServerRoot(root.getAbsolutePath());
    }

    @After
    public void tearDown() {
        FileUtil.removeDir(root);
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds an application the way the deployer would, with a null third constructor argument.
     * The install directory store/applications/name and its .extends directory are set first, so
     * that load runs with them in place.
     */
    private J2EEApplication load(String name, String path) throws Exception {
        J2EEApplication app = new J2EEApplication(name, path, null);
        app.setInstallDir(new File(root, "store/applications/" + name));
        app.setExtendDir(new File(app.getInstallDir(), ".extends"));
        app.load();
        return app;
    }

    /**
     * An EAR whose application.xml has the Java EE 6 elements (initialize-in-order, entries after
     * library-directory) loads; its fensalor-application.xml, of the 4.0 layout but without a
     * doctype, gives the context root and the role mapping.
     */
    @Test
    public void javaEE6ApplicationWithConfig() throws Exception {
        // Exploded EAR whose application.xml uses the Java EE 6 order, in which env-entry and
        // data-source come after library-directory.
        File ear = new File(root, "applications/shop.ear");
        write(new File(ear, "META-INF/application.xml"),
              "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<application xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"6\">\n"
            + "  <application-name>shop</application-name>\n"
            + "  <description>Shop</description><display-name>The shop</display-name>\n"
            + "  <initialize-in-order>true</initialize-in-order>\n"
            + "  <module><web><web-uri>hello.war</web-uri><context-root>/hi</context-root></web></module>\n"
            + "  <security-role><role-name>manager</role-name></security-role>\n"
            + "  <library-directory>lib</library-directory>\n"
            + "  <env-entry><env-entry-name>greeting</env-entry-name>"
            + "<env-entry-type>java.lang.String</env-entry-type>"
            + "<env-entry-value>hello</env-entry-value></env-entry>\n"
            + "  <data-source><name>java:app/ds</name><class-name>org.h2.Driver</class-name></data-source>\n"
            + "</application>\n");
        write(new File(ear, "hello.war/WEB-INF/web.xml"), WEB_XML);
        // This configuration file has no doctype. Its module element replaces the /hi of
        // application.xml with /greet, and it maps the role manager to the user alice and the
        // group admins.
        write(new File(ear, "META-INF/fensalor-application.xml"),
              "<fensalor-application>\n"
            + "  <module uri=\"hello.war\"><web><context-root>/greet</context-root></web></module>\n"
            + "  <security-role><role-name>manager</role-name>"
            + "<principal>alice</principal><group>admins</group></security-role>\n"
            + "</fensalor-application>\n");

        J2EEApplication app = load("shop", "applications/shop.ear");
        assertEquals("shop", app.getApplicationName());
        assertEquals("The shop", app.getDisplayName());
        assertEquals(1, app.getModuleList().length);
        // The configured /greet wins over the context root that application.xml gives.
        assertEquals("/greet", app.getWebModule("hello.war").getContextRoot());
        assertArrayEquals(new String[] { "alice" }, app.getAssignedUsers("manager"));
        assertArrayEquals(new String[] { "admins" }, app.getAssignedGroups("manager"));
    }

    /**
     * A module configuration file without a doctype is read as it is (its root is not
     * fensalor-application).
     */
    @Test
    public void doctypeLessModuleConfig() throws Exception {
        File war = new File(root, "applications/hello.war");
        write(new File(war, "WEB-INF/web.xml"), WEB_XML);
        // The root is fensalor-web-app rather than fensalor-application, and there is no doctype
        // to tell the parser which one it is.
        write(new File(war, "WEB-INF/fensalor-web.xml"),
              "<fensalor-web-app><web><context-root>/hello2</context-root></web></fensalor-web-app>");

        J2EEApplication app = load("hello", "applications/hello.war");
        // A standalone WAR is a single module, looked up by the empty URI.
        assertEquals("/hello2", app.getWebModule("").getContextRoot());
    }

    /**
     * The finder of a CMP 1.x entity, configured in the fensalor-application.xml of its jar, is
     * still there after a role assignment has saved the configuration and the jar is loaded again.
     */
    @Test
    public void cmp1FinderKeptInSavedConfig() throws Exception {
        // Package prefix for the home, local and bean classes that the descriptor names.
        String beans = "com.fensalor.ejb.cmp.beans.";
        File jar = new File(root, "applications/items.jar");
        write(new File(jar, "META-INF/ejb-jar.xml"),
              "<ejb-jar xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.1\"><enterprise-beans><entity>"
            + "<ejb-name>Item</ejb-name><local-home>" + beans + "AccountHome</local-home><local>" + beans + "Account</local>"
            + "<ejb-class>" + beans + "AccountBean</ejb-class>"
            + "<persistence-type>Container</persistence-type><prim-key-class>java.lang.String</prim-key-class>"
            + "<reentrant>false</reentrant><cmp-version>1.x</cmp-version>"
            + "<cmp-field><field-name>id</field-name></cmp-field><primkey-field>id</primkey-field>"
            + "</entity></enterprise-beans></ejb-jar>");
        File config = new File(jar, "META-INF/fensalor-application.xml");
        write(config, "<fensalor-application><module uri=\"\"><ejb><entity ejb-name=\"Item\"><cmp><jdbc>"
            + "<finder><method><ejb-name>Item</ejb-name><method-intf>Home</method-intf>"
            + "<method-name>findByName</method-name><method-params><method-param>java.lang.String</method-param>"
            + "</method-params></method><sql-clause>name = ?1</sql-clause></finder>"
            + "</jdbc></cmp></entity></ejb></module></fensalor-application>");
        // Backdates the hand-written file by a minute, so that whatever assignRole saves carries a
        // later modification time.
        config.setLastModified(config.lastModified() - 60000);

        // The first load assigns the role reader to alice, which saves the configuration; the
        // application is then loaded afresh from the same path.
        load("items", "applications/items.jar").assignRole("reader", new String[] { "alice" }, null);
        EJBModule module = (EJBModule)load("items", "applications/items.jar").getModuleList()[0];
        FinderConfig[] finders = ((EntityBeanModel)module.getEjb("Item")).getFinders();
        // Each part of the finder's method signature, and its SQL clause, must come through the
        // save and the reload unchanged.
        assertEquals(1, finders.length);
        assertEquals(EJBMethod.HOME_INTF, finders[0].getMethod().getIntf());
        assertEquals("findByName", finders[0].getMethod().getName());
        assertArrayEquals(new String[] { "java.lang.String" }, finders[0].getMethod().getParameterTypeNames());
        assertEquals("name = ?1", finders[0].getSQLClause());
    }

    /** A JCA 1.5 resource adapter with an inbound section only loads, with no outbound adapter. */
    @Test
    public void inboundOnlyResourceAdapter() throws Exception {
        File rar = new File(root, "applications/inbound.rar");
        // The resourceadapter has an empty inbound-resourceadapter and no outbound section.
        write(new File(rar, "META-INF/ra.xml"),
              "<connector xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"1.5\">"
            + "<vendor-name>Fensalor</vendor-name><eis-type>queue</eis-type>"
            + "<resourceadapter-version>1.0</resourceadapter-version>"
            + "<resourceadapter><resourceadapter-class>com.example.InboundAdapter</resourceadapter-class>"
            + "<inbound-resourceadapter/></resourceadapter></connector>");

        J2EEApplication app = load("inbound", "applications/inbound.rar");
        ConnectorModule module = (ConnectorModule)app.getModuleList()[0];
        // Zero outbound adapters is the expected result, and the load does not fail.
        assertEquals(0, module.getResourceAdapters().length);
    }

    /**
     * Builds an EJB 3.0 ejb-jar.xml with one session bean whose mapped-name is ejb/ plus its name,
     * and whose class is the given class; for example, ejbJar("Other", PlainBean.class) gives the
     * mapped-name ejb/Other.
     */
    private static String ejbJar(String name, Class<?> ejbClass) {
        return "<ejb-jar xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\"><enterprise-beans><session>"
            + "<ejb-name>" + name + "</ejb-name><mapped-name>ejb/" + name + "</mapped-name>"
            + "<ejb-class>" + ejbClass.getName() + "</ejb-class></session></enterprise-beans></ejb-jar>";
    }

    /**
     * A stateless bean whose annotation gives no mapped name, so the descriptor's mapped-name is
     * the only one.
     */
    @Stateless
    public static class PlainBean {
    }

    @Stateless
    public static class BadTimerBean {
        @Timeout
        public void tick() {
        }
    }

    /**
     * A filter annotated with a servlet name and no URL pattern, for the mapping test; its methods
     * do nothing.
     */
    @com.fensalor.deploy.runtime.annotation.Filter(name = "tag", servletNames = "greeter")
    public static class TagFilter implements javax.servlet.Filter {
        public void init(FilterConfig config) {
        }

        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) {
        }

        public void destroy() {
        }
    }

    /** The mapped-name of ejb-jar.xml stays when the bean's annotation gives none. */
    @Test
    public void descriptorMappedNameKept() throws Exception {
        write(new File(root, "applications/named.jar/META-INF/ejb-jar.xml"), ejbJar("Other", PlainBean.class));
        J2EEApplication app = load("named", "applications/named.jar");
        // PlainBean's annotation gives no mapped name, so the JNDI name in force is the
        // descriptor's ejb/Other.
        assertEquals("ejb/Other", app.getEJBModule("").getEjb("Other").getJndiNameInForce());
    }

    /** A bean whose timeout method has the wrong signature fails the load. */
    @Test(expected = IllegalArgumentException.class)
    public void invalidTimeoutMethodFailsLoad() throws Exception {
        write(new File(root, "applications/bad.jar/META-INF/ejb-jar.xml"), ejbJar("Bad", BadTimerBean.class));
        // Loading alone must throw; no assertion follows.
        load("bad", "applications/bad.jar");
    }

    /** An application client whose descriptor ends with a data-source, which is not read, loads. */
    @Test(timeout = 60000)
    public void appClientUnreadElementSkipped() throws Exception {
        // The data-source element comes last and is not read. The test's 60-second timeout makes
        // it fail, rather than hang, if skipping that element never finishes.
        write(new File(root, "applications/client.jar/META-INF/application-client.xml"),
              "<application-client xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"6\" metadata-complete=\"true\">"
            + "<callback-handler>test.Login</callback-handler>"
            + "<data-source><name>java:app/ds</name><class-name>org.h2.Driver</class-name></data-source>"
            + "</application-client>");
        AppClientModule client = (AppClientModule)load("client", "applications/client.jar").getModuleList()[0];
        assertEquals("test.Login", client.getCallbackHandler());
    }

    /** The servlet names of a filter annotation map the filter to those servlets. */
    @Test
    public void filterAnnotationServletNames() throws Exception {
        write(new File(root, "applications/hello.war/WEB-INF/web.xml"), WEB_XML);
        WebModule web = load("hello", "applications/hello.war").getWebModule("");
        // The filter class is handed to the processor directly, outside any scan of the module.
        FensalorDefineAnnotationProcessor.discoverClass(web, TagFilter.class);
        assertEquals("greeter", web.getFilterMappings()[0].getServletName());
        // A mapping made by servlet name carries no URL pattern.
        assertNull(web.getFilterMappings()[0].getUrlPattern());
    }
}
