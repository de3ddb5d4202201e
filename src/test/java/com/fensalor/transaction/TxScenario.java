/*
 * Boots the server inside this JVM, runs the scenario named by the first argument, and reports
 * each outcome as a "RESULT key value" line on standard output for the parent test to parse. The
 * resources record their calls in the static list RecordingXAResource.calls, and calls() takes and
 * clears a snapshot of it, so each result holds only the calls made since the previous snapshot.
 * The jobs cases run in order on one TransactionManager and reuse resources a and b, so each case
 * relies on the one before it leaving no transaction behind. The crash and recover runs are two
 * separate JVMs that share one store directory.
 */
package com.fensalor.transaction;

import com.fensalor.corba.ORBManager;
import com.fensalor.server.Config;
import com.fensalor.server.ServerProcess;
import com.fensalor.transaction.jta.TransactionManagerImpl;
import com.fensalor.transaction.ots.RecoveryManager;

import java.io.File;
import java.util.Arrays;

import javax.naming.InitialContext;
import javax.resource.spi.XATerminator;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionSynchronizationRegistry;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * Main class of the server JVM that TransactionJobsTest starts: boots the server on the domain
 * given by com.fensalor.domain.home, runs one scenario through the TransactionManager that
 * TransactionService set up, and prints "RESULT key value" lines.
 */
public class TxScenario {
    /**
     * started is true only when boot succeeded and a TransactionManager is configured. It is
     * printed before any scenario runs, so the test can tell a boot failure from a scenario
     * failure. An unknown first argument runs no scenario.
     */
    public static void main(String[] args) throws Exception {
        boolean started = ServerProcess.boot();
        TransactionManager tm = Config.getTransactionManager();
        result("started", started && tm != null);
        try {
            if ("jobs".equals(args[0]))
                jobs(tm);
            else if ("crash".equals(args[0]))
                crash(tm, new File(args[1]));
            else if ("recover".equals(args[0]))
                recover(new File(args[1]));
            else if ("ots".equals(args[0]))
                ots(new File(args[1]));
        } catch (Throwable t) {
            // Any Throwable, errors included, is printed and reported as "error" rather than
            // escaping main, so the flush and halt below still run.
            t.printStackTrace(System.out);
            result("error", t);
        }
        // Flushed first because halt ends the JVM at once and skips shutdown hooks, which also
        // means running server threads cannot keep it alive; the crash scenario ends before this
        // point, and TransactionRecoveryTest expects exit code 3 from it.
        System.out.flush();
        Runtime.getRuntime().halt(0);
    }

    /**
     * A null value prints as "null".
     */
    static void result(String key, Object value) {
        System.out.println("RESULT " + key + " " + value);
    }

    /**
     * Reading and clearing happen under one lock, so a call that another thread (the resume thread
     * or a timeout) adds between toString and clear cannot be lost; the "[x, y]" form is what
     * TransactionJobsTest splits on ", ".
     */
    static String calls() {
        synchronized (RecordingXAResource.calls) {
            String s = RecordingXAResource.calls.toString();
            RecordingXAResource.calls.clear();
            return s;
        }
    }

