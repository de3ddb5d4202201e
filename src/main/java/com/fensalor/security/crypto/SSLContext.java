/*
 * Front end for a TLS context engine. getInstance gets the engine and its Provider from Helper
 * under the "SSLContext" type. Every other call goes to that engine unchanged, with no checks
 * here, so any rule on call order, such as calling init before asking for factories, is whatever
 * the engine enforces.
 */
package com.fensalor.security.crypto;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SSLContext {
    private SSLContextSpi delegate;
    private Provider provider;
    private String protocol;

    protected SSLContext(SSLContextSpi delegate, Provider provider,
			 String protocol)
    {
	this.delegate = delegate;
	this.provider = provider;
	this.protocol = protocol;
    }

    public static SSLContext getInstance(String protocol)
	throws NoSuchAlgorithmException
    {
        Object[] impl = Helper.getImpl(protocol, "SSLContext");
        return new SSLContext((SSLContextSpi) impl[0], (Provider) impl[1], protocol);
    }

    public final String getProtocol() {
	return protocol;
    }

    public final Provider getProvider() {
	return provider;
    }

    /**
     * Key managers, trust managers and the random source go straight to the engine; nulls are
     * passed on as given.
     */
    public final void init(KeyManager[] km, TrustManager[] tm, SecureRandom sr)
	throws KeyManagementException
    {
	delegate.engineInit(km, tm, sr);
    }

    public final SSLSocketFactory getSocketFactory() {
	return delegate.engineGetSocketFactory();
    }

    public final SSLServerSocketFactory getServerSocketFactory() {
	return delegate.engineGetServerSocketFactory();
    }

    public final SSLSessionContext getServerSessionContext() {
	return delegate.engineGetServerSessionContext();
    }

    public final SSLSessionContext getClientSessionContext() {
	return delegate.engineGetClientSessionContext();
    }
}
