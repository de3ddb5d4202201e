package com.fensalor.security.provider;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Security;

/**
 * FENSALOR Security Provider.
 * <p/>
 * <ul><b>Implemented algorithm</b><br>
 * <li> MD2, RIPEMD-128, RIPEMD-160 message digest
 * <li> RSA key generation and encryption
 * <li> RSA signing with MD2, MD5, SHA-1 and RIPEMD-160
 * <li> DES
 * <li> Tripe-DES
 * <li> RC2
 * <li> RC5
 * <li> RC6
 * <li> Blowfish
 * <li> Twofish
 * <li> IDEA
 * <li> CAST5
 * <li> CAST6
 * <li> Square
 * <li> RC4
 * <li> PKCS #5 Password-Based Encryption
 * <li> PKCS #12 Password-Based Encryption
 * <li> Diffie-Hellman Key Agreement
 * <li> HMAC-MD2, HMAC-MD5, HMAC-SHA1, and HMAC_RIPEMD160
 * </ul>
 */

public final class Provider extends java.security.Provider {

    public static final String NAME = "FENSALOR";
    public static final double VERSION = 1.3;

    private static final String INFO =
	NAME + " Security Provider\n" +
	"  MD2, RIPEMD-128, RIPEMD-160 message digest\n" +
	"  RSA key generation and encryption\n" +
	"  RSA signing with MD2, MD5 and SHA-1, RIPEMD-160\n" +
	"  DES, DESede, RC2, RC5, RC6, Blowfish, Twofish, IDEA, CAST5, CAST6, Square block ciphers\n" +
	"  RC4 stream cipher\n" +
	"  PKCS #5 password-based encryption\n" +
	"  PKCS #12 password-based encryption\n" +
	"  Diffie-Hellman key agreement\n" +
	"  HMAC-MD2, HMAC-MD5 and HMAC-SHA1, HMAC_RIPEMD160 message authentication code\n";

    private static Provider singleton;

    public Provider() {
	super(NAME, VERSION, INFO);

	AccessController.doPrivileged(new PrivilegedAction() {
	    public Object run() {
		String pkg = "com.fensalor.security.provider.";

		// ciphers
		put("Cipher.RC4", pkg + "RC4");
		put("Alg.Alias.Cipher.ARCFOUR", "RC4");
		put("Cipher.RC5", pkg + "RC5");
		put("Cipher.RC6", pkg + "RC6");
		put("Cipher.IDEA", pkg + "IDEA");
		put("Cipher.DESede", pkg + "DESede");
		put("Alg.Alias.Cipher.TripleDES", "DESede");
		put("Cipher.RSA", pkg + "RSA");
		put("Cipher.RSA/ECB/NoPadding", pkg + "RawRSA");
		put("Alg.Alias.Cipher.RawRSA", "RSA/ECB/NoPadding");

		// PKCS #5 and PKCS #12 password-based encryption
		put("Cipher.PBEWithMD5AndDES", pkg + "PBEwithMD5andDES_CBC");
		put("Cipher.PBEWithSHA1AndRC2_128", pkg + "PBEwithSHAand128BitRC2_CBC");
		put("Alg.Alias.Cipher.pbeWithSHAAnd128BitRC2-CBC", "PBEWithSHA1AndRC2_128");
		put("Cipher.PBEWithSHA1AndRC2_40", pkg + "PBEwithSHAand40BitRC2_CBC");
		put("Alg.Alias.Cipher.pbeWithSHAAnd40BitRC2-CBC", "PBEWithSHA1AndRC2_40");
		put("Cipher.PBEWithSHA1AndRC4_128", pkg + "PBEwithSHAand128BitRC4");
		put("Alg.Alias.Cipher.pbeWithSHAAnd128BitRC4", "PBEWithSHA1AndRC4_128");
		put("Cipher.PBEWithSHA1AndRC4_40", pkg + "PBEwithSHAand40BitRC4");
		put("Alg.Alias.Cipher.pbeWithSHAAnd40BitRC4", "PBEWithSHA1AndRC4_40");
		put("Cipher.PBEWithSHA1AndDESede", pkg + "PBEwithSHAand3_KeyTripleDES_CBC");
		put("Alg.Alias.Cipher.pbeWithSHAAnd3-KeyTripleDES-CBC", "PBEWithSHA1AndDESede");
		// PBESecretKeyFactory is not registered as "PBE": the JDK's PKCS12 key store reads
		// its password through SecretKeyFactory "PBE" as one byte a character, the keys of
		// PBESecretKeyFactory hold two. The PBE ciphers take the keys of either.
		put("AlgorithmParameters.PBE", pkg + "PBEParameters");

		// secret keys
		put("SecretKeyFactory.DES", pkg + "DESSecretKeyFactory");
		put("SecretKeyFactory.DESede", pkg + "DESedeSecretKeyFactory");
		put("Alg.Alias.SecretKeyFactory.TripleDES", "DESede");
		put("KeyGenerator.DESede", pkg + "DESedeKeyGenerator");
		put("Alg.Alias.KeyGenerator.TripleDES", "DESede");

		// RSA
		put("KeyPairGenerator.RSA", pkg + "RSAKeyPairGenerator");
		put("KeyFactory.RSA", pkg + "RSAKeyFactory");
		put("Signature.MD5withRSA", pkg + "MD5withRSASignature");
		put("Signature.SHA1withRSA", pkg + "SHA1withRSASignature");
		put("Alg.Alias.Signature.SHAwithRSA", "SHA1withRSA");
		put("Signature.NONEwithRSA", pkg + "RawRSASignature");
		put("Alg.Alias.Signature.RawRSA", "NONEwithRSA");

		// DSA
		put("Signature.NONEwithDSA", pkg + "RawDSASignature");
		put("Alg.Alias.Signature.RawDSA", "NONEwithDSA");

		// Diffie-Hellman
		put("KeyPairGenerator.DH", pkg + "DHKeyPairGenerator");
		put("Alg.Alias.KeyPairGenerator.DiffieHellman", "DH");
		put("KeyAgreement.DH", pkg + "DHKeyAgreement");
		put("Alg.Alias.KeyAgreement.DiffieHellman", "DH");
		put("AlgorithmParameters.DH", pkg + "DHParameters");
		put("Alg.Alias.AlgorithmParameters.DiffieHellman", "DH");

		// HMAC
		put("Mac.HmacMD5", pkg + "HmacMD5");
		put("Mac.HmacSHA1", pkg + "HmacSHA1");

		// SSL/TLS
		put("SSLContext.TLS", "com.fensalor.security.ssl.SSLContextImpl");
		put("Alg.Alias.SSLContext.SSL", "TLS");
		put("Alg.Alias.SSLContext.SSLv3", "TLS");
		put("Alg.Alias.SSLContext.TLSv1", "TLS");
		return null;
	    }
	});
    }

    public synchronized static void install() {
	if (singleton == null) {
	    singleton = new Provider();
	    Security.insertProviderAt(singleton, 1);
	}
    }

    public static Provider getProvider() {
	if (singleton == null) {
	    install();
	}
	return singleton;
    }

}
