/*
 * Two ClusterManagerImpl instances in this JVM form one cluster over loopback. The @Before method
 * sets the JGroups system properties, starts the managers one after the other, each on its own
 * port, and polls until both views hold two members and b has a paired member. Each test then
 * works on the replicant manager, the distributed state or the RPC calls of these two. The @After
 * method stops whichever managers are still set.
 */
package com.fensalor.cluster.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.cluster.spi.CallMode;
import com.fensalor.cluster.spi.ReplicantListener;
import com.fensalor.cluster.spi.ReplicantManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two cluster managers in this JVM on the default domain's JGroups stack, on loopback: what the
 * EJB fail-over (replicants) and replicated state rest on.
 */
public class ClusterManagerImplTest {
    private ClusterManagerImpl a;
    private ClusterManagerImpl b;

    @Before
    public void join() throws Exception {
        int pa = freePort();
        int pb = freePort();
        // nanoTime gives each run its own cluster name, so members left over from another run do
        // not share the group.
        String cluster = "TestCluster" + System.nanoTime();
        System.setProperty("jgroups.bind_addr", "127.0.0.1");
        // Both managers read the same list, which names both ports, so each finds the other
        // whichever starts first.
        System.setProperty("jgroups.tcpping.initial_hosts", "127.0.0.1[" + pa + "],127.0.0.1[" + pb + "]");
        a = start(cluster, "nodeA", pa);
        b = start(cluster, "nodeB", pb);
        long end = System.currentTimeMillis() + 30000;
        // Polls every 100 ms for up to 30000 ms. The paired name is awaited too, because the RPC
        // test asserts it at once.
        while (a.getView().size() < 2 || b.getView().size() < 2 || b.getPairedServerName() == null) {
            assertTrue("the two members did not see each other", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    private static ClusterManagerImpl start(String cluster, String name, int port) throws Exception {
        // The port is a JVM-wide property read during init, so it is set just before each
        // manager's init.
        System.setProperty("jgroups.tcp.start_port", String.valueOf(port));
        ClusterManagerImpl m = new ClusterManagerImpl(cluster);
        m.setServerName(name);
        m.setRequestTimeout(10000);
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        m.init(null, new File("domains/default/config/jgroups.xml"));
        return m;
    }

    @After
    public void leave() throws Exception {
        // b goes first. A test that already stopped a sets it to null, so it is not stopped twice.
        if (b != null)
            b.clusterStop();
        if (a != null)
            a.clusterStop();
    }

    @Test
    public void replicantsOfALeavingMemberGoAndTheNextIsMaster() throws Exception {
        ReplicantManager<String, String> ra = a.getReplicantManager("EJB");
        ReplicantManager<String, String> rb = b.getReplicantManager("EJB");
        final List<String> removed = new CopyOnWriteArrayList<String>();
        rb.registerReplicantListener(new ReplicantListener() {
            public void replicantAdded(Object key, String node, Object value, boolean local) {
            }
            public void replicantRemoved(Object key, String node, Object value, boolean local) {
                removed.add(key + "=" + value + (local ? " local" : " remote"));
            }
        });
        // Both managers register under one key, so each view holds two replicants of "bean".
        ra.addReplicant("bean", "A");
        rb.addReplicant("bean", "B");

        assertEquals(2, rb.getReplicantCount("bean"));
        assertEquals(2, ra.getReplicants("bean", new String[0]).length);
        assertEquals("B", rb.getLocalReplicant("bean"));
        // the first member of the view holding the key is the master
        assertTrue(ra.isMasterReplica("bean"));
        assertFalse(rb.isMasterReplica("bean"));

        a.clusterStop();
        // Cleared so that leave() skips it.
        a = null;
        long end = System.currentTimeMillis() + 30000;
        // A's replicant goes only after b sees the view change, so this polls instead of checking
        // once.
        while (rb.getReplicantCount("bean") != 1) {
            assertTrue("the replicant of the member that left stayed", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        // Exactly one removal reached b's listener: A's value, reported as not local.
        assertEquals("[bean=A remote]", removed.toString());
        assertTrue(rb.isMasterReplica("bean"));
    }

    @Test
    public void distributedStateReplicatesChangesAlsoThroughTheKeySet() throws Exception {
        Map<String, String> da = a.getDistributedState("names");
        Map<String, String> db = b.getDistributedState("names");
        da.put("x", "1");
        da.put("y", "2");
        // Read right after put, so this expects the put to have reached b before put returned.
        assertEquals("1", db.get("x"));
        assertEquals(2, db.size());

        // JDK ConcurrentHashMap's key set removes through the map's remove, which replicates
        db.keySet().remove("x");
        assertNull(da.get("x"));
        assertEquals("2", da.get("y"));
    }

    /** An RPC handler: called by name through the cluster manager. */
    public static class Echo {
        private final String node;

        public Echo(String node) {
            this.node = node;
        }

        public String echo(String text) {
            return node + ":" + text;
        }
    }

    /** What session replication calls: the paired member, and a member by its server name. */
    @Test
    public void callsReachThePairedMemberAndANamedOne() throws Exception {
        a.registerRPCHandler("Echo", new Echo("nodeA"));
        b.registerRPCHandler("Echo", new Echo("nodeB"));
        // The parameter types let the handler method be found by name and signature.
        Class[] types = { String.class };

        assertEquals("nodeB", a.getPairedServerName());
        Object[] replies = a.invokeSessionCluster("Echo", "echo", new Object[] { "x" }, types,
                                                  CallMode.SYNCHRONOUS, true);
        // Only the paired member answers, so the array holds one reply.
        assertEquals("[nodeB:x]", Arrays.toString(replies));
        // The endpoint is looked up by the server name given in setServerName.
        assertEquals("nodeA:y", b.invoke(b.getEndpoint("nodeA"), "Echo", "echo",
                                         new Object[] { "y" }, types, CallMode.SYNCHRONOUS));
        // An asynchronous call waits for no replies and yields null.
        assertNull(a.invokeCluster("Echo", "echo", new Object[] { "z" }, types,
                                   CallMode.ASYNCHRONOUS, true));
    }

    private static int freePort() throws Exception {
        return com.fensalor.server.ServerProcess.freePort();
    }
}
