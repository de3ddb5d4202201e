package com.fensalor.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fensalor.corba.ORBManager;

import java.io.File;

import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.ResourceHelper;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryHelper;

/**
 * A client ORB begins a transaction through the server's TransactionFactory (initial
 * reference "TransactionService"); two server-side resources registered with its coordinator are
 * prepared and committed when the client commits.
 */
public class OtsJobTest {
    @Test
    public void clientOrbCommitsServerSideResources() throws Exception {
        TxTestServer server = new TxTestServer();
        File done = new File(server.domain, "done");
        server.start("ots", done.getPath());
        String ior1 = server.await("ior.r1"), ior2 = server.await("ior.r2");
        assertNotNull(server.toString(), ior2);
        try {
            ORB orb = ORBManager.getORB("127.0.0.1", server.port);
            TransactionFactory factory = TransactionFactoryHelper.narrow(
                    orb.resolve_initial_references("TransactionService"));
            Control control = factory.create(30);
            Coordinator coord = control.get_coordinator();
            coord.register_resource(ResourceHelper.narrow(orb.string_to_object(ior1)));
            coord.register_resource(ResourceHelper.narrow(orb.string_to_object(ior2)));
            control.get_terminator().commit(true);
        } finally {
            done.createNewFile();
        }
        assertEquals(server.toString(), "[r1.prepare, r2.prepare, r1.commit, r2.commit]", server.await("ots"));
        server.waitFor();
    }
}
