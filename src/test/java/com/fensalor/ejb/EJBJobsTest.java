package com.fensalor.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensalor.corba.rmi.Util;
import com.fensalor.corba.rmi.generator.StubGenerator;
import com.fensalor.ejb.beans.Calc;
import com.fensalor.ejb.beans.CalcHome;
import com.fensalor.ejb.beans.Counter;
import com.fensalor.ejb.beans.Greeter;
import com.fensalor.ejb.beans.Single;
import com.fensalor.ejb.beans.Timed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.ejb.Handle;
import javax.ejb.NoSuchEJBException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 1-6 of the EJB container: a bean jar made here is deployed on a server in a JVM of its own
 * (a copy of domains/default on free ports, a session cache of 2) and called from this JVM over
 * IIOP. The beans print what the container does to them on the server's console.
 */
public class EJBJobsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File domain;
    private static File console;
    private static Process server;
    private static int iiopPort;
    private static Context ctx;

    private static final String BEANS = "com/fensalor/ejb/beans/";

    @BeforeClass
    public static void deploy() throws Exception {
        domain = new File(tmp.getRoot(), "domain");
        copy(new File("domains/default").toPath(), domain.toPath());
        File conf = new File(domain, "config/fensalor.conf");
        String text = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("(NAME=\"[A-Za-z]*Port\"\\s+VALUE=\")\\d+(\")").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int port = freePort();
            // The first port of the file is the Muxer's, which serves IIOP.
            if (iiopPort == 0)
                iiopPort = port;
            m.appendReplacement(sb, "$1" + port + "$2");
        }
        m.appendTail(sb);
        text = sb.toString().replace("\"SessionCacheSize\" VALUE=\"1000\"", "\"SessionCacheSize\" VALUE=\"2\"")
            .replace("\"RedeliveryInterval\" VALUE=\"5000\"", "\"RedeliveryInterval\" VALUE=\"500\"");
        Files.write(conf.toPath(), text.getBytes(StandardCharsets.UTF_8));

        File deploy = new File(domain, "deploy");
        deploy.mkdirs();
        beanJar(new File(deploy, "ejbtest.jar"));
        start();
        await("[fensalor.application.ejbtest.jar] Service started.");

        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        env.put(Context.PROVIDER_URL, "iiop://localhost:" + iiopPort);
        ctx = new InitialContext(env);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null)
            server.destroyForcibly().waitFor();
    }

    /** Job 1: a stateless bean's remote business interface, looked up and called over IIOP. */
    @Test
    public void statelessRemoteBusinessCall() throws Exception {
        Greeter g = (Greeter) ctx.lookup(BEANS.replace('/', '.') + "GreeterBean");
        assertEquals(5, g.add(2, 3));
    }

    /** Job 2: create() on a remote home, a business call, and the handle serialized and reused. */
    @Test
    public void homeCreateAndHandle() throws Exception {
        CalcHome home = (CalcHome) PortableRemoteObject.narrow(ctx.lookup("ejb/Calc"), CalcHome.class);
        Calc calc = home.create();
        assertEquals(42, calc.mul(6, 7));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(calc.getHandle());
        out.close();
        // The stub class of the handle's object, as ejbgen gives it to clients.
        final String stubName = Util.stubName(Calc.class.getName());
        final byte[] stub = StubGenerator.generateStub(Calc.class, stubName);
        final ClassLoader stubs = new ClassLoader(getClass().getClassLoader()) {
            protected Class findClass(String name) throws ClassNotFoundException {
                if (name.equals(stubName))
                    return defineClass(name, stub, 0, stub.length);
                throw new ClassNotFoundException(name);
            }
        };
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                return Class.forName(desc.getName(), false, stubs);
            }
        };
        Handle handle = (Handle) in.readObject();
        Calc again = (Calc) PortableRemoteObject.narrow(handle.getEJBObject(), Calc.class);
        assertEquals(25, again.mul(5, 5));
    }

    /** Job 3: stateful state across calls, passivation and activation, and @Remove. */
    @Test
    public void statefulPassivatedAndRemoved() throws Exception {
        Counter[] cs = new Counter[4];
        for (int i = 0; i < cs.length; i++) {
            cs[i] = (Counter) ctx.lookup(BEANS.replace('/', '.') + "CounterBean");
            cs[i].increment(100 * (i + 1));
        }
        // Two of the four do not fit in the cache: they go to the session store.
        await("EJBTEST passivate");
        for (int i = 0; i < cs.length; i++)
            assertEquals(100 * (i + 1) + 1, cs[i].increment(1));
        await("EJBTEST activate");
        cs[0].done();
        try {
            cs[0].increment(1);
            throw new AssertionError("a removed bean answered");
        } catch (NoSuchEJBException expected) {
        }
    }

    /** Job 4: the @Startup singleton was created at deploy; its read and write locks are released. */
    @Test
    public void startupSingleton() throws Exception {
        String text = console();
        assertTrue(text, text.indexOf("EJBTEST singleton created")
                         < text.indexOf("[fensalor.application.ejbtest.jar] Service started."));
        Single s = (Single) ctx.lookup(BEANS.replace('/', '.') + "SingleBean");
        assertEquals("read", s.read());
        assertEquals("write", s.write());
        assertEquals("read", s.read());
    }

    /** Job 5: the interceptor wraps the result and the PostConstruct callback ran. */
    @Test
    public void interceptorAndLifecycleCallback() throws Exception {
        Greeter g = (Greeter) ctx.lookup(BEANS.replace('/', '.') + "GreeterBean");
        assertEquals("[Hello x]", g.greet("x"));
        await("EJBTEST GreeterBean PostConstruct");
    }

    /** Job 6: a timer fires, a rolled-back timeout is delivered again, a stored timer outlives a restart. */
    @Test
    public void timersFireRedeliverAndPersist() throws Exception {
        Timed t = (Timed) ctx.lookup(BEANS.replace('/', '.') + "TimedBean");
        t.start(500, "once");
        t.start(500, "rollback");
        await("EJBTEST timeout once");
        await("EJBTEST timeout rolled back rollback");
        await("EJBTEST timeout rollback");
        t.start(8000, "persist");

        server.destroy();
        server.waitFor();
        start();
        await("[fensalor.application.ejbtest.jar] Service started.");
        await("EJBTEST timeout persist");
    }

    //
    // The server
    //

    private static void start() throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (!a.startsWith("-agentlib:jdwp"))
                cmd.add(a);
        }
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("-Dcom.fensalor.home=.");
        cmd.add("-Dcom.fensalor.domain.home=" + domain.getPath());
        cmd.add("com.fensalor.server.Main");
        console = new File(tmp.getRoot(), "console-" + System.nanoTime() + ".txt");
        server = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(console).start();
    }

    private static String console() throws IOException {
        return new String(Files.readAllBytes(console.toPath()), StandardCharsets.UTF_8);
    }

    private static void await(String text) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            if (console().contains(text))
                return;
            if (!server.isAlive())
                break;
            Thread.sleep(100);
        }
        throw new AssertionError("no \"" + text + "\" on the console:\n" + console());
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(t);
                else if (!p.toString().contains(File.separator + "logs" + File.separator))
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The bean classes of com.fensalor.ejb.beans, and an ejb-jar.xml for the EJB 2.x bean. */
    private static void beanJar(File jar) throws IOException {
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry("META-INF/ejb-jar.xml"));
        String p = BEANS.replace('/', '.');
        out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<ejb-jar xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\">\n"
            + " <enterprise-beans>\n  <session>\n   <ejb-name>Calc</ejb-name>\n"
            + "   <home>" + p + "CalcHome</home>\n   <remote>" + p + "Calc</remote>\n"
            + "   <ejb-class>" + p + "CalcBean</ejb-class>\n"
            + "   <session-type>Stateless</session-type>\n   <transaction-type>Container</transaction-type>\n"
            + "  </session>\n </enterprise-beans>\n</ejb-jar>\n").getBytes(StandardCharsets.UTF_8));
        String[] names = { "Greeter", "GreeterBean", "Brackets", "Calc", "CalcHome", "CalcBean", "Counter",
                           "CounterBean", "Single", "SingleBean", "Timed", "TimedBean" };
        for (String n : names) {
            String entry = BEANS + n + ".class";
            out.putNextEntry(new JarEntry(entry));
            InputStream in = EJBJobsTest.class.getClassLoader().getResourceAsStream(entry);
            byte[] buf = new byte[4096];
            for (int k; (k = in.read(buf)) > 0; )
                out.write(buf, 0, k);
            in.close();
        }
        out.close();
    }
}
