/*
 * Implements Xid on top of a CORBA otid_t whose tid array holds the global transaction id followed
 * by the branch qualifier, with bqual_length marking where the branch starts. Factory methods
 * build new ids, derive branches of an existing id, or import ids from an otid_t, a foreign Xid or
 * a byte form, which toBytes writes back. Equality and the cached hash compare the tid bytes, and
 * getXidIgnoreFormatID gives a key that leaves formatID out of the comparison.
 */
package com.fensalor.transaction.ots;

import com.fensalor.util.Hex;
import com.fensalor.util.Uuid;

import java.io.Serializable;

import javax.transaction.xa.Xid;

import org.omg.CosTransactions.otid_t;

public final class XID implements Xid, Serializable {
    /**
     * An id with formatID -1 and an empty tid, so both id getters return empty arrays.
     */
    public static final XID NULL_XID = new XID();

    public static final int JTS_FORMAT_ID = 4871251;

    private transient XID_IgnoreFormatID ignoreFormatId;

    public static XID create() {
        otid_t otid = new otid_t();
        otid.formatID = JTS_FORMAT_ID;

        byte[] global = Uuid.create().toByteArray();
        // global and branch are the same array, so the tid carries the UUID bytes twice and the
        // branch qualifier equals the global id.
        byte[] branch = global;

        otid.tid = new byte[global.length + branch.length];
        System.arraycopy(global, 0, otid.tid, 0, global.length);
        System.arraycopy(branch, 0, otid.tid, global.length, branch.length);
        otid.bqual_length = branch.length;

        return new XID(otid);
    }

    /**
     * The inputs are copied into a new tid, so later changes to the caller's arrays do not affect
     * the id.
     */
    public static XID create(int formatId, byte[] global, byte[] branch) {
        otid_t otid = new otid_t();
        otid.formatID = formatId;
        otid.bqual_length = branch.length;
        otid.tid = new byte[global.length + branch.length];
        System.arraycopy(global, 0, otid.tid, 0, global.length);
        System.arraycopy(branch, 0, otid.tid, global.length, branch.length);
        return new XID(otid);
    }

    /**
     * Keeps the format and global id of xid and adds a fresh UUID as the branch, so branches made
     * this way share the global part.
     */
    public static XID createBranch(Xid xid) {
        otid_t otid = new otid_t();
        otid.formatID = xid.getFormatId();

        byte[] global = xid.getGlobalTransactionId();
        byte[] branch = Uuid.create().toByteArray();

        otid.tid = new byte[global.length + branch.length];
        System.arraycopy(global, 0, otid.tid, 0, global.length);
        System.arraycopy(branch, 0, otid.tid, global.length, branch.length);
        otid.bqual_length = branch.length;

        return new XID(otid);
    }

    /**
     * The branch qualifier is the suffix followed by a UUID. For example, a 4-byte global id, a
     * 2-byte suffix and an n-byte UUID give a tid of 6 + n bytes with bqual_length 2 + n; an empty
     * suffix gives the same layout as createBranch(xid).
     */
    public static XID createBranch(Xid xid, byte[] suffix) {
        otid_t otid = new otid_t();
        otid.formatID = xid.getFormatId();

        byte[] global = xid.getGlobalTransactionId();
        byte[] branch = Uuid.create().toByteArray();

        otid.tid = new byte[global.length + suffix.length + branch.length];
        System.arraycopy(global, 0, otid.tid, 0, global.length);
        if ( suffix.length > 0 ) {
            System.arraycopy(suffix, 0, otid.tid, global.length, suffix.length);
        }
        System.arraycopy(branch, 0, otid.tid, global.length + suffix.length, branch.length);
        otid.bqual_length = suffix.length + branch.length;

        return new XID(otid);
    }

    public static XID importOtid(otid_t otid) {
        otid_t tmp = new otid_t();
        tmp.formatID = otid.formatID;
        tmp.bqual_length = otid.bqual_length;
        tmp.tid = otid.tid.clone();
        return new XID(tmp);
    }

    /**
     * An XID is returned as is, not copied; any other Xid is rebuilt from its three parts, so the
     * result can equal, and be looked up against, XIDs created here.
     */
    public static XID importXid(Xid xid) {
        if ( xid instanceof XID ) {
            return (XID) xid;
        }

        otid_t otid = new otid_t();
        byte[] global = xid.getGlobalTransactionId();
        byte[] branch = xid.getBranchQualifier();
        otid.formatID = xid.getFormatId();
        otid.bqual_length = branch.length;
        otid.tid = new byte[global.length + branch.length];
        System.arraycopy(global, 0, otid.tid, 0, global.length);
        System.arraycopy(branch, 0, otid.tid, global.length, branch.length);
        return new XID(otid);
    }

