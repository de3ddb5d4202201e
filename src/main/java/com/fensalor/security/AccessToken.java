/*
 * Carries a signed statement that a user id and principal were authenticated from a given client
 * host, under a random Uuid. Code in the package builds a token, signs it with a DSA private key
 * and encodes it to bytes. decode turns those bytes back into a token, and verify then checks it
 * against the matching public key. The signed content comes from makeDataBytes and leaves the
 * signature out. Both sign and verify borrow Signature objects from one static pool shared by all
 * tokens and return them afterwards. Serialization is hand-written, so every field is transient
 * and written in a fixed order.
 */
package com.fensalor.security;

import com.fensalor.util.Pool;
import com.fensalor.util.Uuid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

public final class AccessToken
    implements Serializable
{
    /**
     * Used only by decode, which fills the fields through readObject.
     */
    private AccessToken()
    {
    }

    AccessToken(String userid, Principal principal, String clientHost)
    {
        // Each token gets a fresh Uuid, the only field that hashCode uses.
        uid = Uuid.create();
        this.userid = userid;
        this.principal = principal;
        this.clientHost = clientHost;
    }

    Uuid getId()
    {
        return uid;
    }

    public String getPrincipalName()
    {
        return userid;
    }

    public Principal getPrincipal()
    {
        return principal;
    }

    public String getClientHost()
    {
        return clientHost;
    }

    /**
     * Two tokens are equal only when every field matches and their signatures match byte for byte.
     * An unsigned token, whose signature is empty, therefore never equals a signed copy of itself.
     */
    public boolean equals(Object oth)
    {
        if (oth == this) {
            return true;
        }

        if (! (oth instanceof AccessToken)) {
            return false;
        }

        AccessToken at = (AccessToken)oth;
        if (! uid.equals(at.uid)) {
            return false;
        }

        if (! userid.equals(at.userid)) {
            return false;
        }

        if (! principal.equals(at.principal)) {
            return false;
        }

        if (! clientHost.equals(at.clientHost)) {
            return false;
        }

        if (signature.length != at.signature.length) {
            return false;
        }

        for (int i = 0; i < signature.length; i ++)
        {
            if (signature[i] != at.signature[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Consistent with equals, because equal tokens always share the same uid.
     */
    public int hashCode()
    {
        return uid.hashCode();
    }

    /**
     * Field order here is the wire format. readObject must read in the same order. The signature
     * goes out as an int length followed by its bytes, so an unsigned token writes length 0.
     */
    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        uid.write(out);
        out.writeUTF(userid);
        out.writeObject(principal);
        out.writeUTF(clientHost);
        out.writeInt(signature.length);
        out.write(signature);
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        uid = Uuid.read(in);
        userid = in.readUTF();
        principal = (Principal)in.readObject();
        clientHost = in.readUTF();
        signature = new byte[in.readInt()];
        in.readFully(signature);
    }

    /**
     * Calls writeObject directly on a fresh stream, so the bytes are a stream header followed by
     * the custom field layout, not a full serialized object. Only decode can read them back. An
     * IOException is rethrown unchecked.
     */
    byte[] getEncoded()
    {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bo);
            writeObject(out);
            out.flush();
            return bo.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * The reverse of getEncoded: it builds an empty token and reads fields in the same order.
     */
    static AccessToken decode(byte[] bytes)
        throws IOException, ClassNotFoundException
    {
        ByteArrayInputStream bo = new ByteArrayInputStream(bytes);
        ObjectInputStream in = new ObjectInputStream(bo);
        AccessToken at = new AccessToken();
        at.readObject(in);
        return at;
    }

    /**
     * Replaces any earlier signature. Any failure becomes a RuntimeException with a fixed message.
     * The finally block returns the Signature to the pool even on failure, and initSign resets it
     * before the next use.
     */
    void sign(PrivateKey key)
    {
        Signature s = null;
        try {
            s = getSignatureObject();
            s.initSign(key);
            s.update(makeDataBytes());
            signature = s.sign();
        } catch (Exception ex) {
            throw new RuntimeException("Could not sign access token");
        } finally {
            if (s != null) {
                signaturePool.put(s);
            }
        }
    }

    /**
     * Returns false for a signature that does not match. Exceptions, for example from a key of the
     * wrong type, become RuntimeException, and the Signature always goes back to the pool.
     */
    boolean verify(PublicKey key)
    {
        Signature s = null;
        try {
            s = getSignatureObject();
            s.initVerify(key);
            s.update(makeDataBytes());
            return s.verify(signature);
        } catch (Exception ex) {
            throw new RuntimeException("Could not verify access token");
        } finally {
            if (s != null) {
                signaturePool.put(s);
            }
        }
    }

    /**
     * A null from the pool means no object was free, so a new DSA Signature is created. It joins
     * the pool when the caller puts it back.
     */
    private static Signature getSignatureObject()
        throws NoSuchAlgorithmException
    {
        Signature s = signaturePool.get();
        if (s == null) {
            s = Signature.getInstance("DSA");
        }
        return s;
    }

    /**
     * The principal is represented by its class name and name rather than its serialized form.
     * Changing this layout or order invalidates all existing signatures.
     */
    private byte[] makeDataBytes()
        throws IOException
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        uid.write(out);
        out.writeUTF(userid);
        out.writeUTF(principal.getClass().getName());
        out.writeUTF(principal.getName());
        out.writeUTF(clientHost);
        out.flush();
        return bo.toByteArray();
    }

    /**
     * Transient because writeObject and readObject handle every field themselves.
     */
    private transient Uuid uid;
    private transient String userid;
    private transient Principal principal;
    private transient String clientHost;
    /**
     * Starts empty so that equals and writeObject work on a token that has not yet been signed.
     */
    private transient byte[] signature = new byte[0];

    private static Pool<Signature> signaturePool = new Pool<Signature>(10);

    private static final long serialVersionUID = 2216837158608242322L;
}
