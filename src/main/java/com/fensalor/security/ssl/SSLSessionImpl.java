/*
 * Records what a handshake settled with one peer: protocol version, cipher spec, master secret,
 * both certificate chains and the peer address, plus creation and last access times. Secrets,
 * certificates and the owning context are filled in through package-private setters after
 * construction, and access refreshes the access time. invalidate marks the session invalid and
 * removes it from its context, detaching it. Application values live in a Hashtable, and values
 * that are binding listeners are told when they are bound and unbound.
 */
package com.fensalor.security.ssl;

import java.net.InetAddress;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;

/**
 * An SSL session: the negotiated protocol and cipher suite, the master secret and the
 * certificates of both sides. A valid session in its context's cache can be resumed.
 */
final class SSLSessionImpl implements SSLSession {
    private SessionId sessionId;
    private int version;
    private CipherSpec cipherSpec;
    private byte[] masterSecret;
    private X509Certificate[] peerCerts;
    private X509Certificate[] localCerts;
    private String peerHost;
    private int peerPort;
    private InetAddress peerAddress;
    private long creationTime;
    private long lastAccessedTime;
    /**
     * Starts true, and only invalidate clears it; nothing sets it back.
     */
    private boolean valid = true;
    /**
     * Null until setContext is called, and null again after invalidate.
     */
    private SSLSessionContextImpl context;
    /**
     * Maps names to application values; neither may be null, which putValue checks before the
     * Hashtable sees them.
     */
    private Hashtable values = new Hashtable();

    SSLSessionImpl(SessionId sessionId, int version, CipherSpec cipherSpec,
        InetAddress peerAddress, String peerHost, int peerPort) {
        this.sessionId = sessionId;
        this.version = version;
        this.cipherSpec = cipherSpec;
        this.peerAddress = peerAddress;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
        // Both times start equal; only access moves the last access time forward.
        creationTime = System.currentTimeMillis();
        lastAccessedTime = creationTime;
    }

    SessionId getSessionId() {
        return sessionId;
    }

    InetAddress getPeerAddress() {
        return peerAddress;
    }

    int getVersion() {
        return version;
    }

    CipherSpec getCipherSpec() {
        return cipherSpec;
    }

    /**
     * Returns the stored array itself, not a copy, so the caller shares it with the session.
     */
    byte[] getMasterSecret() {
        return masterSecret;
    }

    void setMasterSecret(byte[] masterSecret) {
        this.masterSecret = masterSecret;
    }

    void setPeerCertificates(X509Certificate[] certs) {
        peerCerts = certs;
    }

    void setLocalCertificates(X509Certificate[] certs) {
        localCerts = certs;
    }

    void setContext(SSLSessionContextImpl context) {
        this.context = context;
    }

    void access() {
        lastAccessedTime = System.currentTimeMillis();
    }

    public byte[] getId() {
        return sessionId.getId();
    }

    public SSLSessionContext getSessionContext() {
        return context;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    /**
     * Removes the cache entry by id and clears the link, so getSessionContext then returns null; a
     * second call finds context null and only sets valid to false again.
     */
    public void invalidate() {
        valid = false;
        if (context != null) {
            context.removeSession(sessionId);
            context = null;
        }
    }

    public boolean isValid() {
        return valid;
    }

    public void putValue(String name, Object value) {
        if (name == null || value == null) {
            throw new IllegalArgumentException("name and value must not be null");
        }
        // The old value is unbound before the new one is bound; putting the same listener object
        // again sends it both events.
        Object old = values.put(name, value);
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener)old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
        if (value instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener)value).valueBound(new SSLSessionBindingEvent(this, name));
        }
    }

    public Object getValue(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name must not be null");
        }
        return values.get(name);
    }

    public void removeValue(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name must not be null");
        }
        // Removing an absent name gets null back and notifies nobody.
        Object old = values.remove(name);
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener)old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
    }

    public String[] getValueNames() {
        // The array is sized from the table before enumerating; the order follows the Hashtable
        // enumeration, not insertion.
        String[] names = new String[values.size()];
        int i = 0;
        for (Enumeration e = values.keys(); e.hasMoreElements(); ) {
            names[i++] = (String)e.nextElement();
        }
        return names;
    }

    /**
     * An unset or empty chain counts as an unauthenticated peer.
     */
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        if (peerCerts == null || peerCerts.length == 0) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        // Copies the array only; the certificates themselves are shared.
        return (Certificate[])peerCerts.clone();
    }

    public Certificate[] getLocalCertificates() {
        return localCerts == null ? null : (Certificate[])localCerts.clone();
    }

    public javax.security.cert.X509Certificate[] getPeerCertificateChain()
        throws SSLPeerUnverifiedException {
        if (peerCerts == null || peerCerts.length == 0) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        // Each certificate is converted through its DER encoding into the javax.security.cert
        // form; any encoding or parsing failure is reported as an unverified peer.
        javax.security.cert.X509Certificate[] chain =
            new javax.security.cert.X509Certificate[peerCerts.length];
        try {
            for (int i = 0; i < chain.length; i++) {
                chain[i] = javax.security.cert.X509Certificate.getInstance(peerCerts[i].getEncoded());
            }
        } catch (javax.security.cert.CertificateException e) {
            throw new SSLPeerUnverifiedException(e.getMessage());
        } catch (CertificateEncodingException e) {
            throw new SSLPeerUnverifiedException(e.getMessage());
        }
        return chain;
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        if (peerCerts == null || peerCerts.length == 0) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        // The first certificate of the chain is taken as the peer's own.
        return peerCerts[0].getSubjectX500Principal();
    }

    public Principal getLocalPrincipal() {
        return localCerts == null || localCerts.length == 0
            ? null : localCerts[0].getSubjectX500Principal();
    }

    public String getCipherSuite() {
        return cipherSpec.suiteName;
    }

    public String getProtocol() {
        // Any version other than the SSL3 constant is reported as TLSv1.
        return version == SSLSocketImpl.SSL3 ? "SSLv3" : "TLSv1";
    }

    public String getPeerHost() {
        return peerHost;
    }

    public int getPeerPort() {
        return peerPort;
    }

    public int getPacketBufferSize() {
        // header, largest fragment, MAC and block padding
        return 5 + SSLOutputStream.CHUNK_SIZE + 2048;
    }

    /**
     * Equals the fragment part of getPacketBufferSize, which adds 2053 bytes to this value.
     */
    public int getApplicationBufferSize() {
        return SSLOutputStream.CHUNK_SIZE;
    }

    public String toString() {
        // Built from the session id, protocol name and the cipher spec's own string form.
        return "[Session " + sessionId + ", " + getProtocol() + ", " + cipherSpec + "]";
    }
}
