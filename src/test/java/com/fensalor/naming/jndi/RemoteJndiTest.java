/*
 * Starts one naming server for the whole class and, from this JVM, binds, looks up, lists and
 * unbinds values through two JNDI initial context factories and through URL names. Each factory's
 * run of check gives its names its own prefix, so the two runs share the server's root context
 * without meeting each other's bindings.
 */
package com.fensalor.naming.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A client JVM (this one) uses the server's naming service through JNDI.
 */
public class RemoteJndiTest {

    /**
     * Serializable, so that it can be bound in the naming service of another JVM.
     */
    public static class Value implements Serializable {
        public final String text;

        public Value(String text) {
            this.text = text;
        }
    }

    /**
     * Shared by every test: started once before them and stopped after all of them.
     */
    private static NamingServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new NamingServer();
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void bindsLooksUpListsAndUnbinds() throws Exception {
        check(new InitialContext(server.env(CNContextFactory.class.getName(), server.url())), "cn");
        // rmi: URLs are taken as iiop: by this factory
        check(new InitialContext(server.env("com.fensalor.jndi.InitialContextFactory",
            "rmi://127.0.0.1:" + server.port)), "rmi");
    }

    /**
     * The subcontext named by p + "sub" stays bound when the check ends; only the value is
     * unbound.
     */
    private void check(Context ic, String p) throws Exception {
        ic.bind(p + "value", new Value("v-" + p));
        Context sub = ic.createSubcontext(p + "sub");
        sub.bind("inner", new Value("in-" + p));

        assertEquals("v-" + p, ((Value) ic.lookup(p + "value")).text);
        assertEquals("in-" + p, ((Value) ic.lookup(p + "sub/inner")).text);
        assertTrue(ic.lookup(p + "sub") instanceof Context);

        Set<String> names = new HashSet<String>();
        NamingEnumeration<NameClassPair> list = ic.list("");
        // The root context may hold other names, so only the presence of this run's two names is
        // asserted.
        while (list.hasMore())
            names.add(list.next().getName());
        assertTrue(names.contains(p + "value") && names.contains(p + "sub"));

        ic.unbind(p + "value");
        try {
            ic.lookup(p + "value");
            fail("unbound name found");
        } catch (NameNotFoundException expected) {
        }
    }

    @Test
    public void urlNamesReachTheServersNamingService() throws Exception {
        Context ic = new InitialContext(server.env(CNContextFactory.class.getName(), server.url()));
        // rebind replaces an existing binding of the name instead of failing on it.
        ic.rebind("byurl", new Value("url"));

        // names with a scheme go to the URL contexts, whatever the initial context's provider is
        assertEquals("url", ((Value) ic.lookup(server.url() + "/byurl")).text);
        assertEquals("url", ((Value) ic.lookup(
            "corbaname::1.2@127.0.0.1:" + server.port + "#byurl")).text);
    }
}
