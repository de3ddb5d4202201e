/*
 * Makes raw RSA signatures by running the message bytes straight through the cipher returned by
 * Cipher.getInstance("RSA"), with no hashing or encoding of its own. Signing encrypts all buffered
 * data with the private key. Verifying decrypts the signature with the public key and compares the
 * result byte for byte with the buffered data. An init call must come before any update, because
 * init creates the buffer that updates write into.
 */
package com.fensalor.security.provider;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public final class RawRSASignature extends SignatureSpi {
    private Cipher rsa;
    private ByteArrayOutputStream bos;

    public RawRSASignature() throws NoSuchAlgorithmException {
        try {
            rsa = Cipher.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (NoSuchPaddingException e) {
            // NoSuchPaddingException is rethrown as NoSuchAlgorithmException, so the constructor
            // declares only one checked exception.
            throw new NoSuchAlgorithmException(e.getMessage());
        }
    }

    protected void engineSetParameter(String param, Object value)
        throws InvalidParameterException {
    }

    protected Object engineGetParameter(String param)
        throws InvalidParameterException {
        return null;
    }

    protected void engineSetParameter(AlgorithmParameterSpec params)
        throws InvalidParameterException {
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        rsa.init(Cipher.ENCRYPT_MODE, key);
        bos = new ByteArrayOutputStream();
    }

    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        rsa.init(Cipher.DECRYPT_MODE, key);
        bos = new ByteArrayOutputStream();
    }
  
    protected byte[] engineSign() throws SignatureException {
        try {
            byte[] data = bos.toByteArray();
            // The buffer is emptied before the cipher runs, so the next operation starts from no
            // data even if this one fails.
            bos.reset();
            return rsa.doFinal(data);
        } catch (Exception e) {
            // Every exception from the cipher, checked or not, becomes a SignatureException
            // carrying its message.
            throw new SignatureException(e.getMessage());
        }
    }

    protected boolean engineVerify(byte[] signature) throws SignatureException {
        try {
            byte[] data = bos.toByteArray();
            bos.reset();
            return Arrays.equals(rsa.doFinal(signature), data);
        } catch (Exception e) {
            throw new SignatureException(e.getMessage());
        }
    }

    protected void engineUpdate(byte b) {
        bos.write(b);
    }

    protected void engineUpdate(byte[] b, int off, int len) {
        bos.write(b, off, len);
    }
}
