/*
 * Looks up an algorithm in the installed security providers and returns an implementation of this
 * package's engine type, paired with the provider that supplied it. getImpl tries providers in
 * preference order and takes the first one that offers the type and algorithm. A service object
 * that already belongs to one of this package's engine classes is returned as is. Otherwise the
 * JDK engine object from the same provider is wrapped in a private adapter that forwards every
 * engine call to it, and JceCipher also swaps that object when padding is set.
 */
package com.fensalor.security.crypto;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Finds the implementation of an algorithm in the installed providers, in their order.
 */
final class Helper {

    private Helper() {
    }

    /**
     * Returns { the SPI object, its java.security.Provider } of the first provider that has
     * the algorithm of the given type ("Mac", "SecretKeyFactory", "SSLContext", "Cipher"). An
     * implementation of the JDK's SPI class is reached through the JDK's engine class.
     */
    static Object[] getImpl(String algorithm, String type) throws NoSuchAlgorithmException {
	// Security.getProviders returns the providers in preference order, so the first match wins.
	Provider[] providers = Security.getProviders();
	for (int i = 0; i < providers.length; i++) {
	    Provider.Service service = providers[i].getService(type, algorithm);
	    if (service == null)
		continue;
	    // newInstance(null) creates the provider's SPI object with no constructor parameter. Here
	    // it is used only to test its class; in the wrapping branches it is dropped and a JDK
	    // engine object is built instead.
	    Object spi = service.newInstance(null);
	    // MacSpi, SecretKeyFactorySpi, SSLContextSpi and CipherSpi are not imported, so they name
	    // this package's classes rather than the JDK's. A provider that extends them is used
	    // directly.
	    if ((type.equals("Mac") && spi instanceof MacSpi)
		|| (type.equals("SecretKeyFactory") && spi instanceof SecretKeyFactorySpi)
		|| (type.equals("SSLContext") && spi instanceof SSLContextSpi)
		|| (type.equals("Cipher") && spi instanceof CipherSpi))
		return new Object[] { spi, providers[i] };
	    // For the four known types, the first provider offering the service is final: each branch
	    // below returns or throws, so no later provider is tried even if getInstance fails. For
	    // example, Cipher "AES" from a provider whose service creates a javax.crypto.CipherSpi
	    // reaches the last branch and comes back as a JceCipher around Cipher.getInstance("AES",
	    // provider).
	    if (type.equals("Mac"))
		return new Object[] {
		    new JceMac(javax.crypto.Mac.getInstance(algorithm, providers[i])), providers[i] };
	    if (type.equals("SecretKeyFactory"))
		return new Object[] {
		    new JceSecretKeyFactory(javax.crypto.SecretKeyFactory.getInstance(algorithm, providers[i])),
		    providers[i] };
	    if (type.equals("SSLContext"))
		return new Object[] {
		    new JceSSLContext(javax.net.ssl.SSLContext.getInstance(algorithm, providers[i])),
		    providers[i] };
	    // Only the Cipher lookup can raise NoSuchPaddingException. It is rethrown as
	    // NoSuchAlgorithmException with the original as cause, so getImpl declares a single
	    // checked exception.
	    if (type.equals("Cipher"))
		try {
		    return new Object[] {
			new JceCipher(javax.crypto.Cipher.getInstance(algorithm, providers[i])), providers[i] };
		} catch (NoSuchPaddingException ex) {
		    throw new NoSuchAlgorithmException(type + " " + algorithm, ex);
		}
	}
	// Reached when no provider offers the service. It is also reached for a type outside the four
	// above, because then no branch returns and the loop moves on to the next provider.
	throw new NoSuchAlgorithmException(type + " " + algorithm + " not found");
    }

    // A MAC of the JCE.
    private static final class JceMac extends MacSpi {
	private javax.crypto.Mac mac;

	JceMac(javax.crypto.Mac mac) {
	    this.mac = mac;
	}

	protected int engineGetMacLength() {
	    return mac.getMacLength();
	}

	protected void engineInit(Key key, AlgorithmParameterSpec params)
	    throws InvalidKeyException, InvalidAlgorithmParameterException {
	    mac.init(key, params);
	}

	protected void engineUpdate(byte input) {
	    mac.update(input);
	}

	protected void engineUpdate(byte[] input, int offset, int len) {
	    mac.update(input, offset, len);
	}

	protected byte[] engineDoFinal() {
	    return mac.doFinal();
	}

	protected void engineReset() {
	    mac.reset();
	}

