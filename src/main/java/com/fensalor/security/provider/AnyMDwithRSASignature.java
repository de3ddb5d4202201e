/*
 * Signs and verifies data with RSA over a DER DigestInfo built from a subclass-chosen digest.
 * Message bytes go through engineUpdate into the digest, and either engineInitSign or
 * engineInitVerify first sets the shared RSA cipher's direction and clears the digest. Signing
 * encodes the digest with its algorithm identifier and encrypts that with the private key.
 * Verifying decrypts the signature with the public key and compares it to a freshly built
 * DigestInfo.
 */
package com.fensalor.security.provider;

import com.fensalor.security.util.AlgorithmId;
import com.fensalor.security.util.DerOutputStream;
import com.fensalor.security.util.DerValue;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Signature implementation for RSA signature algorithms
 * with an arbitrary message digest algorithm. See PKCS#1.
 *
 */

public abstract class AnyMDwithRSASignature extends SignatureSpi {
  /**
   * Accumulates every byte passed to engineUpdate; md.digest() inside makeDigestInfo also resets
   * it, so each sign or verify starts over.
   */
  protected MessageDigest md;
  protected AlgorithmId   mdAid;

  /**
   * Shared by signing and verifying; the last engineInit call fixes its direction and key.
   */
  private Cipher rsa;

  protected AnyMDwithRSASignature(String mdName)
    throws NoSuchAlgorithmException
  {
    md = MessageDigest.getInstance(mdName);
    mdAid = AlgorithmId.get(mdName);
    try {
      rsa = Cipher.getInstance("RSA");
    } catch(NoSuchAlgorithmException e) {
      throw e;
    } catch(NoSuchPaddingException e) {
        // A padding failure is reported as NoSuchAlgorithmException, so the constructor declares
        // only one checked exception.
        throw new NoSuchAlgorithmException(e.getMessage());
    }
  }
  protected void engineSetParameter(String param, Object value)
                throws InvalidParameterException { }

  protected Object engineGetParameter(String param)
                throws InvalidParameterException {
    return null;
  }
  
  protected void engineSetParameter(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException { }
  
  /**
   * Resetting the digest discards bytes fed before this init, so a signature covers only data
   * supplied after it.
   */
  protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
      rsa.init(Cipher.ENCRYPT_MODE, key);
      md.reset();
  }
  
  protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
      rsa.init(Cipher.DECRYPT_MODE, key);
      md.reset();
  }

  protected byte[] engineSign() throws SignatureException {
    try {
      byte[] buffer = makeDigestInfo();
      return rsa.doFinal(buffer);
    } catch(IOException ioe) {
      throw new SignatureException("error encoding signature");
    } catch(Exception e) {
      throw new InternalError(e.getMessage());
    }
  }

  /**
   * The signature is decrypted before the digest is finished, and the whole recovered DigestInfo,
   * algorithm identifier included, must match byte for byte; a decryption failure becomes a
   * SignatureException rather than a false result.
   */
  protected boolean engineVerify(byte[] sigBytes)
       throws SignatureException {
    try {
      byte[] origSigBytes = rsa.doFinal(sigBytes);
      byte[] finalSigBytes = makeDigestInfo();
      return MessageDigest.isEqual(origSigBytes, finalSigBytes);
    } catch(IOException ioe) {
      throw new SignatureException("error encoding signature");
    } catch(IllegalBlockSizeException ibse) {
      throw new SignatureException("error decrypting signature");
    } catch(BadPaddingException bpe) {
      throw new SignatureException("error decrypting signature");
    }
  }

  /**
   * Builds SEQUENCE { algorithm identifier, OCTET STRING digest }; the encoded identifier and the
   * octet string are written into one buffer and then wrapped under the sequence tag.
   */
  private byte[] makeDigestInfo() throws IOException {
    DerOutputStream tmp = new DerOutputStream();
    mdAid.encode(tmp);
    tmp.putOctetString(md.digest());
    DerValue seq = new DerValue(DerValue.tag_Sequence, 
                                tmp.toByteArray());
    return seq.toByteArray();
  }

  protected void engineUpdate(byte b) {
    md.update(b);
  }

  protected void engineUpdate(byte[] b, int off, int len) {
    md.update(b, off, len);
  }
}
