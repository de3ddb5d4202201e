package com.fensalor.security.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
  * This class implements the PBEwith<em>digest</em><b>and</b><em>encryption</em>
  * algorithm used by Password-Based Encryption as defined in PKCS #5.
  * With this algorithm, the password is converted to a DES secret key
  * by computing the message digest of the password and salt, mixing the
  * resulting digest bytes by computing the digest of the digest and then
  * taking the first eight digest bytes as the DES key and the last eight
  * digest bytes as the IV.
  *
  * @see PBECipher
  */
public class PBEwithMD5andDES_CBC extends PBECipher {

    /** Create a cipher that implements PBEwithMD5andDES_CBC. */
    public PBEwithMD5andDES_CBC() {
	try {
	    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
	    md = MessageDigest.getInstance("MD5");
	}
	catch (NoSuchAlgorithmException e) {
	    throw new InternalError(e.getMessage());
	}
	catch (NoSuchPaddingException e) {
	    throw new InternalError(e.getMessage());
	}
    }

    /**
      * Initialize this cipher with a key, parameters (salt and count) and 
      * the source of randomness.
      *
      * @param opmode
      *        the operation mode of this cipher.  this is one of
      *        Cipher.ENCRYPT_MODE Cipher.DECRYPT_MODE, WRAP_MODE or
      *        UNWRAP_MODE.
      * @param key
      *        the encryption key (password).
      * @param params
      *        the PBE parameters (salt and count).
      * @param sr
      *        the source of randomness.
      */
    protected void engineInit(int opmode, Key key, 
	    AlgorithmParameterSpec params, SecureRandom sr)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {

	if (!key.getAlgorithm().equals("PBE")) {
	    throw new InvalidKeyException("not a PBE key");
	}
	if (!(params instanceof PBEParameterSpec)) {
	    throw new InvalidKeyException("not a PBE parameters");
	}

	byte[] pbekey = key.getEncoded();
	byte[] password = new byte[pbekey.length/2];
	for (int i = 0; i < password.length; i++) {
	    password[i] = pbekey[i*2+1];
	}

	byte[] salt = ((PBEParameterSpec)params).getSalt();
	int count = ((PBEParameterSpec)params).getIterationCount();

	byte[] block = new byte[password.length + salt.length];
	System.arraycopy(password, 0, block, 0, password.length);
	System.arraycopy(salt, 0, block, password.length, salt.length);

	for (int i = 0; i < count; i++) {
	    md.update(block);
	    block = md.digest();
	}

	byte[] rawkey = new byte[8];
	System.arraycopy(block, 0, rawkey, 0, 8);

	DESSecretKey k = new DESSecretKey(rawkey);

	byte[] iv = new byte[8];
	System.arraycopy(block, block.length-8, iv, 0, 8);
	IvParameterSpec iv_spec = new IvParameterSpec(iv);

	cipher.init(opmode, k, iv_spec, sr);
    }

}
