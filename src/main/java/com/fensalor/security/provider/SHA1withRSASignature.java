package com.fensalor.security.provider;

import java.security.NoSuchAlgorithmException;

/**
 * PKCS #1 RSA signature over a SHA-1 digest.
 */
public final class SHA1withRSASignature extends AnyMDwithRSASignature {
  public SHA1withRSASignature() throws NoSuchAlgorithmException {
    super("SHA");
  }
}
