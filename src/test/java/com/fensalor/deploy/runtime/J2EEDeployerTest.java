/*
 * Tests J2EEDeployer without a running server, on a temporary server root that has an empty config
 * directory. The tests cover reading and rewriting the application list in config/server.xml, and
 * refusing a list that has an unknown element. They also cover refusing a WAR whose web.xml is
 * malformed, without keeping anything, and the cycle of byte-array deploy, redeploy, reDeploy and
 * undeploy with its notifications. Several tests create a second J2EEDeployer and call loadConfig
 * on it, to check what the first deployer wrote to disk rather than what it holds in memory.
 */
package com.fensalor.deploy.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.server.Config;
import com.fensalor.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The deployer offline, on a scratch server root: its application list config/server.xml, and a
 * deployment refused by the descriptor parser.
 */
public class J2EEDeployerTest {
    private File root;

    @Before
    public void setUp() throws IOException {
        root = Files.createTempDirectory("fensalor-deploy").toFile();
        // Only the directory is created here; server.xml exists only once a test writes it or the
        // deployer saves.
        new File(root, "config").mkdirs();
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
     * As the domain tools do: the list is read, changed and written back, and reads back the same
     * (the file carries the server DTD's doctype, which the parser resolves from the class path).
     */
    @Test
    public void applicationListLoadSave() throws Exception {
        // The file holds one system application and one user application. In the user application,
        // name follows path, and virtual-host lists a host and then an alias, separated by a
        // comma.
        write(new File(root, "config/server.xml"),
              "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE server PUBLIC \"-//Fensalor//DTD Fensalor Server Application 1.1//EN\""
            + " \"http://www.appserver.example/dtds/server_1_1.dtd\">\n"
            + "<server>\n"
            + "  <system-application><name>admin</name><path>sys/admin.war</path></system-application>\n"
            + "  <application>\n"
            + "    <path>applications/shop.ear</path><name>shop</name>\n"
            + "    <virtual-host>www.shop.test, shop.test</virtual-host>\n"
            + "    <start-type>manual</start-type><load-on>10</load-on>\n"
            + "  </application>\n"
            + "</server>\n");

        J2EEDeployer deployer = new J2EEDeployer();
        deployer.loadConfig();
        // Only user applications are in this list; the system application admin is reached
        // separately through getSystemApplication.
        List<J2EEApplication> apps = deployer.getUserApps();
        assertEquals(1, apps.size());
        J2EEApplication shop = apps.get(0);
        assertEquals("shop", shop.getName());
        assertEquals("www.shop.test", shop.getVirtualHost());
        assertEquals("shop.test", shop.getVirtualHostAlias()[0]);
        assertEquals("manual", shop.getStartType());
        assertEquals("10", shop.getLoadOn());
        assertTrue(deployer.getSystemApplication("admin").isSysApp());

        List<J2EEApplication> changed = new ArrayList<J2EEApplication>(apps);
        // A new application built in memory with no start type; after the reread it is expected to
        // have been saved as auto.
        changed.add(new J2EEApplication("hello", "applications/hello.war", null));
        deployer.setUserApps(changed);
        // Writes the list back to config/server.xml, which the fresh deployer below reads.
        deployer.saveConfig();

        J2EEDeployer again = new J2EEDeployer();
        again.loadConfig();
        List<J2EEApplication> read = again.getUserApps();
        assertEquals(2, read.size());
        assertEquals("www.shop.test", read.get(0).getVirtualHost());
        assertEquals("shop.test", read.get(0).getVirtualHostAlias()[0]);
        assertEquals("10", read.get(0).getLoadOn());
        assertEquals("hello", read.get(1).getName());
        assertEquals("auto", read.get(1).getStartType());
        // The relative path applications/hello.war resolves against the server root that setUp
        // set.
        assertEquals(new File(root, "applications/hello.war").getAbsoluteFile(),
                     read.get(1).getSourceFile().getAbsoluteFile());
        // The system application survives the save, although setUserApps was given only user
        // applications.
        assertTrue(again.getSystemApplication("admin") != null);
    }

    @Test
    public void unknownElementInListIsRefused() throws Exception {
        // The element app has no place in the list, so the ScanException message must name it.
        write(new File(root, "config/server.xml"),
              "<server><app><name>x</name></app></server>");
        try {
            new J2EEDeployer().loadConfig();
            fail("loaded");
        } catch (com.fensalor.xml.reader.ScanException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("app"));
        }
    }

    /**
     * A WAR whose web.xml is not well-formed is refused with the parser's message; it is not
     * kept, and the deployer goes on.
     */
    @Test
    public void malformedWebXmlIsRefused() throws Exception {
        // A directory deployed in place, outside applications; its servlet element is never
        // closed.
        File war = new File(root, "in/bad.war");
        write(new File(war, "WEB-INF/web.xml"),
              "<?xml version=\"1.0\"?>\n<web-app version=\"2.5\">\n<servlet>\n</web-app>\n");
        J2EEDeployer deployer = new J2EEDeployer();
        try {
            deployer.deploy("bad", war.getAbsolutePath(), null, null, null, "auto",
                            null, null, null, null);
            fail("deployed");
        } catch (DeploymentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Deploying application bad failed: "));
            assertTrue(e.getMessage(), e.getMessage().contains("servlet"));
        }
        // After the failure, no application is registered and server.xml was never written.
        assertNull(deployer.getApplication("bad"));
        assertTrue(deployer.getUserApps().isEmpty());
        assertTrue(!new File(root, "config/server.xml").exists());

        // uploaded, the refused archive is not kept either
        try {
            // The same malformed descriptor, zipped into bytes and deployed as bad2; the upload's
            // directory applications/bad2 must not remain.
            deployer.deploy("bad2", war("<web-app><servlet></web-app>"), null, null, null, "auto",
                            null, null, null, null);
            fail("deployed");
        } catch (DeploymentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("servlet"));
        }
        assertTrue(!new File(root, "applications/bad2").exists());
    }

