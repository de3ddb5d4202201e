package com.fensalor.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The transaction service, run in one server JVM through the server's own
 * TransactionManager (see TxScenario).
 */
public class TransactionJobsTest {
    private static TxTestServer server;

    @BeforeClass
    public static void runServer() throws Exception {
        server = new TxTestServer().run("jobs");
        assertEquals(server.toString(), "true", server.result("started"));
        assertEquals(server.toString(), null, server.result("error"));
    }

    private static List<String> calls(String key) {
        String s = server.result(key);
        assertTrue(server.toString(), s != null && s.startsWith("[") && s.endsWith("]"));
        return Arrays.asList(s.substring(1, s.length() - 1).split(", "));
    }

    private static void assertBefore(List<String> calls, String first, String then) {
        assertTrue(calls + ": " + first, calls.contains(first));
        assertTrue(calls + ": " + then, calls.contains(then));
        assertTrue(calls.toString(), calls.indexOf(first) < calls.indexOf(then));
    }

    @Test
    public void transactionObjectsAreBoundInJndi() {
        assertEquals("true", server.result("lookup.UserTransaction"));
        assertEquals("true", server.result("lookup.TransactionManager"));
        assertEquals("true", server.result("lookup.TransactionSynchronizationRegistry"));
    }

    /** Two resources are prepared, then committed; a synchronization sees both ends. */
    @Test
    public void twoResourcesCommitInTwoPhases() {
        List<String> calls = calls("twophase");
        for (String prepare : new String[] { "a.prepare", "b.prepare" })
            for (String commit : new String[] { "a.commit", "b.commit" })
                assertBefore(calls, prepare, commit);
        assertBefore(calls, "a.end", "a.prepare");
        assertEquals("before after:" + javax.transaction.Status.STATUS_COMMITTED, server.result("sync"));
        assertEquals("true", server.result("afterCommit"));
    }

    /** A single resource is committed in one phase, without prepare. */
    @Test
    public void oneResourceCommitsInOnePhase() {
        assertEquals(Arrays.asList("a.start", "a.end", "a.commit1"), calls("onephase"));
    }

    /** Rollback, and setRollbackOnly before commit, roll both resources back. */
    @Test
    public void rollbackAndRollbackOnlyRollBothBack() {
        for (String key : new String[] { "rollback", "rollbackOnly" }) {
            List<String> calls = calls(key);
            assertTrue(calls.toString(), calls.contains("a.rollback") && calls.contains("b.rollback"));
            assertFalse(calls.toString(), calls.contains("a.prepare") || calls.contains("a.commit"));
        }
    }

    /** A transaction that outlives its timeout is rolled back; commit then fails. */
    @Test
    public void timedOutTransactionIsRolledBack() {
        assertEquals(Arrays.asList("a.start", "a.end", "a.rollback"), calls("timeout"));
        assertEquals("RollbackException", server.result("timeout.commit"));
    }

    /** Suspend leaves the thread without a transaction; another thread resumes and commits it. */
    @Test
    public void suspendedTransactionResumesOnAnotherThread() {
        assertEquals("true", server.result("suspend.none"));
        assertEquals("true [c.start, c.end, c.commit1]", server.result("resume.other"));
    }

    /** An imported Xid transaction is prepared and committed through XATerminator. */
    @Test
    public void xaTerminatorCompletesImportedTransaction() {
        assertEquals("true", server.result("xa.released"));
        assertEquals("0", server.result("xa.prepare"));
        List<String> calls = calls("xa");
        assertBefore(calls, "a.prepare", "a.commit");
        assertBefore(calls, "b.prepare", "b.commit");
    }

    /** XATerminator rolls back an imported transaction after its prepare. */
    @Test
    public void xaTerminatorRollsBackPreparedTransaction() {
        List<String> calls = calls("xa.rollback");
        assertBefore(calls, "a.prepare", "a.rollback");
    }

    /** A rollback vote of the imported branch reaches XATerminator's caller as XA_RBROLLBACK. */
    @Test
    public void xaTerminatorPrepareThrowsRollbackVote() {
        assertEquals("XAException 100 [n.start, n.end, n.prepare]", server.result("xa.voteRollback"));
    }

    /** A resource whose prepare throws is rolled back with the others. */
    @Test
    public void resourceWhosePrepareFailsIsRolledBack() {
        List<String> calls = calls("prepareFails");
        assertTrue(calls.toString(), calls.contains("f.rollback") && calls.contains("b.rollback"));
    }

    /** A heuristic hazard in commit reaches the caller as HeuristicMixedException. */
    @Test
    public void heuristicHazardIsReportedAsMixed() {
        assertEquals("HeuristicMixedException", server.result("hazard.tx"));
        assertEquals("HeuristicMixedException", server.result("hazard.tm"));
    }
}
