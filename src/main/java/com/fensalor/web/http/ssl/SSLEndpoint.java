/*
 * Configures a TLS listening endpoint. The setters store the key store, trust store, password and
 * algorithm settings, and report each change through sendAttributeChangeNotification.
 * createListener turns those settings into a server socket factory through getServerSocketFactory.
 * That method loads the key store file and then the optional trust store, initializes key and
 * trust manager factories from them, and builds an SSLContext. Because the factory is rebuilt on
 * every createListener call, changed settings only affect listeners created afterwards.
 */
package com.fensalor.web.http.ssl;

import com.fensalor.net.BlockingListenerThread;
import com.fensalor.net.ListenerThread;
import com.fensalor.security.provider.Provider;
import com.fensalor.server.Config;
import com.fensalor.web.http.tcp.TCPEndpoint;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLEndpoint extends TCPEndpoint implements SSLEndpointMBean {
    /**
     * Passed to the superclass by both constructors.
     */
    public final static String SERVICE_NAME = "SSLEndpoint";

    /**
     * File name resolved through Config.getFile when the factory is built; null or empty makes
     * getServerSocketFactory fail before anything is loaded.
     */
    private String keyStoreName;
    private String keyStoreType;
    /**
     * Unlocks both the key store file and the private keys inside it; null fails the build, while
     * an empty string passes the check.
     */
    private String keyPassword;
    /**
     * Optional; null or empty means no trust store file is read and the trust manager factory gets
     * a null store.
     */
    private String trustStoreName;
    private String trustStoreType;
    private String trustStorePassword;
    /**
     * Null or empty selects KeyManagerFactory.getDefaultAlgorithm() at build time; the field
     * itself is left unchanged.
     */
    private String keyManagerFactoryAlgorithm;
    private String trustManagerFactoryAlgorithm;

    public SSLEndpoint() {
        super(SERVICE_NAME);
    }

    public SSLEndpoint(String host, int port, int backlog) {
        super(SERVICE_NAME, host, port, backlog);
    }

    /**
     * Same value as getPort, since every socket this endpoint opens is a TLS socket.
     */
    public int getSecurePort() {
        return getPort();
    }

    public String getKeyStore() {
        return keyStoreName;
    }

    public void setKeyStore(String keyStoreName) {
        String oldKeyStoreName;

        oldKeyStoreName = this.keyStoreName;
        this.keyStoreName = keyStoreName;

        // Sent on every call with the old and new value, even when both are equal.
        sendAttributeChangeNotification("KeyStore", "java.lang.String", oldKeyStoreName, keyStoreName);
    }

    public String getKeyStoreType() {
        // Writes the platform default into the field without a notification, so a later
        // setKeyStoreType reports that default as the old value.
        if (keyStoreType == null || keyStoreType.length() == 0)
            keyStoreType = KeyStore.getDefaultType();
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        String oldKeyStoreType;

        oldKeyStoreType = this.keyStoreType;
        this.keyStoreType = keyStoreType;

        sendAttributeChangeNotification("KeyStoreType", "java.lang.String", oldKeyStoreType, keyStoreType);
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        String oldKeyPassword;

        oldKeyPassword = this.keyPassword;
        this.keyPassword = keyPassword;

        sendAttributeChangeNotification("KeyPassword", "java.lang.String", oldKeyPassword, keyPassword);
    }

    public String getTrustStore() {
        return trustStoreName;
    }

    public void setTrustStore(String trustStoreName) {
        String oldTrustStoreName;

        oldTrustStoreName = this.trustStoreName;
        this.trustStoreName = trustStoreName;

        sendAttributeChangeNotification("TrustStore", "java.lang.String", oldTrustStoreName, trustStoreName);
    }

    public String getTrustStoreType() {
        // Same lazy default as getKeyStoreType, also stored silently.
        if (trustStoreType == null || trustStoreType.length() == 0)
            trustStoreType = KeyStore.getDefaultType();
        return trustStoreType;
    }

    public void setTrustStoreType(String trustStoreType) {
        String oldTrustStoreType;

        oldTrustStoreType = this.trustStoreType;
        this.trustStoreType = trustStoreType;

        sendAttributeChangeNotification("TrustStoreType", "java.lang.String", oldTrustStoreType, trustStoreType);
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        String oldTrustStorePassword;

        oldTrustStorePassword = this.trustStorePassword;
        this.trustStorePassword = trustStorePassword;

        sendAttributeChangeNotification("TrustStorePassword", "java.lang.String",
                                        oldTrustStorePassword, trustStorePassword);
    }

    public String getKeyManagerFactoryAlgorithm() {
        return keyManagerFactoryAlgorithm;
    }

    public void setKeyManagerFactoryAlgorithm(String keyManagerFactoryAlgorithm) {
        String oldAlgorithm;

        oldAlgorithm = this.keyManagerFactoryAlgorithm;
        this.keyManagerFactoryAlgorithm = keyManagerFactoryAlgorithm;

        sendAttributeChangeNotification("KeyManagerFactoryAlgorithm", "java.lang.String",
                                        oldAlgorithm, keyManagerFactoryAlgorithm);
    }

    public String getTrustManagerFactoryAlgorithm() {
        return trustManagerFactoryAlgorithm;
    }

    public void setTrustManagerFactoryAlgorithm(String trustManagerFactoryAlgorithm) {
        String oldAlgorithm;

        oldAlgorithm = this.trustManagerFactoryAlgorithm;
        this.trustManagerFactoryAlgorithm = trustManagerFactoryAlgorithm;

        sendAttributeChangeNotification("TrustManagerFactoryAlgorithm", "java.lang.String",
                                        oldAlgorithm, trustManagerFactoryAlgorithm);
    }

    private ServerSocketFactory getServerSocketFactory() throws IOException {
        KeyManagerFactory      kmf;
        TrustManagerFactory    tmf;
        KeyManager[]           km;
        TrustManager[]         tm;
        String                 keyType;
        String                 trustType;
        String                 keyAlg;
        String                 trustAlg;
        KeyStore               ks;
        char[]                 passwd;
        InputStream            in;
        SSLContext             context;
        ServerSocketFactory    factory;

        // These checks throw plain IOExceptions before Provider.install, unlike later failures,
        // which are wrapped.
        if (keyStoreName == null || keyStoreName.length() == 0)
            throw new IOException("Key store file not specified");
        if (keyPassword == null)
            throw new IOException("Key password not specified");

        // Runs before any getInstance lookup below.
        Provider.install();
        try {
            // getKeyStoreType already substitutes the default, so this check only repeats it as a
            // guard.
            keyType = getKeyStoreType();
            if (keyType == null || keyType.length() == 0)
                keyType = KeyStore.getDefaultType();
            trustType = getTrustStoreType();
            if (trustType == null || trustType.length() == 0)
                trustType = KeyStore.getDefaultType();

            keyAlg = getKeyManagerFactoryAlgorithm();
            if (keyAlg == null || keyAlg.length() == 0)
                keyAlg = KeyManagerFactory.getDefaultAlgorithm();
            trustAlg = getTrustManagerFactoryAlgorithm();
            if (trustAlg == null || trustAlg.length() == 0)
                trustAlg = TrustManagerFactory.getDefaultAlgorithm();

            ks = KeyStore.getInstance(keyType);
            // The same char array loads the store and later initializes kmf, so the store and its
            // keys must share one password.
            passwd = keyPassword.toCharArray();
            in = new FileInputStream(Config.getFile(keyStoreName));
            try {
                // The finally block closes the file even when load throws, for example on a wrong
                // password or a wrong store type.
                ks.load(in, passwd);
            } finally {
                in.close();
            }

            kmf = KeyManagerFactory.getInstance(keyAlg);
            kmf.init(ks, passwd);
            km = kmf.getKeyManagers();

            // a null trust store lets the factory fall back to its defaults
            ks = null;
            if (trustStoreName != null && trustStoreName.length() != 0) {
                ks = KeyStore.getInstance(trustType);
                // A null trust store password is passed to load unchanged.
                passwd = (trustStorePassword == null ? null : trustStorePassword.toCharArray());
                in = new FileInputStream(Config.getFile(trustStoreName));
                try {
                    ks.load(in, passwd);
                } finally {
                    in.close();
                }
            }

            tmf = TrustManagerFactory.getInstance(trustAlg);
            tmf.init(ks);
            tm = tmf.getTrustManagers();

            context = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the context use its default source of randomness.
            context.init(km, tm, null);

            factory = context.getServerSocketFactory();
        } catch (Exception e) {
            // Every failure from here, including a missing file or bad algorithm name, becomes the
            // cause of this single IOException.
            IOException ioe = new IOException("Cannot initialize SSLServerSocketFactory");
            ioe.initCause(e);
            throw ioe;
        }

        return factory;
    }

    protected ListenerThread createListener(int port, int backlog, InetAddress address) throws IOException {
        ServerSocketFactory factory;
        ServerSocket socket;

        // Store files are reread on each call, so replacing them on disk affects the next listener
        // created.
        factory = getServerSocketFactory();
        // Binds the TLS server socket to the given address, port and backlog; a null address binds
        // all local interfaces.
        socket = factory.createServerSocket(port, backlog, address);
        return new BlockingListenerThread(this, "SSLListener", socket);
    }
}