    static void jobs(final TransactionManager tm) throws Exception {
        InitialContext ctx = new InitialContext();
        result("lookup.UserTransaction", ctx.lookup("java:comp/UserTransaction") instanceof UserTransaction);
        // Compared by identity: JNDI must return the very instance Config holds, not merely some
        // TransactionManager.
        result("lookup.TransactionManager", ctx.lookup("java:/TransactionManager") == tm);
        result("lookup.TransactionSynchronizationRegistry",
                ctx.lookup("java:comp/TransactionSynchronizationRegistry") instanceof TransactionSynchronizationRegistry);

        // two resources, two-phase; a synchronization sees both ends
        XAResource a = new RecordingXAResource("a", null), b = new RecordingXAResource("b", null);
        tm.begin();
        Transaction tx = tm.getTransaction();
        tx.enlistResource(a);
        tx.enlistResource(b);
        // Records "before " and then "after:" plus the status, so a good commit yields "before
        // after:" followed by STATUS_COMMITTED.
        final StringBuilder sync = new StringBuilder();
        tx.registerSynchronization(new Synchronization() {
            public void beforeCompletion() { sync.append("before "); }
            public void afterCompletion(int status) { sync.append("after:" + status); }
        });
        tm.commit();
        result("twophase", calls());
        result("sync", sync);
        result("afterCommit", tm.getStatus() == Status.STATUS_NO_TRANSACTION);

        // Only one resource is enlisted, and the test expects start, end and a one-phase commit
        // with no prepare.
        tm.begin();
        tm.getTransaction().enlistResource(a);
        tm.commit();
        result("onephase", calls());

        tm.begin();
        tm.getTransaction().enlistResource(a);
        tm.getTransaction().enlistResource(b);
        tm.rollback();
        result("rollback", calls());

        tm.begin();
        tm.getTransaction().enlistResource(a);
        tm.getTransaction().enlistResource(b);
        tm.setRollbackOnly();
        try {
            // setRollbackOnly must make commit throw RollbackException; if commit returns,
            // "committed" is printed, which fails the test's list-format check.
            tm.commit();
            result("rollbackOnly", "committed");
        } catch (RollbackException e) {
            result("rollbackOnly", calls());
        }

        // a transaction that outlives its timeout
        tm.setTransactionTimeout(1);
        // The timeout of 1 second is shorter than the 2.5 second sleep, so it has fired before
        // commit; a setting of 0 afterwards restores the default timeout for the cases that
        // follow.
        tm.begin();
        tm.getTransaction().enlistResource(a);
        Thread.sleep(2500);
        result("timeout.status", tm.getStatus());
        try {
            tm.commit();
            result("timeout.commit", "committed");
        } catch (RollbackException e) {
            result("timeout.commit", "RollbackException");
        }
        result("timeout", calls());
        tm.setTransactionTimeout(0);

        // suspend here, resume and commit on another thread
        tm.begin();
        // suspend returns the transaction and detaches it from this thread, so getTransaction must
        // then be null.
        final Transaction suspended = tm.suspend();
        result("suspend.none", tm.getTransaction() == null);
        final XAResource c = new RecordingXAResource("c", null);
        final StringBuilder other = new StringBuilder();
        Thread t = new Thread() {
            public void run() {
                try {
                    tm.resume(suspended);
                    other.append(tm.getTransaction() == suspended);
                    tm.getTransaction().enlistResource(c);
                    tm.commit();
                } catch (Exception e) {
                    other.append(e);
                }
            }
        };
        t.start();
        // join comes before reading other, so the thread's appends are visible here and its calls
        // are already in the list.
        t.join();
        result("resume.other", other + " " + calls());

        // an imported Xid, completed through XATerminator
        TransactionManagerImpl tmi = (TransactionManagerImpl) tm;
        RecordingXAResource.SimpleXid xid = new RecordingXAResource.SimpleXid(4711, "gtrid-7".getBytes(), "bq-1".getBytes());
        // The cast gives access to recreate, release and getXATerminator, which the
        // TransactionManager interface lacks; recreate binds a transaction for the imported xid to
        // this thread.
        tmi.recreate(xid, 30000);
        tm.getTransaction().enlistResource(a);
        tm.getTransaction().enlistResource(b);
        tm.getTransaction().delistResource(a, XAResource.TMSUCCESS);
        tm.getTransaction().delistResource(b, XAResource.TMSUCCESS);
        // Delisting with TMSUCCESS and then releasing detaches the transaction from the thread,
        // leaving completion to the XATerminator; prepare must return 0, the value of XA_OK.
        tmi.release(xid);
        result("xa.released", tm.getTransaction() == null);
        XATerminator xt = tmi.getXATerminator();
        result("xa.prepare", xt.prepare(xid));
        xt.commit(xid, false);
        result("xa", calls());

        // the superior decides rollback after the imported branch was prepared
        RecordingXAResource.SimpleXid xid2 = new RecordingXAResource.SimpleXid(4711, "gtrid-8".getBytes(), "bq-1".getBytes());
        tmi.recreate(xid2, 30000);
        tm.getTransaction().enlistResource(a);
        tm.getTransaction().delistResource(a, XAResource.TMSUCCESS);
        tmi.release(xid2);
        // Prepared first, so the rollback applies to a prepared branch; an XAException is recorded
        // with its code, which fails the test's "[...]" check instead of going unseen.
        xt.prepare(xid2);
        try {
            xt.rollback(xid2);
            result("xa.rollback", calls());
        } catch (XAException e) {
            result("xa.rollback", "XAException " + e.errorCode + " " + calls());
        }

        // the imported branch votes rollback in its prepare
        RecordingXAResource.SimpleXid xid3 = new RecordingXAResource.SimpleXid(4711, "gtrid-9".getBytes(), "bq-1".getBytes());
        tmi.recreate(xid3, 30000);
        XAResource n = new RecordingXAResource("n", null) {
            // Records its prepare and then votes rollback, so the test expects
            // XATerminator.prepare to throw with that code after start, end and prepare.
            public int prepare(Xid xid) throws XAException {
                super.prepare(xid);
                throw new XAException(XAException.XA_RBROLLBACK);
            }
        };
        tm.getTransaction().enlistResource(n);
        tm.getTransaction().delistResource(n, XAResource.TMSUCCESS);
        tmi.release(xid3);
        try {
            result("xa.voteRollback", "returned " + xt.prepare(xid3) + " " + calls());
        } catch (XAException e) {
            result("xa.voteRollback", "XAException " + e.errorCode + " " + calls());
        }

        // a resource whose prepare fails is still rolled back
        tm.begin();
        tm.getTransaction().enlistResource(new RecordingXAResource("f", null) {
            // Throws an unchecked exception rather than an XAException; commit must still end in
            // RollbackException with both f and b rolled back.
            public int prepare(Xid xid) throws XAException {
                super.prepare(xid);
                throw new IllegalStateException("prepare fails");
            }
        });
        tm.getTransaction().enlistResource(b);
        try {
            tm.commit();
            result("prepareFails", "committed");
        } catch (RollbackException e) {
            result("prepareFails", calls());
        }

        // a commit whose outcome is partly unknown is reported as mixed, not as rolled back
        XAResource h = new RecordingXAResource("h", null) {
            // Records its commit and then reports a heuristic hazard, which the caller must see as
            // HeuristicMixedException.
            public void commit(Xid xid, boolean onePhase) throws XAException {
                super.commit(xid, onePhase);
                throw new XAException(XAException.XA_HEURHAZ);
            }
        };
        // Runs the same case twice: "tx" commits through the Transaction after suspend, "tm"
        // through the TransactionManager; the exception's simple name is recorded.
        for (String via : new String[] { "tx", "tm" }) {
            tm.begin();
            tm.getTransaction().enlistResource(a);
            tm.getTransaction().enlistResource(h);
            try {
                if ("tx".equals(via))
                    tm.suspend().commit();
                else
                    tm.commit();
                result("hazard." + via, "committed");
            } catch (Exception e) {
                result("hazard." + via, e.getClass().getSimpleName());
            }
        }
        // Only clears the list; the hazard calls are not reported.
        calls();
    }

