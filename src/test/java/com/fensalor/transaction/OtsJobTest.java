/*
 * Two transaction tests against the CORBA ORB. The first starts a separate server, takes the
 * stringified references of two recording resources it publishes, begins a transaction through the
 * factory resolved from the client ORB, registers both resources with its coordinator and commits,
 * then expects the server's call record to show both prepares before both commits. The second
 * serializes an OTS policy stub bound to a local servant and reads it back twenty times, checking
 * that each copy answers and that the thread count stays nearly flat.
 */
package com.fensalor.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.corba.ORBManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.OTSPolicy;
import org.omg.CosTransactions.OTSPolicyPOA;
import org.omg.CosTransactions.ResourceHelper;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryHelper;
import org.omg.CosTransactions._OTSPolicyStub;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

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
            // The argument is the transaction timeout in seconds.
            Control control = factory.create(30);
            Coordinator coord = control.get_coordinator();
            coord.register_resource(ResourceHelper.narrow(orb.string_to_object(ior1)));
            coord.register_resource(ResourceHelper.narrow(orb.string_to_object(ior2)));
            // commit(true) asks for heuristic outcomes to be reported; it drives the commit over
            // both registered resources.
            control.get_terminator().commit(true);
        } finally {
            // The done file, whose path the server was started with, is created even when a client
            // step throws.
            done.createNewFile();
        }
        // Both prepares must come before any commit, each pair in registration order.
        assertEquals(server.toString(), "[r1.prepare, r2.prepare, r1.commit, r2.commit]", server.await("ots"));
        server.waitFor();
    }

    /** Policy stubs read back from an object stream work through this JVM's ORB, not one each. */
    @Test
    public void deserializedPolicyStubsUseTheProcessOrb() throws Exception {
        ORB orb = ORBManager.getORB();
        POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        _OTSPolicyStub stub = new _OTSPolicyStub();
        // The stub takes the delegate of a reference activated on the root POA, so it is bound to
        // this JVM's ORB before it is written out.
        stub._set_delegate(((ObjectImpl) poa.servant_to_reference(new OTSPolicyPOA() {
            public short tpv() { return 0; }
            public int policy_type() { return 56; }
            public Policy copy() { return null; }
            public void destroy() { }
        }))._get_delegate());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(stub);
        int threads = Thread.activeCount();
        for (int i = 0; i < 20; i++) {
            OTSPolicy read = (OTSPolicy) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            assertEquals(56, read.policy_type());
        }
        // If each read-back stub brought up an ORB of its own, twenty reads would add threads;
        // fewer than ten new ones passes.
        assertTrue(Thread.activeCount() + " threads, " + threads + " before", Thread.activeCount() < threads + 10);
    }
}
