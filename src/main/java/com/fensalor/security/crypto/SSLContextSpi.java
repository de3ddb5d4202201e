/*
 * Declares the operations behind an SSL context: initialization from key managers, trust managers
 * and a random source, then access to the client and server socket factories and to the server and
 * client session contexts, each supplied by a concrete subclass.
 */
package com.fensalor.security.crypto;

import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The service provider interface of an {@link SSLContext}.
 */
public abstract class SSLContextSpi {

    protected abstract void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr)
	throws KeyManagementException;

    protected abstract SSLSocketFactory engineGetSocketFactory();

    protected abstract SSLServerSocketFactory engineGetServerSocketFactory();

    protected abstract SSLSessionContext engineGetServerSessionContext();

    protected abstract SSLSessionContext engineGetClientSessionContext();
}
