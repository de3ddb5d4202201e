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

/**
  * This class implements the PBEwithSHA-1and128bitRC4 algorithm
  * used by Password-Based Encryption as defined in PKCS #12.
  * With this algorithm, the password is converted to an RC4 key
  * by using the generation algorithm described in the PKCS #12
  * standard appendix.
  *
  * @see PBECipher
  */
public final class PBEwithSHAand128BitRC4 extends PBECipher {

    /** Create a cipher that implements PBEwithSHAand128BitRC4. */
    public PBEwithSHAand128BitRC4() {
	try {
	    cipher = Cipher.getInstance("RC4");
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
	byte[] rc4key = PKCS12.generateKey(PKCS12.KEY_MATERIAL, key, params, md, 128);

	RawSecretKey k = new RawSecretKey("RC4", rc4key);

	cipher.init(opmode, k, sr);
    }

}