    /**
     * Reverses toBytes: four little-endian bytes of formatID, four of bqual_length, then the tid.
     * For example, leading bytes 01 02 00 00 give formatID 0x0201 = 513. Input shorter than 8
     * bytes throws ArrayIndexOutOfBoundsException.
     */
    public static XID importXid(byte[] bytes) {
        otid_t otid = new otid_t();
        int i = 0;
        otid.formatID = (bytes[i++] & 0xFF) | ((bytes[i++] & 0xFF) << 8) | ((bytes[i++] & 0xFF) << 16) | ((bytes[i++] & 0xFF) << 24);
        otid.bqual_length = (bytes[i++] & 0xFF) | ((bytes[i++] & 0xFF) << 8) | ((bytes[i++] & 0xFF) << 16) | ((bytes[i++] & 0xFF) << 24);
        otid.tid = new byte[bytes.length - 8];
        System.arraycopy(bytes, 8, otid.tid, 0, otid.tid.length);
        return new XID(otid);
    }

    private otid_t otid;

    private transient int hash = 0;

    private XID() {
        otid = new otid_t();
        otid.formatID = -1;
        otid.bqual_length = 0;
        otid.tid = new byte[0];
    }

    private XID(otid_t otid) {
        this.otid = otid;
    }

    /**
     * Returns the held otid_t itself, which XID_IgnoreFormatID also shares.
     */
    public otid_t otid() {
        return otid;
    }

    public int getFormatId() {
        return otid.formatID;
    }

    /**
     * Both id getters return new arrays on each call, so callers may modify them freely.
     */
    public byte[] getGlobalTransactionId() {
        int n = otid.tid.length - otid.bqual_length;
        byte[] global = new byte[n];
        System.arraycopy(otid.tid, 0, global, 0, n);
        return global;
    }

    public byte[] getBranchQualifier() {
        int offset = otid.tid.length - otid.bqual_length;
        byte[] branch = new byte[otid.bqual_length];
        System.arraycopy(otid.tid, offset, branch, 0, otid.bqual_length);
        return branch;
    }

    /**
     * Only equal to another XID; a foreign Xid with the same content is not equal until it is
     * passed through importXid.
     */
    public boolean equals(Object object) {
        if ( object == this ) {
            return true;
        }

        if ( !(object instanceof XID) ) {
            return false;
        }

        otid_t other = ((XID) object).otid;

        if ( this.otid.formatID != other.formatID
          || this.otid.tid.length != other.tid.length
          || this.otid.bqual_length != other.bqual_length ) {
            return false;
        }

        int k = this.otid.tid.length;
        for ( int i = 0; i < k; i++ ) {
            if ( this.otid.tid[i] != other.tid[i] ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Hashes the tid only and leaves formatID to equals. A result of 0 cannot be told apart from
     * "not yet computed", so it is recomputed each call, and because the field is transient the
     * cache starts over after deserialization. For example, tid {1, 2} gives 31 * 1 + 2 = 33.
     */
    public int hashCode() {
        int h = hash;
        if ( h == 0 ) {
            int k = otid.tid.length;
            for ( int i = 0; i < k; i++ ) {
                h = 31 * h + (otid.tid[i] & 0xFF);
            }
            hash = h;
        }
        return h;
    }

    public String toString() {
        int k = otid.tid.length - otid.bqual_length;
        return "XID:" + Hex.toHexString(otid.tid, 0, k) + '/' + Hex.toHexString(otid.tid, k, otid.bqual_length);
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[8 + otid.tid.length];
        int i = 0;

        bytes[i++] = (byte) otid.formatID;
        bytes[i++] = (byte) (otid.formatID >> 8);
        bytes[i++] = (byte) (otid.formatID >> 16);
        bytes[i++] = (byte) (otid.formatID >> 24);
        bytes[i++] = (byte) otid.bqual_length;
        bytes[i++] = (byte) (otid.bqual_length >> 8);
        bytes[i++] = (byte) (otid.bqual_length >> 16);
        bytes[i++] = (byte) (otid.bqual_length >> 24);

        System.arraycopy(otid.tid, 0, bytes, 8, otid.tid.length);
        return bytes;
    }

    public XID_IgnoreFormatID getXidIgnoreFormatID() {
        if ( ignoreFormatId == null ) {
            ignoreFormatId = new XID_IgnoreFormatID(this);
        }
        return ignoreFormatId;
    }
}
