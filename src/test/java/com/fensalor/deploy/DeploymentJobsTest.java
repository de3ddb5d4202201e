package com.fensalor.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensalor.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.enterprise.deploy.shared.factories.DeploymentFactoryManager;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.status.DeploymentStatus;
import javax.enterprise.deploy.spi.status.ProgressObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fensalor.server.ServerProcess;

/**
 * A server in a JVM of its own, on a copy of
 * domains/default with free ports, deploys an EAR made here (a servlet that calls a bean whose
 * method only the role "buyer" may call; fensalor-application.xml maps admin to buyer and moves
 * the context root from /shop to /store) from its deploy directory, through appctl and through a
 * JSR-88 client. The EJB module holds a @Startup singleton that the bean calls;
 * a WAR of the same classes is installed alone.
 */
public class DeploymentJobsTest {
    private static File dir;
    private static File domain;
    private static File ear;
    private static File war;
    private static ServerProcess server;
    /** The JIT option of the server's and appctl's JVMs. */
    private static final String FAST = "-XX:TieredStopAtLevel=1";
    private static int muxPort;
    private static int httpPort;

    @BeforeClass
    public static void startServer() throws Exception {
        dir = Files.createTempDirectory("fensalor-deployment").toFile();
        server = new ServerProcess(new File(dir, "domain"), new File(dir, "console.txt"), ServerProcess.EACH, false);
        server.withJmx = false;
        domain = server.domain;
        muxPort = server.muxPort;
        httpPort = server.httpPort;
        server.replace("\"ScanInterval\" VALUE=\"5000\"", "\"ScanInterval\" VALUE=\"200\"");
        ear = new File(dir, "shop.ear");
        war = new File(dir, "shopwar.war");
        ear(ear);

        server.start(FAST);
        server.awaitConsole(" is running (started in", 120);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null)
            server.shutdown();
        if (dir != null)
            FileUtil.removeDir(dir);
    }

    /**
     * The EAR copied into the deploy directory answers at the context root of its
     * fensalor-application.xml, and its servlet calls the bean as admin, a buyer by the role
     * mapping of that file.
     */
    @Test
    public void earFromDeployDirectory() throws Exception {
        File deployed = new File(domain, "deploy/shop.ear");
        // copied beside the deploy directory and moved in, so that a scan never sees it half-written
        File tmp = new File(domain, "shop.ear");
        Files.copy(ear.toPath(), tmp.toPath());
        Files.move(tmp.toPath(), deployed.toPath(), StandardCopyOption.ATOMIC_MOVE);
        await("tea for admin in /store", "/store/order?item=tea");
        assertEquals("404", get("/shop/order?item=tea"));
        assertTrue(deployed.delete());
        await("404", "/store/order?item=tea");
    }

    /**
     * appctl installs the EAR (uploaded through a RemoteBuffer), lists
     * the applications and modules, changes the role mapping (applied at the next start), stops,
     * starts and uninstalls it; installed from its path it answers again, and after a stop and
     * start (the @Startup singleton is created outside appctl's transaction).
     */
    @Test
    public void appctl() throws Exception {
        appctl("install", "shop", ear.getPath(), "-remote");
        assertEquals("tea for admin in /store", get("/store/order?item=tea"));
        assertTrue(Pattern.compile("(?m)^shop +Running").matcher(appctl("list")).find());
        String modules = appctl("list-module", "shop");
        assertTrue(modules, modules.contains("shop-ejb.jar         ejb"));
        assertTrue(modules, modules.contains("shop-web.war         war"));

        appctl("unassign-role", "shop", "buyer");
        appctl("assign-role", "shop", "buyer", "-g", "staff");
        assertTrue(appctl("list-role", "shop").contains("Role: buyer\n  users: \n  groups: staff\n"));
        appctl("stop", "shop");
        assertEquals("404", get("/store/order?item=tea"));
        appctl("start", "shop");
        assertEquals("403", get("/store/order?item=tea"));

        appctl("uninstall", "shop");
        assertEquals("404", get("/store/order?item=tea"));
        assertFalse(appctl("list").contains("shop"));
        appctl("install", "shop", ear.getPath(), "-noverify");
        assertEquals("tea for admin in /store", get("/store/order?item=tea"));
        appctl("stop", "shop");
        appctl("start", "shop");
        assertEquals("tea for admin in /store", get("/store/order?item=tea"));
        appctl("uninstall", "shop");
    }

    /** A WAR installed alone keeps its context root /shopwar after assign-role, stop, start. */
    @Test
    public void appctlRoleOfWar() throws Exception {
        appctl("install", "shopwar", war.getPath());
        assertEquals("403", get("/shopwar/order?item=tea"));
        appctl("assign-role", "shopwar", "buyer", "-u", "admin");
        appctl("stop", "shopwar");
        appctl("start", "shopwar");
        assertEquals("tea for admin in /shopwar", get("/shopwar/order?item=tea"));
        appctl("uninstall", "shopwar");
    }

    /**
     * A JSR-88 client lists the server as its target, distributes the EAR (started), stops,
     * starts, redeploys it from the file and from a stream without a plan, and undeploys it.
     */
    @Test
    public void jsr88Client() throws Exception {
        Class.forName("com.fensalor.deploy.manager.DeploymentFactoryImpl");
        DeploymentManager dm = DeploymentFactoryManager.getInstance().getDeploymentManager(
            "deployer:fensalor://admin:admin@localhost:" + muxPort, null, null);
        try {
            Target[] targets = dm.getTargets();
            assertEquals(1, targets.length);
            assertEquals(domain.getName(), targets[0].getName());

            ProgressObject po = dm.distribute(targets, ear, null);
            complete(po);
            TargetModuleID[] ids = po.getResultTargetModuleIDs();
            assertEquals(1, ids.length);
            assertEquals("tea for admin in /store", get("/store/order?item=tea"));
            assertTrue(moduleIDs(dm.getRunningModules(null, targets)).contains(ids[0].getModuleID()));
            List<String> urls = new ArrayList<String>();
            for (TargetModuleID child : ids[0].getChildTargetModuleID())
                urls.add(child.getWebURL());
            assertEquals(2, urls.size());
            assertTrue(urls.toString(), urls.contains(null) && urls.contains("http://localhost:" + muxPort + "/store"));

            complete(dm.stop(ids));
            assertEquals("404", get("/store/order?item=tea"));
            assertTrue(moduleIDs(dm.getNonRunningModules(null, targets)).contains(ids[0].getModuleID()));
            complete(dm.start(ids));
            assertEquals("tea for admin in /store", get("/store/order?item=tea"));
            complete(dm.redeploy(ids, ear, null));
            assertEquals("tea for admin in /store", get("/store/order?item=tea"));
            complete(dm.redeploy(ids, new FileInputStream(ear), null));
            assertEquals("tea for admin in /store", get("/store/order?item=tea"));

            complete(dm.undeploy(ids));
            assertEquals("404", get("/store/order?item=tea"));
            assertFalse(moduleIDs(dm.getAvailableModules(null, targets)).contains(ids[0].getModuleID()));
        } finally {
            dm.release();
        }
    }

    /**
     * Streams that report nothing available before they are read (as one from a socket or pipe
     * may) are read to their end: the EAR is distributed and redeployed from such streams with a
     * plan, from the same kind of stream, that moves its context root to /mall.
     */
    @Test
    public void jsr88ClientStreams() throws Exception {
        Class.forName("com.fensalor.deploy.manager.DeploymentFactoryImpl");
        DeploymentManager dm = DeploymentFactoryManager.getInstance().getDeploymentManager(
            "deployer:fensalor://admin:admin@localhost:" + muxPort, null, null);
        try {
            byte[] plan = ("<fensalor-application>\n"
                + "  <module uri=\"shop-web.war\"><web><context-root>/mall</context-root></web></module>\n"
                + "  <security-role><role-name>buyer</role-name><principal>admin</principal></security-role>\n"
                + "</fensalor-application>\n").getBytes(StandardCharsets.UTF_8);
            ProgressObject po = dm.distribute(dm.getTargets(), unavailable(Files.readAllBytes(ear.toPath())), unavailable(plan));
            complete(po);
            assertEquals("tea for admin in /mall", get("/mall/order?item=tea"));
            TargetModuleID[] ids = po.getResultTargetModuleIDs();
            complete(dm.redeploy(ids, unavailable(Files.readAllBytes(ear.toPath())), unavailable(plan)));
            assertEquals("tea for admin in /mall", get("/mall/order?item=tea"));
            complete(dm.undeploy(ids));
        } finally {
            dm.release();
        }
    }

    /** The bytes as a stream whose available() is always 0. */
    private static InputStream unavailable(byte[] bytes) {
        return new FilterInputStream(new ByteArrayInputStream(bytes)) {
            public int available() {
                return 0;
            }
        };
    }

    private static void complete(ProgressObject po) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        DeploymentStatus status;
        while (!(status = po.getDeploymentStatus()).isCompleted()) {
            if (status.isFailed() || System.currentTimeMillis() > end)
                throw new AssertionError(status.getMessage() + "\n" + console());
            Thread.sleep(50);
        }
    }

    private static List<String> moduleIDs(TargetModuleID[] ids) {
        List<String> list = new ArrayList<String>();
        for (TargetModuleID id : ids)
            list.add(id.getModuleID());
        return list;
    }

    /** Runs appctl in a JVM of its own against the server; returns its output, failing on an error. */
    private static String appctl(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList("-s", "localhost:" + muxPort, "-p", "admin"));
        cmd.addAll(Arrays.asList(args));
        File out = new File(dir, "appctl.txt");
        Process p = new ProcessBuilder(server.command("com.fensalor.tools.appctl.Main", Arrays.asList(FAST),
            cmd.toArray(new String[cmd.size()]))).redirectErrorStream(true).redirectOutput(out).start();
        p.getOutputStream().close();
        if (!p.waitFor(120, TimeUnit.SECONDS))
            p.destroyForcibly();
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        if (p.exitValue() != 0)
            throw new AssertionError("appctl " + cmd + " failed:\n" + text + "\n" + console());
        return text;
    }

    private static String console() throws IOException {
        return server.console();
    }

    private static void await(String expected, String path) throws Exception {
        String got;
        long end = System.currentTimeMillis() + 120000;
        while (!expected.equals(got = get(path))) {
            if (System.currentTimeMillis() > end || !server.process.isAlive())
                throw new AssertionError("expected " + expected + ", got " + got + ":\n" + console());
            Thread.sleep(100);
        }
    }

    /** The page's text as admin, or the status when it is not 200 ("-1" while nothing listens). */
    private static String get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + httpPort + path).openConnection();
            c.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
            c.setConnectTimeout(5000);
            c.setReadTimeout(30000);
            if (c.getResponseCode() != 200)
                return "" + c.getResponseCode();
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return "-1";
        }
    }

    /**
     * shop.ear: shop-ejb.jar (Shop, ShopBean, Stock, StockBean), shop-web.war (ShopServlet at
     * /order, all of it for the role buyer), application.xml (context root /shop) and
     * fensalor-application.xml; and shopwar.war: shop-web.war with the beans in WEB-INF/classes.
     */
    private static void ear(File file) throws IOException {
        String app = "com/fensalor/deploy/app/";
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file));
        z.putNextEntry(new ZipEntry("META-INF/application.xml"));
        z.write(("<application xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"6\">\n"
            + "  <module><ejb>shop-ejb.jar</ejb></module>\n"
            + "  <module><web><web-uri>shop-web.war</web-uri><context-root>/shop</context-root></web></module>\n"
            + "  <security-role><role-name>buyer</role-name></security-role>\n"
            + "</application>\n").getBytes(StandardCharsets.UTF_8));
        z.putNextEntry(new ZipEntry("META-INF/fensalor-application.xml"));
        z.write(("<fensalor-application>\n"
            + "  <module uri=\"shop-web.war\"><web><context-root>/store</context-root></web></module>\n"
            + "  <security-role><role-name>buyer</role-name><principal>admin</principal></security-role>\n"
            + "</fensalor-application>\n").getBytes(StandardCharsets.UTF_8));
        List<Object> jar = new ArrayList<Object>();
        for (String bean : new String[] { "Shop", "ShopBean", "Stock", "StockBean" })
            jar.addAll(Arrays.asList(app + bean + ".class", ServerProcess.resource(app + bean + ".class")));
        z.putNextEntry(new ZipEntry("shop-ejb.jar"));
        z.write(ServerProcess.zip(jar.toArray()));
        List<Object> web = new ArrayList<Object>(Arrays.asList("WEB-INF/classes/" + app + "ShopServlet.class",
            ServerProcess.resource(app + "ShopServlet.class"), "WEB-INF/web.xml", ("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\">\n"
            + "  <servlet><servlet-name>shop</servlet-name>"
            + "<servlet-class>com.fensalor.deploy.app.ShopServlet</servlet-class></servlet>\n"
            + "  <servlet-mapping><servlet-name>shop</servlet-name><url-pattern>/order</url-pattern></servlet-mapping>\n"
            + "  <security-constraint><web-resource-collection><web-resource-name>all</web-resource-name>"
            + "<url-pattern>/*</url-pattern></web-resource-collection>"
            + "<auth-constraint><role-name>buyer</role-name></auth-constraint></security-constraint>\n"
            + "  <login-config><auth-method>BASIC</auth-method></login-config>\n"
            + "  <security-role><role-name>buyer</role-name></security-role>\n"
            + "</web-app>\n").getBytes(StandardCharsets.UTF_8)));
        z.putNextEntry(new ZipEntry("shop-web.war"));
        z.write(ServerProcess.zip(web.toArray()));
        z.close();
        for (int i = 0; i < jar.size(); i += 2)
            web.addAll(Arrays.asList("WEB-INF/classes/" + jar.get(i), jar.get(i + 1)));
        ServerProcess.zip(war, web.toArray());
    }
}
