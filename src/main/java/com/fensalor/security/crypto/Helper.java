package com.fensalor.security.crypto;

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

import javax.crypto.SecretKey;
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
     * the algorithm of the given type ("Mac", "SecretKeyFactory", "SSLContext"). An
     * implementation of the JDK's SPI class is reached through the JDK's engine class.
     */
    static Object[] getImpl(String algorithm, String type) throws NoSuchAlgorithmException {
	Provider[] providers = Security.getProviders();
	for (int i = 0; i < providers.length; i++) {
	    Provider.Service service = providers[i].getService(type, algorithm);
	    if (service == null)
		continue;
	    Object spi = service.newInstance(null);
	    if ((type.equals("Mac") && spi instanceof MacSpi)
		|| (type.equals("SecretKeyFactory") && spi instanceof SecretKeyFactorySpi)
		|| (type.equals("SSLContext") && spi instanceof SSLContextSpi)
		|| (type.equals("Cipher") && spi instanceof CipherSpi))
		return new Object[] { spi, providers[i] };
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
	}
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

    // An SSL context of the JSSE.
    private static final class JceSSLContext extends SSLContextSpi {
	private javax.net.ssl.SSLContext context;

	JceSSLContext(javax.net.ssl.SSLContext context) {
	    this.context = context;
	}

	protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr)
	    throws KeyManagementException {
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
