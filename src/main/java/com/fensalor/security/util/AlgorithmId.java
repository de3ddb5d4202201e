/*
 * Models an X.509 AlgorithmIdentifier as an OID plus optional DER parameters. get maps a digest
 * name to one of the fixed OIDs. parse reads a SEQUENCE and treats a NULL parameter as absent.
 * When parameters remain, decodeParams tries to turn them into JCA AlgorithmParameters under the
 * name from getName. encode writes the SEQUENCE back, using NULL when there are no parameters, so
 * a parsed NULL comes out again. Equality and hashing look at the OID only.
 */
package com.fensalor.security.util;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;

/**
 * An X.509 AlgorithmIdentifier: SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }.
 */
public class AlgorithmId {
    /**
     * Built while the class loads; a malformed string here would make the class fail to load with
     * InternalError.
     */
    public static final ObjectIdentifier MD2_oid = oid("1.2.840.113549.2.2");
    public static final ObjectIdentifier MD5_oid = oid("1.2.840.113549.2.5");
    public static final ObjectIdentifier SHA_oid = oid("1.3.14.3.2.26");
    public static final ObjectIdentifier RIPEMD160_oid = oid("1.3.36.3.2.1");
    public static final ObjectIdentifier RSAEncryption_oid = oid("1.2.840.113549.1.1.1");
    public static final ObjectIdentifier RSA_oid = oid("2.5.8.1.1");
    public static final ObjectIdentifier DH_oid = oid("1.2.840.113549.1.3.1");
    public static final ObjectIdentifier DSA_oid = oid("1.2.840.10040.4.1");

    private ObjectIdentifier algid;
    private AlgorithmParameters algParams;
    protected DerValue params;

    public AlgorithmId(ObjectIdentifier oid) {
        algid = oid;
    }

    private AlgorithmId(ObjectIdentifier oid, DerValue params) throws IOException {
        algid = oid;
        this.params = params;
        if (params != null)
            decodeParams();
    }

    /**
     * Turns the checked IOException into an error so the constants can be plain static
     * initializers.
     */
    private static ObjectIdentifier oid(String s) {
        try {
            return new ObjectIdentifier(s);
        } catch (IOException e) {
            throw new InternalError(e.getMessage());
        }
    }

    /**
     * Returns the identifier of a message digest.
     */
    public static AlgorithmId get(String algname) throws NoSuchAlgorithmException {
        // Matching is case-insensitive: "sha-1" becomes "SHA-1" and yields SHA_oid.
        String name = algname.toUpperCase();
        if (name.equals("MD5"))
            return new AlgorithmId(MD5_oid);
        if (name.equals("SHA") || name.equals("SHA1") || name.equals("SHA-1"))
            return new AlgorithmId(SHA_oid);
        if (name.equals("MD2"))
            return new AlgorithmId(MD2_oid);
        if (name.equals("RIPEMD160") || name.equals("RIPEMD-160"))
            return new AlgorithmId(RIPEMD160_oid);
        throw new NoSuchAlgorithmException("unrecognized algorithm name: " + algname);
    }

    /**
     * Reads an AlgorithmIdentifier; absent or NULL parameters leave {@link #params} null.
     */
    public static AlgorithmId parse(DerValue val) throws IOException {
        if (val.tag != DerValue.tag_Sequence)
            throw new IOException("algid parse error, not a sequence");
        DerInputStream in = val.data;
        // Rewinds so the OID is read from the first content byte even if the stream was read
        // before.
        in.reset();
        ObjectIdentifier oid = in.getOID();
        DerValue p = null;
        if (in.available() > 0) {
            p = in.getDerValue();
            // An explicit NULL is stored as no parameters, so decodeParams is skipped for it.
            if (p.tag == DerValue.tag_Null)
                p = null;
            // At most one parameter value may follow the OID; anything after it is rejected.
            if (in.available() != 0)
                throw new IOException("invalid AlgorithmIdentifier: extra data");
        }
        return new AlgorithmId(oid, p);
    }

    /**
     * Turns the encoded parameters into an AlgorithmParameters object of this algorithm.
     */
    protected void decodeParams() throws IOException {
        try {
            // The lookup uses getName, so an OID not listed there is looked up by its dotted
            // string; if no provider knows the name, only the encoded params remain.
            algParams = AlgorithmParameters.getInstance(getName());
        } catch (NoSuchAlgorithmException e) {
            // the parameters stay available in encoded form only
            algParams = null;
            return;
        }
        // params.toByteArray gives the full encoding with tag and length, the encoded form
        // init(byte[]) takes.
        algParams.init(params.toByteArray());
    }

    public AlgorithmParameters getParameters() {
        return algParams;
    }

    public ObjectIdentifier getOID() {
        return algid;
    }

    public String getName() {
        // Both RSA identifiers report the same name.
        if (algid.equals(RSAEncryption_oid) || algid.equals(RSA_oid))
            return "RSA";
        if (algid.equals(DH_oid))
            return "DH";
        if (algid.equals(DSA_oid))
            return "DSA";
        if (algid.equals(MD5_oid))
            return "MD5";
        if (algid.equals(SHA_oid))
            return "SHA";
        if (algid.equals(MD2_oid))
            return "MD2";
        if (algid.equals(RIPEMD160_oid))
            return "RIPEMD160";
        return algid.toString();
    }

    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        tmp.putOID(algid);
        if (params == null)
            tmp.putNull();
        else
            tmp.putDerValue(params);
        // The content is built in tmp first so its length is known before the SEQUENCE header is
        // written.
        out.write(DerValue.tag_Sequence, tmp.toByteArray());
    }

    public byte[] encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        encode(out);
        return out.toByteArray();
    }

    public boolean equals(Object other) {
        // Parameters are ignored, so two ids with the same OID and different parameters are equal.
        return other instanceof AlgorithmId && algid.equals(((AlgorithmId)other).algid);
    }

    public int hashCode() {
        return algid.hashCode();
    }

    public String toString() {
        return getName();
    }
}
