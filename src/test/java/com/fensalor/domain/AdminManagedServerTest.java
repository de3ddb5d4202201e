package com.fensalor.domain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensalor.web.session.DomainServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import org.junit.After;
import org.junit.Test;

/**
 * An admin server and a managed server, two domain copies on loopback. A server
 * started with -Dcom.fensalor.admin.url joins only once the admin server lists it; the admin
 * server then lists it as started, reaches it over JMX, lists it as stopped once it has left, and
 * keeps the list in servers.xml.
 */
public class AdminManagedServerTest {
    private File dir;
    private DomainServer admin;
    private DomainServer managed;

    @After
    public void cleanUp() throws Exception {
        DomainServer.destroy(managed, null);
        DomainServer.destroy(admin, dir);
    }

    @Test
    public void managedServerJoinsAndAdminListsItsState() throws Exception {
        dir = Files.createTempDirectory("fensalor-domains").toFile();
        admin = new DomainServer(new File(dir, "admin"));
        managed = new DomainServer(new File(dir, "managed"));
        admin.start();
        String adminUrl = "-Dcom.fensalor.admin.url=iiop://127.0.0.1:" + admin.muxPort + " -p admin";
        // a server the admin server does not list can't join
        managed.start(adminUrl);
        assertTrue(managed.console(), managed.console().contains("The managed server could be trusted."));
        managed.stop();

        Map<String, Object> env = new HashMap<String, Object>();
        env.put(JMXConnector.CREDENTIALS, new String[] {"admin", "admin"});
        env.put(Context.URL_PKG_PREFIXES, "com.fensalor.naming.jndi.url");
        JMXConnector connector = JMXConnectorFactory.connect(
            new JMXServiceURL(ServerConfig.getJMXServiceURL("127.0.0.1", admin.muxPort)), env);
        try {
            MBeanServerConnection mbs = connector.getMBeanServerConnection();
            ServerConfig entry = new ServerConfig();
            entry.setName("managed");
            entry.addAttribute(ServerConfig.ADDRESS, "127.0.0.1");
            entry.addAttribute(ServerConfig.PORT, String.valueOf(managed.muxPort));
            entry.addAttribute(ServerConfig.USER, "admin");
            entry.addAttribute(ServerConfig.PASSWORD, "admin");
            mbs.invoke(DomainService.OBJECT_NAME, "addServer", new Object[] {entry}, new String[] {ServerConfig.class.getName()});
            managed.start(adminUrl);
            assertTrue(managed.console(), managed.console().contains("[fensalor.service.Domain] Service started."));
            assertEquals("managed=true", state(mbs, "managed", "managed=true"));
            // the admin server invokes the managed server's service manager
            Object[] registered = (Object[]) mbs.invoke(DomainService.OBJECT_NAME, "invoke",
                new Object[] {new ObjectName("DefaultDomain:type=ServiceManager"), "isRegistered",
                    new Object[] {DomainService.OBJECT_NAME}, new String[] {ObjectName.class.getName()},
                    new String[] {"managed"}},
                new String[] {ObjectName.class.getName(), String.class.getName(), Object[].class.getName(),
                    String[].class.getName(), String[].class.getName()});
            assertArrayEquals(new Object[] {Boolean.TRUE}, registered);

            managed.stop();
            assertEquals("managed=false", state(mbs, "managed", "managed=false"));
        } finally {
            connector.close();
        }
        // the admin server keeps its list in servers.xml of its domain
        admin.stop();
        String saved = new String(Files.readAllBytes(new File(admin.domain, "servers.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("<SERVER NAME=\"managed\">")
            && saved.contains("<ATTRIBUTE NAME=\"Port\" VALUE=\"" + managed.muxPort + "\"/>"));
    }

    /**
     * The entry of the admin server's list for the server: its name and whether it answers the
     * admin server's ping, asked again for a while until it is the expected one.
     */
    private static String state(MBeanServerConnection mbs, String name, String expected) throws Exception {
        String found = null;
        for (long end = System.currentTimeMillis() + 15000; !expected.equals(found) && System.currentTimeMillis() < end; ) {
            List<?> servers = (List<?>) mbs.invoke(DomainService.OBJECT_NAME, "listAllServers", new Object[0], new String[0]);
            for (Object o : servers) {
                ServerConfig s = (ServerConfig) o;
                if (s.getName().equals(name))
                    found = s.getName() + "=" + s.isStarted();
                else
                    assertTrue(s.getName(), s.isAdminRole() && s.isStarted());
            }
            if (!expected.equals(found))
                Thread.sleep(200);
        }
        return found;
    }
}
