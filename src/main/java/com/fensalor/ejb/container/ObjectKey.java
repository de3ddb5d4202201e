package com.fensalor.ejb.container;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Object ID for identifying session and entity objects.
 */
public final class ObjectKey implements Serializable, Cloneable {

    /** Object id for remote proxy. */
    public static final byte OID_REMOTE   = (byte)0xA1;

    /** Object id for business proxy. */
    public static final byte OID_BUSINESS = (byte)0xA2;

    private byte[]				oid;
    /**
     * 0 means not yet computed. A key whose hash really is 0 is rehashed on every call.
     */
    private transient int		hash = 0;
    /**
     * Transient, so a deserialized key has a null container. It then equals only keys that also
     * have a null container.
     */
    private transient Container	container;

    /** Constructor. Automatically called by the serialization runtime. */
    public ObjectKey() {
        oid = new byte[0];
    }

    /** Creates an ObjectKey from the specified oid. */
    public ObjectKey(byte[] oid) {
        // Keeps the caller's array without copying. Only the offset/length constructor takes a
        // copy.
        this.oid = oid;
    }

    /** Creates an ObjectKey from the specified oid. */
    public ObjectKey(byte[] oid, int off, int len) {
        this.oid = new byte[len];
        System.arraycopy(oid, off, this.oid, 0, len);
    }

    /** Creates an ObjectKey from the specified oid. */
    public ObjectKey(byte[] oid, Container container) {
        this.oid = oid;
        this.container = container;
    }

    /** Returns the object id of this object. */
    public byte[] getBytes() {
        return oid;
    }

    /** Returns true if this objectkey equals to the specified object. */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj instanceof ObjectKey) {
            ObjectKey that = (ObjectKey)obj;

            // Containers are compared by identity. Equal bytes under different containers are
            // different keys.
            if (container != that.container)
                return false;

            byte[] oid1 = this.oid;
            byte[] oid2 = that.oid;
            int len1 = oid1.length;
            int len2 = oid2.length;
            if (len1 != len2) {
                return false;
            }
            else {
                for (int i = 0; i < len1; i++)
                    if (oid1[i] != oid2[i])
                        return false;
            }
            return true;
        }
        return false;
    }

    /** Returns the hash code for this objectkey. */
    public int hashCode() {
        int h = hash;
        if (h == 0) {
            byte[] oid = this.oid;
            int len = oid.length;
            for (int i = 0; i < len; i++)
                h = 31 * h + (0xff & (int)oid[i]);
            // identityHashCode(null) is 0, so a key without a container hashes on its bytes alone.
            h += System.identityHashCode(container);
            hash = h;
        }
        return h;
    }

    /** Returns the string representation of this object key. */
    public String toString() {
        // Decodes the bytes with the platform default charset.
        return new String(oid);
    }

    public Object clone() {
        try {
            // Shallow copy: the clone shares the oid array and container and keeps the cached
            // hash.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error("clone failed");
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        byte[] b = oid;
        // The length is written as 16 bits and read back unsigned, so only oids of up to 65535
        // bytes survive a round trip.
        out.writeShort(b.length);
        out.write(b);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        // hash stays 0 after reading and is recomputed lazily.
        oid = b;
    }
}