	public Object clone() throws CloneNotSupportedException {
	    JceMac that = (JceMac)super.clone();
	    // super.clone copies the mac reference, so replacing it with a clone of the JCE Mac keeps
	    // the copy's running MAC state apart from this one's. mac.clone throws
	    // CloneNotSupportedException when the provider's Mac cannot be cloned.
	    that.mac = (javax.crypto.Mac)mac.clone();
	    return that;
	}
    }

    // A secret key factory of the JCE.
    private static final class JceSecretKeyFactory extends SecretKeyFactorySpi {
	private javax.crypto.SecretKeyFactory factory;

	JceSecretKeyFactory(javax.crypto.SecretKeyFactory factory) {
	    this.factory = factory;
	}

	protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
	    return factory.generateSecret(keySpec);
	}

	protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
	    return factory.getKeySpec(key, keySpec);
	}

	protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
	    return factory.translateKey(key);
	}
    }

    // A cipher of the JCE. The JCE takes the mode and the padding with the algorithm: the padding
    // set after the mode gets the JCE cipher of "algorithm/mode/padding" from the same provider.
    private static final class JceCipher extends CipherSpi {
	private javax.crypto.Cipher cipher;
	/**
	 * Fixed at construction from the first cipher, so it stays the bare algorithm name even after
	 * engineSetPadding replaces the cipher.
	 */
	private final String algorithm;
	private String mode;

	JceCipher(javax.crypto.Cipher cipher) {
	    this.cipher = cipher;
	    this.algorithm = cipher.getAlgorithm();
	}

	/**
	 * Only stores the mode; the cipher does not change until engineSetPadding uses it.
	 */
	protected void engineSetMode(String mode) {
	    this.mode = mode;
	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
	    try {
		// With algorithm "AES", mode "CBC" and padding "PKCS5Padding", this asks the same provider
		// for "AES/CBC/PKCS5Padding". The new, uninitialized cipher replaces the old one, so
		// engineInit has to follow this call.
		cipher = javax.crypto.Cipher.getInstance(algorithm + "/" + mode + "/" + padding,
							 cipher.getProvider());
	    } catch (NoSuchAlgorithmException ex) {
		// initCause returns Throwable, hence the cast back to NoSuchPaddingException.
		throw (NoSuchPaddingException) new NoSuchPaddingException(ex.getMessage()).initCause(ex);
	    }
	}

	protected int engineGetBlockSize() {
	    return cipher.getBlockSize();
	}

	protected int engineGetOutputSize(int inputLen) {
	    return cipher.getOutputSize(inputLen);
	}

	protected byte[] engineGetIV() {
	    return cipher.getIV();
	}

	protected AlgorithmParameters engineGetParameters() {
	    return cipher.getParameters();
	}

	/**
	 * All init and data calls go to the current cipher object, which is the one engineSetPadding
	 * last put in place.
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
	    cipher.init(opmode, key, random);
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
	    throws InvalidKeyException, InvalidAlgorithmParameterException {
	    cipher.init(opmode, key, params, random);
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
	    throws InvalidKeyException, InvalidAlgorithmParameterException {
	    cipher.init(opmode, key, params, random);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
	    return cipher.update(input, inputOffset, inputLen);
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
				   byte[] output, int outputOffset) throws ShortBufferException {
	    return cipher.update(input, inputOffset, inputLen, output, outputOffset);
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
	    throws IllegalBlockSizeException, BadPaddingException {
	    return cipher.doFinal(input, inputOffset, inputLen);
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
				    byte[] output, int outputOffset)
	    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
	    return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
	}
    }

    // An SSL context of the JSSE.
    private static final class JceSSLContext extends SSLContextSpi {
	private javax.net.ssl.SSLContext context;

	JceSSLContext(javax.net.ssl.SSLContext context) {
	    this.context = context;
	}

	protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr)
	    throws KeyManagementException {
	    // Passes the managers and random source unchanged to the JSSE context; the socket
	    // factories and session contexts below come from that same context.
	    context.init(km, tm, sr);
	}

	protected SSLSocketFactory engineGetSocketFactory() {
	    return context.getSocketFactory();
	}

	protected SSLServerSocketFactory engineGetServerSocketFactory() {
	    return context.getServerSocketFactory();
	}

	protected SSLSessionContext engineGetServerSessionContext() {
	    return context.getServerSessionContext();
	}

	protected SSLSessionContext engineGetClientSessionContext() {
	    return context.getClientSessionContext();
	}
    }
}
