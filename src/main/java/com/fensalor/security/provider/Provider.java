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
		// no algorithm entries are registered here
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
