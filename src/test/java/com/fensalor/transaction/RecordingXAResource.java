/*
 * Records every XA call by name into a static list shared with RecordingResource, guarded by
 * locking the list itself. With a store folder, prepare writes the Xid to name.prepared and syncs
 * it to disk; commit or rollback delete that file and write name.committed or name.rolledback;
 * recover reads name.prepared back, so a branch prepared before a JVM halt shows up on the next
 * run.
 */
package com.fensalor.transaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A test resource manager: records each call as "name.op" in a shared list. With a store folder,
 * prepared branches are kept in a file as a real resource manager keeps them across a crash, and
 * recover() reports them.
 */
public class RecordingXAResource implements XAResource {
    /**
     * Any reader of this list must synchronize on it too, as record does.
     */
    public static final List<String> calls = new ArrayList<String>();
    /** When set, the first commit() stops the JVM at once (a hard stop after prepare). */
    public static volatile boolean haltOnCommit = false;

    private final String name;
    private final File store;

    public RecordingXAResource(String name, File store) {
        this.name = name;
        this.store = store;
    }

    private void record(String op) {
        synchronized (calls) {
            calls.add(name + "." + op);
        }
    }

    private File prepared() {
        return new File(store, name + ".prepared");
    }

    public void start(Xid xid, int flags) { record("start"); }
    public void end(Xid xid, int flags) { record("end"); }

    public int prepare(Xid xid) throws XAException {
        record("prepare");
        if (store != null)
            write(prepared(), xid);
        return XA_OK;
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        // halt skips shutdown hooks and never returns, and it comes before record and the file
        // changes, so the prepared file stays behind for recover.
        if (haltOnCommit)
            Runtime.getRuntime().halt(3);
        record(onePhase ? "commit1" : "commit");
        if (store != null) {
            prepared().delete();
            write(new File(store, name + ".committed"), xid);
        }
    }

    public void rollback(Xid xid) throws XAException {
        record("rollback");
        if (store != null) {
            prepared().delete();
            write(new File(store, name + ".rolledback"), xid);
        }
    }

    public void forget(Xid xid) { record("forget"); }

    public Xid[] recover(int flag) throws XAException {
        // At most one branch is reported, and the flag is ignored.
        if (store == null || !prepared().isFile())
            return new Xid[0];
        try {
            byte[] b = Files.readAllBytes(prepared().toPath());
            // The lengths are single signed bytes, which suffices since XA ids and qualifiers are
            // at most 64 bytes.
            int glen = b[4], blen = b[5];
            byte[] g = new byte[glen], q = new byte[blen];
            System.arraycopy(b, 6, g, 0, glen);
            System.arraycopy(b, 6 + glen, q, 0, blen);
            // Masking each byte with 0xff stops sign extension: a stored byte FF would otherwise
            // become -1 and spread ones over all higher bits.
            int fmt = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
            return new Xid[] { new SimpleXid(fmt, g, q) };
        } catch (IOException e) {
            throw new XAException(XAException.XAER_RMERR);
        }
    }

    /**
     * Only this very instance counts as the same resource manager.
     */
    public boolean isSameRM(XAResource other) { return other == this; }
    public int getTransactionTimeout() { return 0; }
    public boolean setTransactionTimeout(int seconds) { return false; }

    private static void write(File f, Xid xid) throws XAException {
        try {
            FileOutputStream out = new FileOutputStream(f);
            int fmt = xid.getFormatId();
            // Layout: four bytes of format id, high byte first, one byte each for the two lengths,
            // then the global id and the qualifier; format 0x01020304 with 3- and 2-byte ids gives
            // 01 02 03 04 03 02 followed by 5 id bytes.
            out.write(new byte[] { (byte) (fmt >> 24), (byte) (fmt >> 16), (byte) (fmt >> 8), (byte) fmt,
                    (byte) xid.getGlobalTransactionId().length, (byte) xid.getBranchQualifier().length });
            out.write(xid.getGlobalTransactionId());
            out.write(xid.getBranchQualifier());
            // Syncing before prepare returns XA_OK makes the record survive a hard stop right
            // after prepare.
            out.getFD().sync();
            out.close();
        } catch (IOException e) {
            throw new XAException(XAException.XAER_RMERR);
        }
    }

    public static class SimpleXid implements Xid {
        private final int fmt;
        private final byte[] gtrid, bqual;

        public SimpleXid(int fmt, byte[] gtrid, byte[] bqual) {
            this.fmt = fmt;
            this.gtrid = gtrid;
            this.bqual = bqual;
        }

        public int getFormatId() { return fmt; }
        public byte[] getGlobalTransactionId() { return gtrid; }
        public byte[] getBranchQualifier() { return bqual; }
    }
}
