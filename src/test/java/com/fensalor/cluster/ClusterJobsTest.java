package com.fensalor.cluster;

import static org.junit.Assert.assertEquals;

import com.fensalor.net.Discovery;
import com.fensalor.net.Endpoint;

import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Two servers on this machine, started with the README's command on two copies of the default
 * domain with clustering turned on, joining one cluster on loopback.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterJobsTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    private static ClusterNode a;
    private static ClusterNode b;
    private static String cluster;
    private static int groupPort;

    @BeforeClass
    public static void startBoth() throws Exception {
        cluster = "TestCluster" + System.nanoTime();
        groupPort = ClusterNode.freeUdpPort();
        a = new ClusterNode(dir.getRoot(), "nodeA");
        b = new ClusterNode(dir.getRoot(), "nodeB");
        a.configure(cluster, groupPort, a, b);
        b.configure(cluster, groupPort, a, b);
        a.start();
        a.awaitConsole(" is running", 120);
        b.start();
        b.awaitConsole(" is running", 120);
    }

    @AfterClass
    public static void stopBoth() throws Exception {
        if (b != null)
            b.stop();
        if (a != null)
            a.stop();
    }

    /** Job 6: discovery of the cluster lists both servers (their Muxer endpoints). */
    @Test
    public void discoveryListsBothServers() throws Exception {
        Endpoint[] found = Discovery.discover(Discovery.DEFAULT_GROUP_ADDRESS, groupPort, cluster, 5000);
        Set<Integer> ports = new HashSet<Integer>();
        for (Endpoint e : found)
            ports.add(e.getPort());
        assertEquals(2, found.length);
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(a.muxerPort, b.muxerPort)), ports);
    }

    /** The servers answer only discovery requests that name their cluster. */
    @Test
    public void discoveryOfAnotherClusterFindsNone() throws Exception {
        assertEquals(0, Discovery.discover(Discovery.DEFAULT_GROUP_ADDRESS, groupPort,
                                           "Other" + cluster, 1000).length);
    }

    /** Job 1: both servers log each other; stopping one is seen by the other. */
    @Test
    public void membersLogEachOtherAndSeeAStop() throws Exception {
        a.awaitConsole("Member nodeB joined the cluster", 30);
        a.awaitConsole("Member nodeA is paired with member nodeB", 30);
        b.awaitConsole("Member nodeB is paired with member nodeA", 30);
        b.stop();
        a.awaitConsole("Member nodeB left the cluster", 30);
    }
}
