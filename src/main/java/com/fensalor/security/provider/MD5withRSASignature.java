package com.fensalor.security.provider;

import java.security.NoSuchAlgorithmException;

/**
 * PKCS #1 RSA signature over an MD5 digest.
 */
public final class MD5withRSASignature extends AnyMDwithRSASignature {
  public MD5withRSASignature() throws NoSuchAlgorithmException {
    super("MD5");
  }
}
