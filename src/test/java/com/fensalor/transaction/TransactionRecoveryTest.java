package com.fensalor.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * With EnableTxLog=true, a server stopped hard after prepare completes the transaction from
 * logs/tx when it starts again.
 */
public class TransactionRecoveryTest {
    @Test
    public void preparedTransactionIsCommittedAfterRestart() throws Exception {
        TxTestServer server = new TxTestServer("EnableTxLog", "true");
        File store = new File(server.domain, "rm");
        store.mkdirs();

        server.run("crash", store.getPath());
        assertEquals(server.toString(), 3, server.exitCode);
        assertTrue(new File(store, "a.prepared").isFile());
        assertTrue(new File(store, "b.prepared").isFile());
        String[] log = new File(server.domain, "logs/tx").list();
        assertTrue(server.toString(), log != null && log.length > 0);

        // The scenario hands the resources to recovery in place of the JDBC service, which would
        // otherwise hand its (here no) XA data sources first and end recovery without them.
        server.removeService("com.fensalor.jdbc.JDBCService");
        server.run("recover", store.getPath());
        assertEquals(server.toString(), "true", server.result("started"));
        String recovered = server.result("recovered");
        assertTrue(server.toString(), recovered != null && recovered.contains("a.commit") && recovered.contains("b.commit"));
        for (String rm : new String[] { "a", "b" }) {
            assertTrue(new File(store, rm + ".committed").isFile());
            assertFalse(new File(store, rm + ".prepared").exists());
        }
    }
}