    /** Prepares two resources, then stops the JVM hard in the first commit. */
    static void crash(TransactionManager tm, File store) throws Exception {
        // The store directory keeps the prepared state on disk, where the restart test finds
        // a.prepared and b.prepared.
        tm.begin();
        tm.getTransaction().enlistResource(new RecordingXAResource("a", store));
        tm.getTransaction().enlistResource(new RecordingXAResource("b", store));
        // Set only after enlistment, so the prepare calls run normally and only the commit halts.
        RecordingXAResource.haltOnCommit = true;
        tm.commit();
        result("crash", "not stopped");
    }

    /**
     * Serves two OTS resources from the server ORB and prints their references; once the client
     * has created the file "done", prints the calls they received.
     */
    static void ots(File done) throws Exception {
        // The POA manager must be activated, or calls to the servants are not served.
        POA poa = POAHelper.narrow(ORBManager.getORB().resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        for (String name : new String[] { "r1", "r2" }) {
            org.omg.CORBA.Object ref = poa.servant_to_reference(new RecordingResource(name));
            result("ior." + name, ORBManager.getORB().object_to_string(ref));
        }
        System.out.flush();
        // Polls every 50 ms for at most 60 s; whether "done" appeared is not checked, so on
        // timeout the calls so far are printed anyway.
        long end = System.currentTimeMillis() + 60000;
        while (!done.exists() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        result("ots", calls());
    }

    /** Hands the resources to recovery, as the JDBC service does with its XA data sources. */
    static void recover(File store) throws Exception {
        // New resource objects over the same store directory as the crashed run; the restart test
        // expects a.commit and b.commit here.
        RecoveryManager.recoverXAResources(Arrays.<XAResource>asList(
                new RecordingXAResource("a", store), new RecordingXAResource("b", store)));
        result("recovered", calls());
    }
}
