/*
 * Handshake message that asks the peer for a certificate by listing acceptable certificate types
 * and acceptable issuer names. Issuers are encoded once at construction as DER X.500 names, each
 * with a 16-bit length prefix. The joined names are sent under another 16-bit length, after a
 * one-byte-length list of type codes. readBody reverses this into X500Name principals.
 */
package com.fensalor.security.ssl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.util.Vector;

import sun.security.x509.X500Name;

final class CertificateRequest extends Handshake {

    /**
     * Certificate type codes carried in certTypes, which toString prints by name.
     */
    final static int RSA_SIGN         =  1;
    final static int DSS_SIGN         =  2;
    final static int RSA_FIXED_DH     =  3;
    final static int DSS_FIXED_DH     =  4;
    final static int RSA_EPHEMERAL_DH =  5;
    final static int DSS_EPHEMERAL_DH =  6;

    final static int FORTEZZA_KEA     = 20;

	byte[] certTypes;
    Principal[] issuers;
    private byte[] encodedCAs;

    CertificateRequest(byte[] certTypes1,Principal[] issuers1) throws IOException  {
        this.certTypes = certTypes1;
        this.issuers   = issuers1;

        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

        for (int i = 0; i < issuers.length; i++) {
            X500Name name;
            // A principal that is already an X500Name is used as is; any other principal is
            // rebuilt from its string name.
            if (issuers[i] instanceof X500Name) {
                 name = (X500Name)issuers[i];
            }
            else {
                name = new X500Name(issuers[i].getName());
            }
            writeByteArray16(byteOut, name.getEncoded());
        }

        encodedCAs = byteOut.toByteArray();
    }

    /**
     * Chooses a fixed pair of type codes: 2 selects the fixed-DH pair, and any other value selects
     * the RSA and DSS signing pair.
     */
    CertificateRequest(int certType,Principal[] issuers1) throws IOException {
        // The delegated constructor stores the null and encodes the issuers; certTypes is assigned
        // just after.
        this(null,issuers1);
        if (certType == 2) {
          certTypes = new byte[] { CertificateRequest.RSA_FIXED_DH,CertificateRequest.DSS_FIXED_DH };
        }
        else {
          certTypes = new byte[] { CertificateRequest.RSA_SIGN,CertificateRequest.DSS_SIGN };
        }
    }

    CertificateRequest(InputStream in) throws IOException {
        super(in);
    }

    int getMessageType() {
        return Handshake.CERTIFICATE_REQUEST;
    }

    /**
     * One length byte plus the type codes, then two length bytes plus the encoded names, e.g. two
     * types and 120 bytes of names give 1 + 2 + 2 + 120 = 125.
     */
    int getBodyLength() {
        return 1 + certTypes.length + 2 + encodedCAs.length;
    }

    void readBody(InputStream in,int length) throws IOException {
        certTypes = readByteArray(in);
        encodedCAs = readByteArray16(in);
        ByteArrayInputStream bIn = new ByteArrayInputStream(encodedCAs);
        Vector list = new Vector();
        // Each issuer name is read as its own 16-bit-prefixed block until the encoded list is used
        // up.
        while (bIn.available() > 0) {
          list.addElement(new X500Name(readByteArray16(bIn)));
        }
        issuers  = new Principal[list.size()];
        list.toArray(issuers);
    }

    void writeBody(OutputStream out) throws IOException {
        writeByteArray(out,certTypes);
        writeByteArray16(out,encodedCAs);
    }

    public String toString() {
        StringBuffer buff = new StringBuffer("certificate_request:");
        buff.append("\n   Cert Types: ");
        for (int i = 0; i < certTypes.length; i++) {
          switch(certTypes[i]) {
            case RSA_SIGN:
              buff.append("RSA_SIGN");
              break;
            case DSS_SIGN:
              buff.append("DSS_SIGN");
              break;
            case RSA_FIXED_DH:
              buff.append("RSA_FIXED_DH");
              break;
            case DSS_FIXED_DH:
              buff.append("DSS_FIXED_DH");
              break;
            case RSA_EPHEMERAL_DH:
              buff.append("RSA_EPHEMERAL_DH");
              break;
            case DSS_EPHEMERAL_DH:
              buff.append("DSS_EPHEMERAL_DH");
              break;
            case FORTEZZA_KEA:
              buff.append("FORTEZZA_KEA");
              break;
            default:
              buff.append("UNKNOWN");
              break;
          }
          // Adds a separator only between entries, so the last type has no trailing comma.
          if (i < certTypes.length - 1) {
            buff.append(", ");
          }
        }

        buff.append("\n   Issuers:");
        for (int i = 0; i < issuers.length; i++)
            buff.append("\n      " + issuers[i].toString());
        return buff.toString();
    }
}
