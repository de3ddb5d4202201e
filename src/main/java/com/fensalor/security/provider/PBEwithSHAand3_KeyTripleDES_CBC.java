package com.fensalor.security.provider;

import com.fensalor.security.pkcs.PKCS12;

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

/**
  * This class implements the PBEwithSHAand3key-TripleDES-CBC algorithm
  * used by Password-Based Encryption as defined in PKCS #12.
  * With this algorithm, the password is converted to a DES secret key
  * and an IV by using the generation algorithm described in the PKCS #12
  * standard appendix.
  *
  * @see PBECipher
  */
public final class PBEwithSHAand3_KeyTripleDES_CBC extends PBECipher {

    /** Create a cipher that implements PBEwithSHAand3_KeyTripleDES_CBC. */
    public PBEwithSHAand3_KeyTripleDES_CBC() {
	try {
	    cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
	    md = MessageDigest.getInstance("SHA");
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
	byte[] deskey = PKCS12.generateKey(PKCS12.KEY_MATERIAL, key, params, md, 192);
	byte[] iv = PKCS12.generateKey(PKCS12.IV_MATERIAL, key, params, md, 64);

	DESedeSecretKey k = new DESedeSecretKey(deskey);

	IvParameterSpec iv_spec = new IvParameterSpec(iv);

	cipher.init(opmode, k, iv_spec);
    }

}
