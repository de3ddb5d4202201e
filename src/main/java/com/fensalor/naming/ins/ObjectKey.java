/*
 * Wraps an object id's bytes so it can serve as a map key that compares by content; string ids are
 * encoded as UTF-8 and toString decodes them the same way. The array is stored and returned as
 * given, not copied, so it must not change while used as a key.
 */
package com.fensalor.naming.ins;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.omg.CORBA.INTERNAL;

/**
 * POA对象ID的键，在Map中按字节内容比较
 */
final class ObjectKey implements Serializable {

    private byte[] oid;
    /**
     * Cached hash; transient, so a deserialized key recomputes it, and zero means not yet
     * computed.
     */
    private transient int hash = 0;

    ObjectKey(byte[] oid) {
        this.oid = oid;
    }

    ObjectKey(String oid) {
        try {
            this.oid = oid.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new INTERNAL();
        }
    }

    public byte[] getBytes() {
        return oid;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        else if (obj instanceof ObjectKey) {
            ObjectKey oKey = (ObjectKey) obj;
            return Arrays.equals(this.oid, oKey.oid);
        } else
            return false;
    }

    public int hashCode() {
        int h = hash;
        if (h == 0) {
            int len = oid.length;
            for (int i = 0; i < len; i++)
                h = 31 * h + (oid[i] & 0xFF);
            hash = h;
        }
        return h;
    }

    public String toString() {
        try {
            return new String(oid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new INTERNAL();
        }
    }
}
