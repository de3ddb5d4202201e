/*
 * Supplies the SSL context behind the socket factories: engineInit chooses an X509 key manager, a
 * trust manager and a random source, filling any gap with a fallback, and the package-private
 * getters hand these and the two session caches to the sockets. getDefault lazily builds one
 * shared context from the javax.net.ssl.keyStore system properties. Factories created here hold a
 * reference to this context, so the manager and random fields stay null until engineInit has run.
 */
package com.fensalor.security.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * This class represents the implementation of the SSLContext
 * object.
 */
public final class SSLContextImpl extends SSLContextSpi {
    // The default SSLContextImpl object.
    private static SSLContextImpl defaultctx;
    // The key manager.
    private X509KeyManager keyManager;
    // The trust manager.
    private X509TrustManager trustManager;
    // The secure random number generator.
    private SecureRandom random;
    // The SSL session cache for the server side.
    private SSLSessionContextImpl serverSessionCache;
    // The SSL session cache for the client side.
    private SSLSessionContextImpl clientSessionCache;

    /**
     * Each context owns separate server and client session caches, created here so the
     * session-context getters never return null, even before engineInit.
     */
    public SSLContextImpl() {
        serverSessionCache = new SSLSessionContextImpl();
        clientSessionCache = new SSLSessionContextImpl();
    }

    protected void engineInit(KeyManager[] km, TrustManager[] tm,
        SecureRandom sr) throws KeyManagementException {
        // Only the first X509KeyManager in the array is taken; any other key managers are ignored.
        if (km != null) {
            for (int i = 0; i < km.length; i++) {
                if (km[i] instanceof X509KeyManager) {
                    keyManager = (X509KeyManager)km[i];
                    break;
                }
            }
        }

        // With no trust managers given, the default X509 factory is initialised with a null
        // KeyStore, which makes it use its default trust material; any failure is swallowed, so tm
        // stays null and the fallback below applies.
        if (tm == null) {
            try {
                TrustManagerFactory tmf = 
                    TrustManagerFactory.getInstance("X509");
                tmf.init((KeyStore)null);
                tm = tmf.getTrustManagers();
            }
            catch (Exception e) {}
        }
        
        if (tm != null) {
            for (int i = 0; i < tm.length; i++) {
                if (tm[i] instanceof X509TrustManager) {
                    trustManager = (X509TrustManager)tm[i];
                    break;
                }
            }
        }

        random = sr;

        // Each of the three values is replaced by a fallback when still null, so getKeyManager,
        // getTrustManager and getRandom return non-null values after engineInit.
        if (keyManager == null) {
            keyManager = new NullKeyManager();
        }

        if (trustManager == null) {
            trustManager = new NullTrustManager();
        }

        if (random == null) {
            random = new SecureRandom();
        }
    }

    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        return new SSLServerSocketFactoryImpl(this);
    }

    protected SSLSocketFactory engineGetSocketFactory() {
        return new SSLSocketFactoryImpl(this);
    }

    protected SSLSessionContext engineGetServerSessionContext() {
        return serverSessionCache;
    }

    protected SSLSessionContext engineGetClientSessionContext() {
        return clientSessionCache;
    }

    protected SSLEngine engineCreateSSLEngine() {
        return null;
    }

    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        return null;
    }

    X509KeyManager getKeyManager() {
        return keyManager;
    }

    X509TrustManager getTrustManager() {
        return trustManager;
    }

    SecureRandom getRandom() {
        return random;
    }

    SSLSessionContextImpl getServerSessionCache() {
        return serverSessionCache;
    }

    SSLSessionContextImpl getClientSessionCache() {
        return clientSessionCache;
    }

    /**
     * Synchronized so concurrent first callers build a single shared context; after a failure the
     * field is reset to null, so the next call retries the whole setup.
     */
    static synchronized SSLContextImpl getDefault() {
        // Return the cached default context.
        if (defaultctx != null) {
            return defaultctx;
        }

        // Create the default context.
        try {
            KeyManager[] kms = getSystemDefaultKeyManagers();
            defaultctx = new SSLContextImpl();
            // Null trust managers and random select the defaults in engineInit; kms is null when
            // no keyStore property is set, which leaves the fallback key manager in place.
            defaultctx.engineInit(kms, null, null);
        }
        catch (Exception e) {
            defaultctx = null;
            // Checked exceptions from loading the key store are wrapped, keeping only their
            // toString text, because this method declares none.
            throw new RuntimeException(
                "Failed to initialize default SSL context: " + e.toString());
        }

        return defaultctx;
    }

    private static KeyManager[] getSystemDefaultKeyManagers()
        throws Exception {
        // Get the default key store.
        String keyStore = getSystemProperty("javax.net.ssl.keyStore");
        if (keyStore == null) {
            return null;
        }

        InputStream in;
        // The file is opened inside doPrivileged; run only throws IOException, so the unwrapped
        // cause can be cast back to it.
        try {
            in = (InputStream)AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                    public Object run() throws IOException {
                        return new FileInputStream(keyStore);
                    }
                }
            );
        }
        catch (PrivilegedActionException e) {
            throw (IOException)e.getException();
        }

        // Get the key store type.
        String type = getSystemProperty("javax.net.ssl.keyStoreType");
        if (type == null) {
            type = KeyStore.getDefaultType();
        }

        // Get the key store password.
        char[] pwd = null;

        String passwd = getSystemProperty("javax.net.ssl.keyStorePassword");
        // An unset password leaves pwd null, and that null is passed both to KeyStore.load and to
        // the key manager factory.
        if (passwd != null) {
            pwd = passwd.toCharArray();
        }

        // Load key store.
        KeyStore ks;
        // The finally block closes the stream whether or not the load succeeds.
        try {
            ks = KeyStore.getInstance(type);
            ks.load(in, pwd);
        }
        finally {
            if (in != null) {
                in.close();
            }
        }

        // Get the key managers.
        KeyManagerFactory kmf =
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The store password also serves as the password for the private keys.
        kmf.init(ks, pwd);

        // Clear the key store password.
        if (pwd != null) {
            // Zeroing after kmf.init has consumed the password removes its characters from the
            // array.
            for (int i = 0; i < pwd.length; i++) {
                pwd[i] = '\0';
            }
        }

        return kmf.getKeyManagers();
    }

    /**
     * Reads the property with this class's own privileges, so callers without property permission
     * can still trigger the default setup.
     */
    private static String getSystemProperty(final String key) {
        return (String)AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    return System.getProperty(key);
                }
            }
        );
    }
}