    /**
     * Zips a single WEB-INF/web.xml entry in memory, giving the archive bytes that the byte-array
     * form of deploy takes.
     */
    private static byte[] war(String webXml) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        out.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
        out.write(webXml.getBytes("UTF-8"));
        out.closeEntry();
        out.close();
        return bytes.toByteArray();
    }

    /**
     * The JSR-88 form (name, archive bytes, plan bytes, virtual host, base context, start type,
     * four unused): the archive goes into applications/name with the extension of its type, the
     * plan is its configuration; undeploy removes both and the list entry.
     */
    @Test
    public void uploadedBytesDeployAndUndeploy() throws Exception {
        J2EEDeployer deployer = new J2EEDeployer();
        final List<String> events = new ArrayList<String>();
        deployer.addNotificationListener(new NotificationListener() {
            public void handleNotification(Notification n, Object handback) {
                // Records the type and the state of each notification; one deploy is expected to
                // yield deploy.distribute with state 0 and then with state 1.
                events.add(n.getType() + " " + ((DeploymentNotification)n).getState());
            }
        }, null, null);
        // These plan bytes end up as applications/app-1/fensalor-application.xml, which becomes
        // the application's configuration path.
        byte[] plan = "<fensalor-application/>".getBytes("UTF-8");
        deployer.deploy("app-1", war("<web-app/>"), plan, "www.test", "/base", "manual",
                        null, null, null, null);

        File dir = new File(root, "applications/app-1");
        assertTrue(new File(dir, "app-1.war").isFile());
        J2EEApplication app = deployer.getApplication("app-1");
        assertEquals("manual", app.getStartType());
        assertEquals("www.test", app.getVirtualHost());
        assertEquals("/base", app.getBaseContext());
        assertEquals(new File(dir, "fensalor-application.xml").getAbsolutePath(), app.getConfigPath());
        assertEquals("[deploy.distribute 0, deploy.distribute 1]", events.toString());

        J2EEDeployer reread = new J2EEDeployer();
        reread.loadConfig();
        // The saved list holds the archive's path relative to the server root.
        assertEquals("applications/app-1/app-1.war", reread.getUserApps().get(0).getPath());

        // the manager's redeploy: the same name again replaces the application
        deployer.deploy("app-1", war("<web-app/>"), null, null, null, "manual",
                        null, null, null, null);
        // Deploying the same name again without a plan replaces the application and leaves it with
        // no configuration file.
        assertEquals(null, deployer.getApplication("app-1").getConfigPath());
        assertTrue(!new File(dir, "fensalor-application.xml").exists());

        // reDeploy keeps the settings (virtual host, load order) of the application it replaces
        deployer.getApplication("app-1").setLoadOn("7");
        // setLoadOn changed only the in-memory application. reDeploy must carry 7 over while
        // taking the new virtual host v.test, and it reports success as TRUE.
        assertEquals(Boolean.TRUE, deployer.reDeploy("app-1", null, null, "v.test", null, null, null, null));
        assertEquals("v.test", deployer.getApplication("app-1").getVirtualHost());
        assertEquals("7", deployer.getApplication("app-1").getLoadOn());
        // An unknown name gives FALSE rather than an exception.
        assertEquals(Boolean.FALSE, deployer.reDeploy("none", null, null, null, null, null, null, null));

        deployer.undeploy("app-1");
        assertTrue(!dir.exists());
        // Reloading the second deployer confirms that the list entry is gone from server.xml.
        reread.loadConfig();
        assertTrue(reread.getUserApps().isEmpty());
        try {
            // A second undeploy of the same name throws, with a message that names the
            // application.
            deployer.undeploy("app-1");
            fail("undeployed twice");
        } catch (DeploymentException e) {
            assertEquals("No application app-1 is deployed", e.getMessage());
        }
    }
}
