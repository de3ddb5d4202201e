/*
 * Builds both ends of a CORBA naming service in one JVM. A server ORB on a free persistent port
 * registers a TransientNamingContext as its NameService initial reference. A client ORB reaches it
 * through a corbaloc URL and narrows the reference to JNamingContext. The test uses that stub to
 * bind, resolve, list and unbind remotely, and both ORBs are destroyed after the class.
 */
package com.fensalor.naming.ins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.naming.ins.ext.BoundObjectHelper;
import com.fensalor.naming.ins.ext.JNamingContext;
import com.fensalor.naming.ins.ext.JNamingContextHelper;
import com.fensalor.server.ServerProcess;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.PortableServer.POA;

/**
 * The server side of remote JNDI: the naming root a NameService serves (a TransientNamingContext
 * behind the "NameService" POA), reached from a second ORB over IIOP through corbaloc and the
 * JNamingContext stub.
 */
public class NamingOverIIOPTest {

    /**
     * Static, set once in start and shared by the test and stop.
     */
    private static ORB server, client;
    private static JNamingContext root;

    @BeforeClass
    public static void start() throws Exception {
        // The RMI-IIOP delegate of the JDK 8 ORB, which the server's ORBFactory hands to
        // corba.rmi.Util; the spec jar's own default needs --add-opens java.base/java.io on JDK 17.
        System.setProperty("javax.rmi.CORBA.UtilClass", "com.sun.corba.se.impl.javax.rmi.CORBA.Util");
        // A free port fixed as the persistent server port, so the corbaloc URL built below can
        // name it.
        int port = ServerProcess.freePort();
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.sun.corba.se.impl.orb.ORBImpl");
        props.put("org.omg.CORBA.ORBSingletonClass", "com.sun.corba.se.impl.orb.ORBSingleton");
        props.put("com.sun.CORBA.ORBServerHost", "127.0.0.1");
        props.put("com.sun.CORBA.POA.ORBPersistentServerPort", String.valueOf(port));
        props.put("com.sun.CORBA.POA.ORBServerId", "10000");
        server = ORB.init(new String[0], props);
        ((POA) server.resolve_initial_references("RootPOA")).the_POAManager().activate();

        ContextManager ctxmgr = ContextManager.newInstance(server, "NameService");
        TransientNamingContext tctx = new TransientNamingContext(ctxmgr,
            (POA) server.resolve_initial_references("RootPOA"));
        tctx.setNamespace("");
        ((com.sun.corba.se.spi.orb.ORB) server).register_initial_reference("NameService", tctx.getRef());

        Properties cprops = new Properties();
        cprops.put("org.omg.CORBA.ORBClass", "com.sun.corba.se.impl.orb.ORBImpl");
        cprops.put("org.omg.CORBA.ORBSingletonClass", "com.sun.corba.se.impl.orb.ORBSingleton");
        // The client gets no server host or port, since it only makes outgoing calls.
        client = ORB.init(new String[0], cprops);
        // Narrowing to JNamingContext gives the to_name, bind_value and resolve_str operations
        // that the test calls.
        root = JNamingContextHelper.narrow(
            client.string_to_object("corbaloc:iiop:1.2@127.0.0.1:" + port + "/NameService"));
    }

    @AfterClass
    public static void stop() {
        client.destroy();
        server.destroy();
    }

    @Test
    public void bindsValuesAndSubcontextsRemotely() throws Exception {
        byte[] value = { 1, 2, 3 };
        // to_name turns a string into a name; a slash separates its components, as in sub/inner.
        root.bind_value(root.to_name("greeting"), value);
        NamingContext sub = root.bind_new_context(root.to_name("sub"));
        // Binding sub/inner through the root puts the value into the subcontext, where the resolve
        // of inner through sub finds it.
        root.bind_value(root.to_name("sub/inner"), new byte[] { 9 });

        assertArrayEquals(value, BoundObjectHelper.narrow(root.resolve_str("greeting")).value());
        assertTrue(root.resolve_str("sub")._is_a(NamingContextHelper.id()));
        assertArrayEquals(new byte[] { 9 },
            BoundObjectHelper.narrow(sub.resolve(root.to_name("inner"))).value());

        BindingListHolder bl = new BindingListHolder();
        // Up to 10 bindings come back in the list; greeting and sub are the only entries at the
        // root, since inner sits under sub.
        root.list(10, bl, new BindingIteratorHolder());
        assertEquals(2, bl.value.length);

        // After unbind, resolving the same name must raise NotFound.
        root.unbind(root.to_name("greeting"));
        try {
            root.resolve_str("greeting");
            fail("unbound name resolved");
        } catch (NotFound expected) {
        }
    }
}
