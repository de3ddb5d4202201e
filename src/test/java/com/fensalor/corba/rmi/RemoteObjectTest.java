package com.fensalor.corba.rmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.naming.jndi.CNContextFactory;
import com.fensalor.naming.jndi.NamingServer;
import com.fensalor.util.DynamicClassLoader;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.Test;

/**
 * A remote object exported in the server is called from this client JVM through a stub
 * generated at run time (no _Hello_Stub class exists in the sources).
 */
public class RemoteObjectTest {

    @Test
    public void callsAnExportedObjectThroughAGeneratedStub() throws Exception {
        NamingServer server = new NamingServer(HelloService.class.getName());
        server.start();
        try {
            InitialContext ic = new InitialContext(
                server.env(CNContextFactory.class.getName(), server.url()));
            Hello hello = (Hello) PortableRemoteObject.narrow(ic.lookup("hello"), Hello.class);

            assertTrue(hello.getClass().getName().endsWith("_Hello_Stub"));
            assertTrue(hello.getClass().getClassLoader() instanceof DynamicClassLoader);
            assertEquals("Hello, client", hello.greet("client"));
            assertArrayEquals(new long[] { 2, -8 }, hello.twice(new long[] { 1, -4 }));
            try {
                hello.fail("no");
                fail("no exception");
            } catch (HelloException expected) {
                assertEquals("no", expected.getMessage());
            }
        } finally {
            server.stop();
        }
    }
}
