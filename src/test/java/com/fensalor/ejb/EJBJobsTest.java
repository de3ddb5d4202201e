package com.fensalor.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.corba.rmi.Util;
import com.fensalor.corba.rmi.generator.StubGenerator;
import com.fensalor.ejb.beans.Calc;
import com.fensalor.ejb.beans.CalcHome;
import com.fensalor.ejb.beans.Counter;
import com.fensalor.ejb.beans.Greeter;
import com.fensalor.ejb.beans.Refused;
import com.fensalor.ejb.beans.Single;
import com.fensalor.ejb.beans.Timed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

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
 * The EJB container: a bean jar made here is deployed on a server in a JVM of its own
 * (a copy of domains/default on free ports, a session cache of 2) and called from this JVM over
 * IIOP. The beans print what the container does to them on the server's console.
 */
public class EJBJobsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static EjbServer server;
    private static Context ctx;

    private static final String BEANS = "com/fensalor/ejb/beans/";

    @BeforeClass
    public static void deploy() throws Exception {
        server = new EjbServer(tmp.getRoot(), "\"SessionCacheSize\" VALUE=\"1000\"", "\"SessionCacheSize\" VALUE=\"2\"",
            "\"RedeliveryInterval\" VALUE=\"5000\"", "\"RedeliveryInterval\" VALUE=\"500\"");
        beanJar();
        server.start();
        server.await("[fensalor.application.ejbtest.jar] Service started.");

        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        env.put(Context.PROVIDER_URL, "iiop://localhost:" + server.muxPort);
        ctx = new InitialContext(env);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null)
            server.kill();
    }

    /** A stateless bean's remote business interface, looked up and called over IIOP. */
    @Test
    public void statelessRemoteBusinessCall() throws Exception {
        Greeter g = (Greeter) ctx.lookup(BEANS.replace('/', '.') + "GreeterBean");
        assertEquals(5, g.add(2, 3));
    }

    /** create() on a remote home, a business call, and the handle serialized and reused. */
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

    /** Stateful state across calls, passivation and activation, and @Remove. */
    @Test
    public void statefulPassivatedAndRemoved() throws Exception {
        Counter[] cs = new Counter[4];
        for (int i = 0; i < cs.length; i++) {
            cs[i] = (Counter) ctx.lookup(BEANS.replace('/', '.') + "CounterBean");
            cs[i].increment(100 * (i + 1));
        }
        // Two of the four do not fit in the cache: they go to the session store.
        server.await("EJBTEST passivate");
        for (int i = 0; i < cs.length; i++)
            assertEquals(100 * (i + 1) + 1, cs[i].increment(1));
        server.await("EJBTEST activate");
        cs[0].done();
        try {
            cs[0].increment(1);
            throw new AssertionError("a removed bean answered");
        } catch (NoSuchEJBException expected) {
        }
    }

    /** The @Startup singleton was created at deploy; its read and write locks are released. */
    @Test
    public void startupSingleton() throws Exception {
        String text = server.console();
        assertTrue(text, text.indexOf("EJBTEST singleton created")
                         < text.indexOf("[fensalor.application.ejbtest.jar] Service started."));
        Single s = (Single) ctx.lookup(BEANS.replace('/', '.') + "SingleBean");
        assertEquals("read", s.read());
        assertEquals("write", s.write());
        assertEquals("read", s.read());
    }

    /** A singleton whose PostConstruct requires a new transaction is created and answers. */
    @Test
    public void singletonPostConstructRequiresNew() throws Exception {
        Single s = (Single) ctx.lookup(BEANS.replace('/', '.') + "TxSingleBean");
        assertEquals("write", s.write());
    }

    /**
     * The interceptor wraps the result, the PostConstruct and PreDestroy callbacks run, and
     * the bean's transaction is rolled back (status 4) after a system exception but committed
     * (status 3) after an application exception.
     */
    @Test
    public void interceptorCallbacksAndTransactionOutcome() throws Exception {
        Greeter g = (Greeter) ctx.lookup(BEANS.replace('/', '.') + "GreeterBean");
        assertEquals("[Hello x]", g.greet("x"));
        server.await("EJBTEST GreeterBean PostConstruct");
        Counter c = (Counter) ctx.lookup(BEANS.replace('/', '.') + "CounterBean");
        c.increment(7);
        c.done();
        server.await("EJBTEST CounterBean PreDestroy 7");

        try {
            g.fail(false);
            fail("no exception");
        } catch (Refused expected) {
        }
        server.await("EJBTEST application exception, status 3");
        try {
            g.fail(true);
            fail("no exception");
        } catch (RuntimeException expected) {
        }
        server.await("EJBTEST system exception, status 4");
    }

    /** A timer fires, a rolled-back timeout is delivered again, a stored timer outlives a restart. */
    @Test
    public void timersFireRedeliverAndPersist() throws Exception {
        Timed t = (Timed) ctx.lookup(BEANS.replace('/', '.') + "TimedBean");
        t.start(500, "once");
        t.start(500, "rollback");
        server.await("EJBTEST timeout once");
        server.await("EJBTEST timeout rolled back rollback");
        server.await("EJBTEST timeout rollback");
        t.start(8000, "persist");

        server.stop();
        server.start();
        server.await("[fensalor.application.ejbtest.jar] Service started.");
        server.await("EJBTEST timeout persist");
    }

    /** The bean classes of com.fensalor.ejb.beans, and an ejb-jar.xml for the EJB 2.x bean. */
    private static void beanJar() throws IOException {
        String p = BEANS.replace('/', '.');
        List<String> entries = new ArrayList<String>();
        entries.add("META-INF/ejb-jar.xml");
        entries.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<ejb-jar xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\">\n"
            + " <enterprise-beans>\n  <session>\n   <ejb-name>Calc</ejb-name>\n"
            + "   <home>" + p + "CalcHome</home>\n   <remote>" + p + "Calc</remote>\n"
            + "   <ejb-class>" + p + "CalcBean</ejb-class>\n"
            + "   <session-type>Stateless</session-type>\n   <transaction-type>Container</transaction-type>\n"
            + "  </session>\n </enterprise-beans>\n</ejb-jar>\n");
        String[] names = { "Greeter", "GreeterBean", "GreeterBean$1", "Refused", "Brackets", "Calc", "CalcHome",
                           "CalcBean", "Counter", "CounterBean", "Single", "SingleBean", "TxSingleBean", "Timed",
                           "TimedBean" };
        for (String n : names) {
            entries.add(BEANS + n + ".class");
            entries.add(null);
        }
        server.archive("ejbtest.jar", entries.toArray(new String[0]));
    }
}
