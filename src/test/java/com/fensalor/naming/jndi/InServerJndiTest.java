package com.fensalor.naming.jndi;

import static org.junit.Assert.assertEquals;

import javax.naming.InitialContext;

import org.junit.Test;

/**
 * In the server, new InitialContext() binds and resolves java:/ names.
 * java:comp/env needs a component's invocation, which a servlet of the web container gives.
 */
public class InServerJndiTest {

    @Test
    public void javaSlashNamesResolveInTheServer() throws Exception {
        NamingServer server = new NamingServer(JavaNamespaceProbe.class.getName());
        server.start();
        try {
            InitialContext ic = new InitialContext(
                server.env(CNContextFactory.class.getName(), server.url()));
            assertEquals("local javax.naming.InitialContext", ic.lookup("probe/javaslash"));
        } finally {
            server.stop();
        }
    }

    /** A subcontext made two levels down is named by its parent's name and the last atom. */
    @Test
    public void subcontextTwoLevelsDownKeepsItsName() throws Exception {
        TransientContext root = new TransientContext("java:", new LocalContextProvider(), null);
        root.createSubcontext("a");
        assertEquals("java:/a/b", root.createSubcontext("a/b").getNameInNamespace());
    }
}
