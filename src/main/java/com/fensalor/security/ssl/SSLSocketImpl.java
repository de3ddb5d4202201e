/*
 * Implements an SSL 3.0 and TLS 1.0 socket over either its own base Socket or a wrapped, already
 * connected one. startHandshake runs clientHandshake or serverHandshake under handshakeLock. Both
 * handshakes pass every message through sendHandshake and readHandshake, which keep running MD5
 * and SHA-1 hashes for the Finished and CertificateVerify checks. deriveKeys turns the master
 * secret into pending CipherStates, and these become the active read and write states at each
 * ChangeCipherSpec. Records are written by sendRecord and read by receiveMessage, and received
 * content is read back from four SSLInputStreams, one per content type. Completed sessions go into
 * the context's client or server cache and can be resumed by a later abbreviated handshake.
 */
package com.fensalor.security.ssl;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * An SSL 3.0 / TLS 1.0 socket: the record layer, the handshake of both sides with RSA or
 * ephemeral Diffie-Hellman (RSA or DSS signed) key exchange, and session resumption. The ciphers and MACs come from the JCE providers.
 * <p>
 * state: 0 new, 1 handshaking, 2 established, 3 closed.
 */
final class SSLSocketImpl extends SSLSocket {
    // Protocol versions.
    static final int SSL3 = 0x0300;
    /**
     * Versions are compared as numbers (Math.min, >), so TLS1 must stay above SSL3; sendRecord
     * writes the high byte first.
     */
    static final int TLS1 = 0x0301;

    // Largest plaintext fragment of a record.
    private static final int MAX_FRAGMENT = 16384;

    // The group of the ephemeral Diffie-Hellman exchanges: the 2048-bit MODP group of RFC 3526.
    private static final BigInteger DH_P = new BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
        + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437"
        + "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
        + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05"
        + "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB"
        + "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
        + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718"
        + "3995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
    /**
     * Only the server side uses DH_P and DH_G; a client takes p, g and Ys from the server's
     * ServerKeyExchange.
     */
    private static final BigInteger DH_G = BigInteger.valueOf(2);

    // The connection state.
    int state = 0;

    // Content received, by content type.
    SSLInputStream handshakeStream;
    SSLInputStream ccsStream;
    SSLInputStream alertStream;
    SSLInputStream appStream;
    private SSLOutputStream appOutput;

    private SSLContextImpl context;
    // The transport; this socket itself unless layered over a connected socket.
    private Socket socket;
    /**
     * Matters only when layered: closeTransport closes the wrapped socket only if this is true,
     * while a socket that is its own transport always closes.
     */
    private boolean autoClose = true;
    private String host;
    private InputStream rawIn;
    private OutputStream rawOut;

    private boolean clientMode;
    private String[] enabledCipherSuites;
    private String[] enabledProtocols;
    // 0 for none, 1 for need, 2 for want.
    private int clientAuth = 0;
    /**
     * When false, both handshakes fail with handshake_failure unless they resume a cached session.
     */
    private boolean createNewSession = true;

    private SSLSessionImpl session;
    /**
     * startHandshake copies this Vector to an array before notifying, so a listener that removes
     * itself during the callback does not disturb the loop.
     */
    private Vector listeners = new Vector();

    /**
     * handshakeLock serializes startHandshake, writeLock keeps record writes and their MAC
     * sequence numbers in step, and readLock guards receiveMessage.
     */
    private final Object handshakeLock = new Object();
    private final Object readLock = new Object();
    private final Object writeLock = new Object();

    // The negotiated (client: offered until the ServerHello) protocol version.
    private int version = TLS1;
    /**
     * Both start with no cipher and no MAC, so the first records travel in clear. deriveKeys
     * builds the pending states, each ChangeCipherSpec swaps one in, and startHandshake clears the
     * pending references afterwards.
     */
    private CipherState readState = new CipherState();
    private CipherState writeState = new CipherState();
    private CipherState pendingRead;
    private CipherState pendingWrite;
    /**
     * Only the first record a server reads may be an SSL 2.0 hello; receiveMessage clears this on
     * any first record.
     */
    private boolean firstRecord = true;
    // The body of an SSL 2.0 ClientHello; it goes in the handshake hashes instead of its v3 form.
    private byte[] v2Hello;
    /**
     * Running hashes of every handshake message. finishedHash and certificateVerifyHash work on
     * clones, so the running hashes keep going.
     */
    private MessageDigest md5;
    private MessageDigest sha;
    private byte[] clientRandom;
    private byte[] serverRandom;
    /**
     * Once set, sendAlert writes nothing more and sendAppData refuses to send.
     */
    private boolean closeNotifySent = false;

    // An unconnected socket, for SSLServerSocketImpl.accept and unconnected client sockets.
    SSLSocketImpl() {
        super();
    }

    SSLSocketImpl(SSLContextImpl context, String host, int port) throws IOException {
        super(host, port);
        this.host = host;
        initialize(context, this, true);
    }

    SSLSocketImpl(SSLContextImpl context, String host, int port, InetAddress localHost,
        int localPort) throws IOException {
        super(host, port, localHost, localPort);
        this.host = host;
        initialize(context, this, true);
    }

    SSLSocketImpl(SSLContextImpl context, InetAddress address, int port) throws IOException {
        super(address, port);
        initialize(context, this, true);
    }

    SSLSocketImpl(SSLContextImpl context, InetAddress address, int port,
        InetAddress localAddress, int localPort) throws IOException {
        super(address, port, localAddress, localPort);
        initialize(context, this, true);
    }

    // SSL over a socket that is connected already.
    SSLSocketImpl(SSLContextImpl context, Socket s, String host, int port, boolean autoClose)
        throws IOException {
        super();
        if (!s.isConnected()) {
            throw new SocketException("Underlying socket is not connected");
        }
        this.host = host;
        this.autoClose = autoClose;
        // s stays the transport: the streams, address, port, timeout and closed checks all defer
        // to it.
        initialize(context, s, true);
    }

    /**
     * Attaches the SSL state to a transport socket.
     */
    void initialize(SSLContextImpl context, Socket s, boolean clientMode) {
        this.context = context;
        this.socket = s;
        this.clientMode = clientMode;
        handshakeStream = new SSLInputStream(this);
        ccsStream = new SSLInputStream(this);
        alertStream = new SSLInputStream(this);
        appStream = new SSLInputStream(this);
        appOutput = new SSLOutputStream(this);
        // maxEnabledVersion reads getEnabledProtocols, which fills in CipherSpec's defaults when
        // setEnabledProtocols was never called.
        version = maxEnabledVersion();
        state = 0;
    }

    // The raw streams of the transport, taken when first needed (the socket may connect late).
    private void ensureStreams() throws IOException {
        // Both raw streams are set together, so checking rawIn alone is enough.
        if (rawIn == null) {
            if (socket == this) {
                // super's streams are used because this.getInputStream returns the decrypted
                // appStream. The buffer holds a full fragment plus the record overhead, so
                // sendRecord's header and body leave together on the following flush.
                rawIn = super.getInputStream();
                rawOut = new BufferedOutputStream(super.getOutputStream(), MAX_FRAGMENT + 2048);
            } else {
                rawIn = socket.getInputStream();
                rawOut = new BufferedOutputStream(socket.getOutputStream(), MAX_FRAGMENT + 2048);
            }
        }
    }

    // ------------------------------------------------------------------ the socket

    public InputStream getInputStream() throws IOException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        return appStream;
    }

    public OutputStream getOutputStream() throws IOException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        return appOutput;
    }

    public InetAddress getInetAddress() {
        // socket is null before initialize and equals this unless layered; both cases use the base
        // Socket.
        return socket == this || socket == null ? super.getInetAddress() : socket.getInetAddress();
    }

    public int getPort() {
        return socket == this || socket == null ? super.getPort() : socket.getPort();
    }

    public boolean isConnected() {
        return socket == this || socket == null ? super.isConnected() : socket.isConnected();
    }

    public boolean isClosed() {
        // For a self-transport only the base socket counts, so state 3 alone (for example after a
        // received close_notify) does not report closed; a layered socket also reports closed once
        // state is 3.
        return socket == this || socket == null ? super.isClosed() : state == 3 || socket.isClosed();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        if (socket == this || socket == null) {
            super.setSoTimeout(timeout);
        } else {
            socket.setSoTimeout(timeout);
        }
    }

    public int getSoTimeout() throws SocketException {
        return socket == this || socket == null ? super.getSoTimeout() : socket.getSoTimeout();
    }

    /**
     * Sends close_notify if a connection was set up, then closes the transport.
     */
    public void close() throws IOException {
        // close_notify goes out only in states 1 and 2. A socket that never started a handshake,
        // or is already closed, just closes its transport, and a failed alert still lets the
        // transport close.
        if ((state == 1 || state == 2) && !closeNotifySent) {
            try {
                sendAlert(Alert.WARNING, Alert.CLOSE_NOTIFY);
            } catch (IOException e) {
                // the peer may be gone already
            }
        }
        // state becomes 3 before the transport closes, so the socket counts as closed even if
        // closeTransport throws.
        state = 3;
        closeTransport();
    }

    private void closeTransport() throws IOException {
        if (socket == this || socket == null) {
            super.close();
        } else if (autoClose) {
            socket.close();
        }
    }

    // ------------------------------------------------------------------ SSLSocket

    public String[] getSupportedCipherSuites() {
        return CipherSpec.getSupportedCipherSuites();
    }

    public String[] getEnabledCipherSuites() {
        if (enabledCipherSuites == null) {
            enabledCipherSuites = CipherSpec.getEnabledSuiteNames();
        }
        // The list is filled lazily from CipherSpec's defaults, and a clone is returned so callers
        // cannot change the stored array.
        return enabledCipherSuites.clone();
    }

    public void setEnabledCipherSuites(String[] suites) {
        for (int i = 0; i < suites.length; i++) {
            // Every name is checked before anything is assigned, so one unknown name leaves the
            // previous list in place.
            if (CipherSpec.getInstance(suites[i]) == null) {
                throw new IllegalArgumentException("Unsupported cipher suite: " + suites[i]);
            }
        }
        enabledCipherSuites = suites.clone();
    }

    public String[] getSupportedProtocols() {
        return CipherSpec.getSupportedProtocols().clone();
    }

    public String[] getEnabledProtocols() {
        if (enabledProtocols == null) {
            enabledProtocols = CipherSpec.getEnabledProtocols();
        }
        return enabledProtocols.clone();
    }

    public void setEnabledProtocols(String[] protocols) {
        for (int i = 0; i < protocols.length; i++) {
            // Only these two names are accepted, and they are the only ones isEnabled can match.
            if (!"SSLv3".equals(protocols[i]) && !"TLSv1".equals(protocols[i])) {
                throw new IllegalArgumentException("Unsupported protocol: " + protocols[i]);
            }
        }
        enabledProtocols = protocols.clone();
        // Once a handshake has begun, version holds the negotiated or offered value and is left
        // alone.
        if (state == 0) {
            version = maxEnabledVersion();
        }
    }

    public SSLSession getSession() {
        if (state == 0) {
            // Asking for the session starts the handshake. A failure is swallowed here and shows
            // as an invalid session instead.
            try {
                startHandshake();
            } catch (IOException e) {
                // an invalid session tells of the failure
            }
        }
        // && binds tighter, so this reads session == null || (state != 2 && state != 3). After a
        // failed handshake the state is 3, so a session made during it is returned already
        // invalidated; otherwise the caller gets an invalidated placeholder with the null suite.
        if (session == null || state != 2 && state != 3) {
            SSLSessionImpl none = new SSLSessionImpl(new SessionId(), version,
                CipherSpec.getInstance(CipherSpec.SSL_NULL_WITH_NULL_NULL),
                getInetAddress(), host, getPort());
            none.invalidate();
            return none;
        }
        return session;
    }

    public SSLSession getHandshakeSession() {
        // A session exists for the caller only while the state is 1.
        return state == 1 ? session : null;
    }

    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        listeners.addElement(listener);
    }

    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (!listeners.removeElement(listener)) {
            throw new IllegalArgumentException("listener not registered");
        }
    }

    public void setUseClientMode(boolean mode) {
        if (state != 0) {
            throw new IllegalArgumentException("handshake already started");
        }
        clientMode = mode;
    }

    public boolean getUseClientMode() {
        return clientMode;
    }

    public void setNeedClientAuth(boolean need) {
        // Need and want share one field, so setting one replaces the other, and
        // setNeedClientAuth(false) also clears want.
        clientAuth = need ? 1 : 0;
    }

    public boolean getNeedClientAuth() {
        return clientAuth == 1;
    }

    public void setWantClientAuth(boolean want) {
        clientAuth = want ? 2 : 0;
    }

    public boolean getWantClientAuth() {
        return clientAuth == 2;
    }

    public void setEnableSessionCreation(boolean flag) {
        createNewSession = flag;
    }

    public boolean getEnableSessionCreation() {
        return createNewSession;
    }

    /**
     * Runs the handshake unless it ran already (renegotiation is not done).
     */
    public void startHandshake() throws IOException {
        // Concurrent callers wait here. A caller that arrives after success sees state 2 and
        // returns without notifying listeners again.
        synchronized (handshakeLock) {
            if (state == 3) {
                throw new SocketException("Socket is closed");
            }
            if (state != 0) {
                return;
            }
            // state 1 is set before any I/O, so a reentrant call from the same thread returns at
            // the check above instead of starting a second handshake.
            state = 1;
            try {
                ensureStreams();
                // Fresh digests for each handshake. They must exist before the first sendHandshake
                // or readHandshake.
                md5 = MessageDigest.getInstance("MD5");
                sha = MessageDigest.getInstance("SHA");
                if (clientMode) {
                    clientHandshake();
                } else {
                    serverHandshake();
                }
                state = 2;
            } catch (Exception e) {
                Debug.dumpException(e);
                // fatal has already sent its alert, and sendAlert set state 3 and closed the
                // transport, so only other failures such as I/O or provider errors get a
                // handshake_failure alert here.
                if (state != 3) {
                    try {
                        sendAlert(Alert.FATAL, Alert.HANDSHAKE_FAILURE);
                    } catch (IOException ignore) {
                    }
                }
                state = 3;
                if (session != null) {
                    session.invalidate();
                }
                try {
                    closeTransport();
                } catch (IOException ignore) {
                }
                // SSLHandshakeExceptions from fatal pass through unchanged; any other exception is
                // wrapped with itself as the cause.
                if (e instanceof SSLException) {
                    throw (SSLException)e;
                }
                SSLHandshakeException she = new SSLHandshakeException(e.toString());
                she.initCause(e);
                throw she;
            } finally {
                // Cleared on success and failure alike; by now any state that was needed has
                // already been installed by a ChangeCipherSpec.
                pendingRead = null;
                pendingWrite = null;
            }
        }

        Debug.println("handshake completed: " + session);
        // Listeners are called after handshakeLock is released and only after a successful
        // handshake.
        if (!listeners.isEmpty()) {
            HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, session);
            Object[] l = listeners.toArray();
            for (int i = 0; i < l.length; i++) {
                ((HandshakeCompletedListener)l[i]).handshakeCompleted(event);
            }
        }
    }

    // ------------------------------------------------------------------ the handshakes

    private void serverHandshake() throws IOException, GeneralSecurityException {
        Handshake msg = readHandshake();
        if (!(msg instanceof ClientHello)) {
            fatal(Alert.UNEXPECTED_MESSAGE, "ClientHello expected");
        }
        ClientHello hello = (ClientHello)msg;
        clientRandom = hello.random;
        // version is a short, so masking keeps values such as 0x0301 positive, giving 769.
        int clientVersion = hello.version & 0xFFFF;

        if (clientVersion < SSL3) {
            fatal(Alert.PROTOCOL_VERSION, "Unsupported client version " + Integer.toHexString(clientVersion));
        }
        // A client offering 0x0302 with TLSv1 enabled gets 0x0301. A client offering 0x0300 when
        // only TLSv1 is enabled gets 0x0300, which is not enabled, so it receives
        // protocol_version.
        version = Math.min(clientVersion, maxEnabledVersion());
        if (!isEnabled(version)) {
            fatal(Alert.PROTOCOL_VERSION, "Client version " + Integer.toHexString(clientVersion)
                  + " is not enabled");
        }

        // resumption
        SSLSessionContextImpl cache = context.getServerSessionCache();
        if (hello.sessionId.length() > 0) {
            SSLSessionImpl cached = cache.getSession(hello.sessionId);
            // Resuming needs a valid cached session with the same version and a suite the client
            // offers again and this side still enables. In the abbreviated order the server sends
            // ServerHello, ChangeCipherSpec and Finished first.
            if (cached != null && cached.isValid() && cached.getVersion() == version
                && offers(hello, cached.getCipherSpec())
                && contains(enabledSpecs(), cached.getCipherSpec())) {
                session = cached;
                session.access();
                CipherSpec spec = session.getCipherSpec();
                ServerHello sh = new ServerHello((short)version, session.getSessionId(),
                    (short)spec.cipherSuite, context.getRandom());
                serverRandom = sh.random;
                sendHandshake(sh);
                // The keys are derived from the new randoms and the cached master secret; this
                // must happen before sendChangeCipherSpec, which installs pendingWrite.
                deriveKeys(spec, session.getMasterSecret());
                sendChangeCipherSpec();
                sendHandshake(new Finished(finishedHash(false)));
                rawOut.flush();
                // receiveFinished computes the client's expected hash over everything, including
                // the server's Finished just sent.
                receiveChangeCipherSpec();
                receiveFinished(true);
                return;
            }
        }
        if (!createNewSession) {
            fatal(Alert.HANDSHAKE_FAILURE, "New session creation is disabled");
        }

        // the cipher suite, in the order of this side's list
        X509KeyManager km = context.getKeyManager();
        // Each key type gets one alias, and the RSA alias serves both RSA and DHE_RSA suites.
        String rsaAlias = km.chooseServerAlias("RSA", null, null);
        String dsaAlias = km.chooseServerAlias("DSA", null, null);
        String alias = null;
        CipherSpec spec = null;
        CipherSpec[] specs = enabledSpecs();
        for (int i = 0; i < specs.length && spec == null; i++) {
            // The first enabled suite, in this side's order, that the client offered and that has
            // a key wins. For example, with [a DHE_DSA suite, an RSA suite] enabled and no DSA
            // key, dsaAlias is null and the RSA suite is taken if offered.
            String a = specs[i].keyExchangeAlg == CipherSpec.DHE_DSA ? dsaAlias : rsaAlias;
            if (a != null && offers(hello, specs[i])) {
                spec = specs[i];
                alias = a;
            }
        }
        if (spec == null) {
            fatal(Alert.HANDSHAKE_FAILURE, "No cipher suites in common");
        }
        X509Certificate[] chain = km.getCertificateChain(alias);
        PrivateKey key = km.getPrivateKey(alias);

        // The session id is random, and the peer's address text stands in when no host name is
        // known.
        session = new SSLSessionImpl(new SessionId(context.getRandom()), version, spec,
            getInetAddress(), host != null ? host : getInetAddress().getHostAddress(), getPort());
        session.setLocalCertificates(chain);

        ServerHello sh = new ServerHello((short)version, session.getSessionId(),
            (short)spec.cipherSuite, context.getRandom());
        serverRandom = sh.random;
        sendHandshake(sh);
        sendHandshake(new Certificate(chain));
        BigInteger dhX = null;
        PrivateKey exchangeKey = key;
        // Only an export RSA suite whose certificate modulus is over 512 bits gets a temporary
        // key. Non-export RSA, or an export suite with a small key, sends no ServerKeyExchange and
        // decrypts with the certificate key.
        if (spec.keyExchangeAlg == CipherSpec.RSA && isExport(spec)
            && ((RSAPublicKey)chain[0].getPublicKey()).getModulus().bitLength() > 512) {
            // ServerRSAParams: a temporary 512-bit key for the premaster secret
            KeyPair temp = exportKeyPair(context.getRandom());
            RSAPublicKey tempPublic = (RSAPublicKey)temp.getPublic();
            ByteArrayOutputStream params = new ByteArrayOutputStream();
            SSLMessage.writeByteArray16(params, unsigned(tempPublic.getModulus()));
            SSLMessage.writeByteArray16(params, unsigned(tempPublic.getPublicExponent()));
            // The signature covers both randoms plus the params written so far. It is then
            // appended to the same buffer, so the message body is params followed by signature.
            byte[] signature = signParams(spec, key, params.toByteArray());
            SSLMessage.writeByteArray16(params, signature);
            sendHandshake(new ServerKeyExchange(params.toByteArray()));
            exchangeKey = temp.getPrivate();
        } else if (spec.keyExchangeAlg != CipherSpec.RSA) {
            // ServerDHParams, signed with the certificate's key
            dhX = dhPrivate();
            ByteArrayOutputStream params = new ByteArrayOutputStream();
            SSLMessage.writeByteArray16(params, unsigned(DH_P));
            SSLMessage.writeByteArray16(params, unsigned(DH_G));
            SSLMessage.writeByteArray16(params, unsigned(DH_G.modPow(dhX, DH_P)));
            byte[] signature = signParams(spec, key, params.toByteArray());
            SSLMessage.writeByteArray16(params, signature);
            sendHandshake(new ServerKeyExchange(params.toByteArray()));
        }
        X509TrustManager tm = context.getTrustManager();
        if (clientAuth != 0) {
            // The acceptable issuers come from the trust manager, and a null answer gives an empty
            // list; RSA and DSS certificate types are requested.
            X509Certificate[] cas = tm.getAcceptedIssuers();
            Principal[] issuers = new Principal[cas == null ? 0 : cas.length];
            for (int i = 0; i < issuers.length; i++) {
                issuers[i] = cas[i].getSubjectX500Principal();
            }
            sendHandshake(new CertificateRequest(new byte[] {
                CertificateRequest.RSA_SIGN, CertificateRequest.DSS_SIGN }, issuers));
        }
        sendHandshake(new ServerHelloDone());
        // One flush after ServerHelloDone sends the whole flight together.
        rawOut.flush();

        msg = readHandshake();
        X509Certificate[] peer = null;
        // A Certificate is read only when client authentication was requested; otherwise one fails
        // the ClientKeyExchange check below. An empty chain counts as none: want carries on
        // without a peer, and need fails.
        if (clientAuth != 0) {
            if (msg instanceof Certificate) {
                peer = ((Certificate)msg).certChain;
                msg = readHandshake();
            }
            if (peer == null || peer.length == 0) {
                peer = null;
                if (clientAuth == 1) {
                    fatal(Alert.HANDSHAKE_FAILURE, "Client certificate required");
                }
            } else {
                try {
                    tm.checkClientTrusted(peer, "RSA");
                } catch (CertificateException e) {
                    fatal(Alert.BAD_CERTIFICATE, "Client certificate not trusted: " + e.getMessage());
                }
            }
        }
        if (!(msg instanceof ClientKeyExchange)) {
            fatal(Alert.UNEXPECTED_MESSAGE, "ClientKeyExchange expected");
        }
        byte[] encrypted = ((ClientKeyExchange)msg).exchangeKeys;
        // TLS RSA and every Diffie-Hellman exchange carry a two-byte length prefix, while SSL 3.0
        // RSA sends bare ciphertext. For example, 130 bytes must start with 0x00 0x80, meaning
        // 128.
        if (version == TLS1 || dhX != null) {
            if (encrypted.length < 2
                || (((encrypted[0] & 0xFF) << 8) | (encrypted[1] & 0xFF)) != encrypted.length - 2) {
                fatal(Alert.DECODE_ERROR, "Invalid ClientKeyExchange");
            }
            encrypted = copy(encrypted, 2, encrypted.length - 2);
        }
        byte[] preMaster;
        if (dhX != null) {
            // Yc must lie in [2, p-2], so 0, 1 and p-1 are refused.
            BigInteger yc = new BigInteger(1, encrypted);
            if (yc.compareTo(BigInteger.ONE) <= 0 || yc.compareTo(DH_P.subtract(BigInteger.ONE)) >= 0) {
                fatal(Alert.ILLEGAL_PARAMETER, "Invalid Diffie-Hellman public value");
            }
            preMaster = unsigned(yc.modPow(dhX, DH_P));
        } else {
            // The premaster is checked against the version from the client's hello, not the
            // negotiated one.
            preMaster = decryptPreMaster(exchangeKey, encrypted, clientVersion);
        }
        byte[] master = masterSecret(preMaster);
        session.setMasterSecret(master);

        if (peer != null) {
            // The expected hash is taken before CertificateVerify is read, so it covers messages
            // up to ClientKeyExchange only.
            byte[] expected = certificateVerifyHash(master);
            msg = readHandshake();
            if (!(msg instanceof CertificateVerify)) {
                fatal(Alert.UNEXPECTED_MESSAGE, "CertificateVerify expected");
            }
            byte[] signed = null;
            try {
                if ("DSA".equals(peer[0].getPublicKey().getAlgorithm())) {
                    // DSS signs the SHA-1 part of the hashes only
                    Signature dsa = Signature.getInstance("NONEwithDSA");
                    dsa.initVerify(peer[0].getPublicKey());
                    // expected is MD5 (16 bytes) followed by SHA-1 (20 bytes), so bytes 16 to 35
                    // are the SHA-1 part.
                    dsa.update(copy(expected, 16, 20));
                    signed = dsa.verify(((CertificateVerify)msg).signature) ? expected : null;
                } else {
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.DECRYPT_MODE, peer[0].getPublicKey());
                    // An RSA signature is checked by decrypting it with the public key and
                    // comparing the result with the 36 bytes; any provider error counts as a
                    // mismatch.
                    signed = rsa.doFinal(((CertificateVerify)msg).signature);
                }
            } catch (GeneralSecurityException e) {
                signed = null;
            }
            if (signed == null || !MessageDigest.isEqual(expected, signed)) {
                fatal(Alert.DECRYPT_ERROR, "CertificateVerify does not match");
            }
            session.setPeerCertificates(peer);
        }

        // In a full handshake the client's ChangeCipherSpec and Finished come first, then the
        // server's.
        deriveKeys(spec, master);
        receiveChangeCipherSpec();
        receiveFinished(true);
        sendChangeCipherSpec();
        sendHandshake(new Finished(finishedHash(false)));
        rawOut.flush();

        // The session is cached only after both Finished messages verified, so a failed full
        // handshake leaves the cache untouched.
        session.setContext(cache);
        cache.addSession(session);
    }

    /**
     * Runs the client side: it offers the enabled suites and a resumable session if there is one,
     * then follows the server's choice of an abbreviated or a full handshake.
     */
    private void clientHandshake() throws IOException, GeneralSecurityException {
        version = maxEnabledVersion();
        CipherSpec[] specs = enabledSpecs();
        if (specs.length == 0) {
            throw new SSLHandshakeException("No appropriate cipher suite");
        }
        short[] suites = new short[specs.length];
        for (int i = 0; i < specs.length; i++) {
            suites[i] = (short)specs[i].cipherSuite;
        }

        SSLSessionContextImpl cache = context.getClientSessionCache();
        SSLSessionImpl resumable = cache.getResumableSession(getInetAddress());
        // The cache is searched by peer address. The candidate is dropped if it is invalid,
        // belongs to another port, uses a version now disabled, or uses a suite no longer enabled.
        if (resumable != null && (!resumable.isValid() || resumable.getPeerPort() != getPort()
            || !isEnabled(resumable.getVersion()) || !contains(specs, resumable.getCipherSpec()))) {
            resumable = null;
        }

        ClientHello hello = new ClientHello((short)version, suites,
            resumable != null ? resumable.getSessionId() : new SessionId(), context.getRandom());
        clientRandom = hello.random;
        sendHandshake(hello);
        // The flush sends the hello before the socket blocks waiting for ServerHello.
        rawOut.flush();

        Handshake msg = readHandshake();
        if (!(msg instanceof ServerHello)) {
            fatal(Alert.UNEXPECTED_MESSAGE, "ServerHello expected");
        }
        ServerHello sh = (ServerHello)msg;
        serverRandom = sh.random;
        int serverVersion = sh.version & 0xFFFF;
        // The server may pick a lower enabled version but not a higher one. For example, if TLS1
        // is offered and the server answers 0x0300 with SSLv3 enabled, version drops to SSL3.
        if (serverVersion > version || !isEnabled(serverVersion)) {
            fatal(Alert.PROTOCOL_VERSION, "Server version " + Integer.toHexString(serverVersion)
                  + " is not enabled");
        }
        version = serverVersion;
        CipherSpec spec = CipherSpec.getInstance(sh.cipherSuite & 0xFFFF);
        // contains, like the resume check below, compares CipherSpec objects by reference.
        if (spec == null || !contains(specs, spec) || sh.compressionMethod != 0) {
            fatal(Alert.ILLEGAL_PARAMETER, "Server selected an unoffered cipher suite or compression");
        }

        // The server echoing the offered id means resumption. Here the server's ChangeCipherSpec
        // and Finished come first and the client answers.
        if (resumable != null && sh.sessionId.equals(resumable.getSessionId())) {
            if (resumable.getCipherSpec() != spec || resumable.getVersion() != version) {
                fatal(Alert.ILLEGAL_PARAMETER, "Resumed session does not match");
            }
            session = resumable;
            session.access();
            deriveKeys(spec, session.getMasterSecret());
            receiveChangeCipherSpec();
            receiveFinished(false);
            sendChangeCipherSpec();
            sendHandshake(new Finished(finishedHash(true)));
            rawOut.flush();
            return;
        }
        if (!createNewSession) {
            fatal(Alert.HANDSHAKE_FAILURE, "New session creation is disabled");
        }
        // The id comes from ServerHello and may be empty; an empty id keeps the session out of the
        // cache at the end.
        session = new SSLSessionImpl(sh.sessionId, version, spec, getInetAddress(),
            host != null ? host : getInetAddress().getHostAddress(), getPort());

        msg = readHandshake();
        if (!(msg instanceof Certificate)) {
            fatal(Alert.UNEXPECTED_MESSAGE, "Server Certificate expected");
        }
        X509Certificate[] chain = ((Certificate)msg).certChain;
        // The chain is rejected when empty before the trust check, since chain[0] is used below.
        if (chain.length == 0) {
            fatal(Alert.BAD_CERTIFICATE, "Empty server certificate chain");
        }
        try {
            context.getTrustManager().checkServerTrusted(chain,
                spec.keyExchangeAlg == CipherSpec.DHE_RSA ? "DHE_RSA"
                : spec.keyExchangeAlg == CipherSpec.DHE_DSA ? "DHE_DSS" : "RSA");
        } catch (CertificateException e) {
            fatal(Alert.CERTIFICATE_UNKNOWN, "Server certificate not trusted: " + e.getMessage());
        }
        session.setPeerCertificates(chain);

        msg = readHandshake();
        // For plain RSA the premaster is encrypted to the certificate's key, unless an export
        // ServerKeyExchange replaces it.
        PublicKey exchangeKey = chain[0].getPublicKey();
        BigInteger dhP = null;
        BigInteger dhG = null;
        BigInteger dhYs = null;
        if (spec.keyExchangeAlg != CipherSpec.RSA) {
            if (!(msg instanceof ServerKeyExchange)) {
                fatal(Alert.UNEXPECTED_MESSAGE, "ServerKeyExchange expected");
            }
            byte[] body = ((ServerKeyExchange)msg).body;
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            byte[] p = SSLMessage.readByteArray16(in);
            byte[] g = SSLMessage.readByteArray16(in);
            byte[] ys = SSLMessage.readByteArray16(in);
            // body.length - in.available() is the number of bytes consumed, so params is p, g and
            // Ys with their length prefixes. For example, with a 600-byte body and 300 bytes left,
            // params is the first 300 bytes.
            byte[] params = copy(body, 0, body.length - in.available());
            byte[] signature = SSLMessage.readByteArray16(in);
            if (!verifyParams(spec, chain[0].getPublicKey(), params, signature)) {
                fatal(Alert.DECRYPT_ERROR, "ServerKeyExchange signature does not verify");
            }
            dhP = new BigInteger(1, p);
            dhG = new BigInteger(1, g);
            dhYs = new BigInteger(1, ys);
            if (dhYs.compareTo(BigInteger.ONE) <= 0 || dhYs.compareTo(dhP.subtract(BigInteger.ONE)) >= 0) {
                fatal(Alert.ILLEGAL_PARAMETER, "Invalid Diffie-Hellman public value");
            }
            msg = readHandshake();
        } else if (msg instanceof ServerKeyExchange) {
            if (!isExport(spec)) {
                fatal(Alert.UNEXPECTED_MESSAGE, "ServerKeyExchange not expected");
            }
            // the server's temporary export key
            byte[] body = ((ServerKeyExchange)msg).body;
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            byte[] modulus = SSLMessage.readByteArray16(in);
            byte[] exponent = SSLMessage.readByteArray16(in);
            byte[] params = copy(body, 0, body.length - in.available());
            byte[] signature = SSLMessage.readByteArray16(in);
            if (!verifyParams(spec, chain[0].getPublicKey(), params, signature)) {
                fatal(Alert.DECRYPT_ERROR, "ServerKeyExchange signature does not verify");
            }
            exchangeKey = KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
            msg = readHandshake();
        }
        CertificateRequest request = null;
        if (msg instanceof CertificateRequest) {
            request = (CertificateRequest)msg;
            msg = readHandshake();
        }
        // The optional messages are taken in their fixed order; anything else at this point fails.
        if (!(msg instanceof ServerHelloDone)) {
            fatal(Alert.UNEXPECTED_MESSAGE, "ServerHelloDone expected, got " + msg.getClass().getName());
        }

        X509Certificate[] myChain = null;
        PrivateKey myKey = null;
        if (request != null) {
            X509KeyManager km = context.getKeyManager();
            // Only RSA client keys are sought, matching the RSA-only CertificateVerify below.
            String alias = km.chooseClientAlias(new String[] { "RSA" }, request.issuers, null);
            if (alias != null) {
                myChain = km.getCertificateChain(alias);
                myKey = km.getPrivateKey(alias);
            }
            if (myChain != null && myChain.length > 0 && myKey != null) {
                sendHandshake(new Certificate(myChain));
            } else {
                myChain = null;
                // When no usable certificate is found, TLS sends an empty Certificate and SSL 3.0
                // sends a no_certificate warning.
                if (version == TLS1) {
                    sendHandshake(new Certificate(new X509Certificate[0]));
                } else {
                    sendAlert(Alert.WARNING, Alert.NO_CERTIFICATE);
                }
            }
        }

        byte[] preMaster;
        byte[] encrypted;
        if (dhP != null) {
            // x has one bit fewer than p, so it is below p, and setting bit 1 makes it at least 2.
            BigInteger x = new BigInteger(dhP.bitLength() - 1, context.getRandom()).setBit(1);
            encrypted = unsigned(dhG.modPow(x, dhP));
            preMaster = unsigned(dhYs.modPow(x, dhP));
        } else {
            // The premaster is 48 random bytes with the offered hello version in the first two,
            // which the server compares in decryptPreMaster.
            preMaster = new byte[48];
            context.getRandom().nextBytes(preMaster);
            preMaster[0] = (byte)(hello.version >> 8);
            preMaster[1] = (byte)hello.version;
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, exchangeKey, context.getRandom());
            encrypted = rsa.doFinal(preMaster);
        }
        // The prefix matches the server's parsing. For example, 128 bytes of ciphertext get 0x00
        // 0x80 and become 130 bytes.
        if (version == TLS1 || dhP != null) {
            byte[] b = new byte[encrypted.length + 2];
            b[0] = (byte)(encrypted.length >> 8);
            b[1] = (byte)encrypted.length;
            System.arraycopy(encrypted, 0, b, 2, encrypted.length);
            encrypted = b;
        }
        sendHandshake(new ClientKeyExchange(encrypted));
        // The master secret is computed after ClientKeyExchange is hashed, so the
        // CertificateVerify hash below includes it.
        byte[] master = masterSecret(preMaster);
        session.setMasterSecret(master);

        if (myChain != null) {
            Cipher signer = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            signer.init(Cipher.ENCRYPT_MODE, myKey);
            // The signature is the 36-byte hash encrypted under the private key with PKCS#1
            // padding.
            sendHandshake(new CertificateVerify(signer.doFinal(certificateVerifyHash(master))));
            session.setLocalCertificates(myChain);
        }

        // In a full handshake the client sends its ChangeCipherSpec and Finished first, then
        // verifies the server's.
        deriveKeys(spec, master);
        sendChangeCipherSpec();
        sendHandshake(new Finished(finishedHash(true)));
        rawOut.flush();
        receiveChangeCipherSpec();
        receiveFinished(false);

        if (sh.sessionId.length() > 0) {
            // the cache finds a session by its peer: the new one replaces the older ones
            for (Enumeration e = cache.getIds(); e.hasMoreElements(); ) {
                SSLSessionImpl old = (SSLSessionImpl)cache.getSession((byte[])e.nextElement());
                if (old != null && old.getPeerAddress().equals(session.getPeerAddress())
                    && old.getPeerPort() == session.getPeerPort()) {
                    old.invalidate();
                }
            }
            session.setContext(cache);
            cache.addSession(session);
        }
    }

    // The temporary key of the RSA export suites, made once.
    private static KeyPair exportKey;

    /**
     * One 512-bit pair is shared by all sockets in this class loader, created on the first export
     * handshake with that caller's random; synchronized makes only one be generated.
     */
    private static synchronized KeyPair exportKeyPair(SecureRandom random)
        throws GeneralSecurityException {
        if (exportKey == null) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(512, random);
            exportKey = kpg.generateKeyPair();
        }
        return exportKey;
    }

    // A private Diffie-Hellman value, 2 <= x < p.
    private BigInteger dhPrivate() {
        // A random number with one bit fewer than p is below p, and setting bit 1 makes it at
        // least 2.
        return new BigInteger(DH_P.bitLength() - 1, context.getRandom()).setBit(1);
    }

    /**
     * Signs ServerDHParams: RSA over MD5 and SHA-1, DSA over SHA-1 of the randoms and params.
     */
    private byte[] signParams(CipherSpec spec, PrivateKey key, byte[] params)
        throws GeneralSecurityException {
        if (spec.keyExchangeAlg == CipherSpec.DHE_DSA) {
            Signature dsa = Signature.getInstance("NONEwithDSA");
            dsa.initSign(key, context.getRandom());
            dsa.update(paramsHash("SHA", params));
            return dsa.sign();
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        // The signature is the 36-byte MD5 and SHA-1 concatenation encrypted under the private key
        // with PKCS#1 padding, with no DigestInfo around it.
        return rsa.doFinal(concat(paramsHash("MD5", params), paramsHash("SHA", params)));
    }

    private boolean verifyParams(CipherSpec spec, PublicKey key, byte[] params, byte[] signature) {
        try {
            if (spec.keyExchangeAlg == CipherSpec.DHE_DSA) {
                Signature dsa = Signature.getInstance("NONEwithDSA");
                dsa.initVerify(key);
                dsa.update(paramsHash("SHA", params));
                return dsa.verify(signature);
            }
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, key);
            // Any provider error, such as a wrong key type or bad padding, yields false, so the
            // caller sends decrypt_error.
            return MessageDigest.isEqual(rsa.doFinal(signature),
                concat(paramsHash("MD5", params), paramsHash("SHA", params)));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private byte[] paramsHash(String alg, byte[] params) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance(alg);
        // Both randoms must already be set; the server sets serverRandom before it signs.
        md.update(clientRandom);
        md.update(serverRandom);
        md.update(params);
        return md.digest();
    }

    // The magnitude of a number, without leading zero bytes.
    private static byte[] unsigned(BigInteger n) {
        // toByteArray adds a zero sign byte when the top bit is set, for example 255 becomes
        // [0x00, 0xFF] and then [0xFF]. The loop keeps at least one byte, so zero gives [0x00].
        byte[] b = n.toByteArray();
        int i = 0;
        while (i < b.length - 1 && b[i] == 0) {
            i++;
        }
        return copy(b, i, b.length - i);
    }

    // Sends a fatal alert and fails the handshake.
    private void fatal(int description, String message) throws IOException {
        // A fatal sendAlert sets state 3 and closes the transport before the exception leaves, so
        // startHandshake sends no second alert.
        sendAlert(Alert.FATAL, description);
        throw new SSLHandshakeException(message);
    }

    /**
     * Decrypts the premaster secret; a wrong one is replaced by a random one so that the
     * failure shows only at Finished (RFC 2246, 7.4.7.1).
     */
    private byte[] decryptPreMaster(PrivateKey key, byte[] encrypted, int clientVersion) {
        byte[] preMaster;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, key);
            preMaster = rsa.doFinal(encrypted);
        } catch (GeneralSecurityException e) {
            preMaster = null;
        }
        // A decryption failure, a wrong length, or a version other than the client's all give a
        // random premaster carrying the client's version, and no error is raised here.
        if (preMaster == null || preMaster.length != 48
            || (((preMaster[0] & 0xFF) << 8) | (preMaster[1] & 0xFF)) != clientVersion) {
            preMaster = new byte[48];
            context.getRandom().nextBytes(preMaster);
            preMaster[0] = (byte)(clientVersion >> 8);
            preMaster[1] = (byte)clientVersion;
        }
        return preMaster;
    }

    private void receiveFinished(boolean fromClient) throws IOException, GeneralSecurityException {
        // The expected value is computed before the peer's Finished is read and hashed, so it
        // excludes that message; the hash this side sends afterwards includes it.
        byte[] expected = finishedHash(fromClient);
        Handshake msg = readHandshake();
        if (!(msg instanceof Finished)) {
            fatal(Alert.UNEXPECTED_MESSAGE, "Finished expected");
        }
        if (!MessageDigest.isEqual(expected, ((Finished)msg).hashes)) {
            // TLS reports decrypt_error and SSL 3.0 reports handshake_failure.
            fatal(version == TLS1 ? Alert.DECRYPT_ERROR : Alert.HANDSHAKE_FAILURE,
                  "Finished does not verify");
        }
    }

    private void sendChangeCipherSpec() throws IOException {
        // The ChangeCipherSpec record is not hashed and goes out under the old write state. Only
        // after that does pendingWrite take over, with a fresh sequence number of zero.
        sendRecord(SSLMessage.CHANGE_CIPHER_SPEC, new byte[] { 1 }, 0, 1);
        writeState = pendingWrite;
    }

    private void receiveChangeCipherSpec() throws IOException {
        // The value must be 1; -1 at the end of the stream also fails.
        int b = ccsStream.read();
        if (b != 1) {
            fatal(Alert.UNEXPECTED_MESSAGE, "Invalid ChangeCipherSpec");
        }
        // Records after this one are decrypted with the new state.
        readState = pendingRead;
    }

    // Reads the next handshake message and adds it to the handshake hashes.
    private Handshake readHandshake() throws IOException {
        // The header is read separately and written back into raw, because the hashes cover the
        // header and the body together.
        int type = SSLMessage.read8bit(handshakeStream);
        int length = SSLMessage.read24bit(handshakeStream);
        byte[] raw = new byte[4 + length];
        raw[0] = (byte)type;
        raw[1] = (byte)(length >> 16);
        raw[2] = (byte)(length >> 8);
        raw[3] = (byte)length;
        SSLMessage.readFully(handshakeStream, raw, 4, length);
        // Handshake.read leaves what follows a known body (hello extensions) unread.
        Handshake msg = Handshake.read(new ByteArrayInputStream(raw));
        // The first ClientHello after an SSL 2.0 hello hashes the saved v2 body instead, once. A
        // HelloRequest is never hashed.
        if (type == Handshake.CLIENT_HELLO && v2Hello != null) {
            md5.update(v2Hello);
            sha.update(v2Hello);
            v2Hello = null;
        } else if (type != Handshake.HELLO_REQUEST) {
            md5.update(raw);
            sha.update(raw);
        }
        if (Debug.debugging) {
            Debug.println("<<< " + msg);
        }
        return msg;
    }

    private void sendHandshake(Handshake msg) throws IOException {
        if (Debug.debugging) {
            Debug.println(">>> " + msg);
        }
        byte[] content = msg.getContent();
        // The bytes hashed are exactly the bytes put into the record.
        md5.update(content);
        sha.update(content);
        sendRecord(SSLMessage.HANDSHAKE, content, 0, content.length);
    }

    /**
     * Handshake messages that come after the handshake: renegotiation is refused.
     */
    void processHandshakes() throws IOException {
        // Before any handshake, incoming handshake data starts one, and that handshake reads the
        // data itself.
        if (state == 0) {
            startHandshake();
            return;
        }
        SSLInputStream in = handshakeStream;
        // This peeks at the stream's buffer directly and consumes only complete messages. For
        // example, with 10 bytes buffered and a header length of 20 it stops and waits for more.
        while (in.count - in.pos >= 4) {
            int type = in.buf[in.pos] & 0xFF;
            int length = ((in.buf[in.pos + 1] & 0xFF) << 16) | ((in.buf[in.pos + 2] & 0xFF) << 8)
                | (in.buf[in.pos + 3] & 0xFF);
            if (in.count - in.pos < 4 + length) {
                break;
            }
            in.pos += 4 + length;
            // A HelloRequest to a client or a ClientHello to a server asks for renegotiation. TLS
            // answers with a no_renegotiation warning; SSL 3.0 fails a ClientHello fatally and
            // silently drops a HelloRequest. Any other message fails with unexpected_message.
            if ((type == Handshake.HELLO_REQUEST && clientMode)
                || (type == Handshake.CLIENT_HELLO && !clientMode)) {
                if (version == TLS1) {
                    sendAlert(Alert.WARNING, Alert.NO_RENEGOTIATION);
                } else if (type == Handshake.CLIENT_HELLO) {
                    sendAlert(Alert.FATAL, Alert.HANDSHAKE_FAILURE);
                    throw new SSLException("Renegotiation is not supported");
                }
            } else {
                sendAlert(Alert.FATAL, Alert.UNEXPECTED_MESSAGE);
                throw new SSLException("Unexpected handshake message " + type);
            }
        }
    }

    /**
     * Handles the alerts received.
     */
    void processAlerts() throws IOException {
        SSLInputStream in = alertStream;
        // Only complete two-byte alerts are consumed, and a single trailing byte waits for the
        // next record.
        while (in.count - in.pos >= 2) {
            Alert alert = new Alert(in.buf[in.pos] & 0xFF, in.buf[in.pos + 1] & 0xFF);
            in.pos += 2;
            Debug.println("<<< " + alert);
            // A fatal alert from the peer closes everything without sending an answer.
            if (alert.level == Alert.FATAL) {
                state = 3;
                if (session != null) {
                    session.invalidate();
                }
                closeTransport();
                throw new SSLException("Received " + alert);
            }
            // close_notify is answered once unless this side already sent one. The state becomes
            // 3, but the transport stays open until close().
            if (alert.description == Alert.CLOSE_NOTIFY) {
                if (!closeNotifySent && state != 3) {
                    try {
                        sendAlert(Alert.WARNING, Alert.CLOSE_NOTIFY);
                    } catch (IOException e) {
                        // the peer may have closed already
                    }
                }
                state = 3;
            }
            // other warnings (no_certificate, no_renegotiation) need no action
        }
    }

    /**
     * Sends an alert; a fatal one closes the connection.
     */
    void sendAlert(int level, int description) throws IOException {
        Alert alert = new Alert(level, description);
        Debug.println(">>> " + alert);
        try {
            // After close_notify nothing more is written, but a fatal alert still closes. The
            // finally block closes on a fatal alert even if the write fails.
            if (!closeNotifySent) {
                ensureStreams();
                sendRecord(SSLMessage.ALERT, alert.getContent(), 0, 2);
                rawOut.flush();
            }
            if (description == Alert.CLOSE_NOTIFY) {
                closeNotifySent = true;
            }
        } finally {
            if (level == Alert.FATAL) {
                state = 3;
                closeNotifySent = true;
                if (session != null) {
                    session.invalidate();
                }
                closeTransport();
            }
        }
    }

    /**
     * Sends application data; the handshake runs first if it has not.
     */
    void sendAppData(byte[] b, int off, int len) throws IOException {
        // From another thread in state 1, startHandshake blocks on handshakeLock until the
        // handshake ends; afterwards the state must be 2.
        if (state == 0 || state == 1) {
            startHandshake();
        }
        if (state != 2 || closeNotifySent) {
            throw new SocketException("Socket is closed");
        }
        synchronized (writeLock) {
            sendRecord(SSLMessage.APPLICATION_DATA, b, off, len);
            rawOut.flush();
        }
        session.access();
    }

    // The number of bytes the transport has ready.
    int inputAvailable() throws IOException {
        // The count includes record headers, MACs and padding, so it is not the number of readable
        // application bytes.
        ensureStreams();
        return rawIn.available();
    }

    // ------------------------------------------------------------------ the record layer

    private void sendRecord(int type, byte[] b, int off, int len) throws IOException {
        synchronized (writeLock) {
            // do-while, so a zero-length send still writes one empty record. For example, 40000
            // bytes go out as 16384, 16384 and 7232. Encrypting advances the write sequence, so
            // writeLock keeps the sequence in step with the record order.
            do {
                int n = Math.min(len, MAX_FRAGMENT);
                byte[] fragment = writeState.encrypt(type, b, off, n);
                rawOut.write(type);
                rawOut.write(version >> 8);
                rawOut.write(version);
                rawOut.write(fragment.length >> 8);
                rawOut.write(fragment.length);
                rawOut.write(fragment);
                off += n;
                len -= n;
            } while (len > 0);
        }
    }

    /**
     * Reads and decrypts one record; null at the end of the stream.
     */
    SSLMessage receiveMessage() throws IOException {
        synchronized (readLock) {
            ensureStreams();
            int type = rawIn.read();
            if (type < 0) {
                return null;
            }
            // A set top bit marks an SSL 2.0 header with a 15-bit length. For example, 0x80 0x2E
            // means 46 body bytes; the body is kept in v2Hello for the hashes.
            if (firstRecord && !clientMode && (type & 0x80) != 0) {
                // an SSL 2.0 ClientHello
                firstRecord = false;
                int length = ((type & 0x7F) << 8) | SSLMessage.read8bit(rawIn);
                byte[] body = new byte[length];
                SSLMessage.readFully(rawIn, body);
                V2ClientHello hello = new V2ClientHello(body);
                v2Hello = body;
                Debug.println("<<< " + hello);
                return hello;
            }
            firstRecord = false;
            // The record's version field is read and ignored.
            SSLMessage.read16bit(rawIn);
            int length = SSLMessage.read16bit(rawIn);
            // The same overhead allowance as the write buffer. Longer lengths are refused before
            // any allocation.
            if (length > MAX_FRAGMENT + 2048) {
                sendAlert(Alert.FATAL, Alert.RECORD_OVERFLOW);
                throw new SSLException("Record too long: " + length);
            }
            byte[] fragment = new byte[length];
            SSLMessage.readFully(rawIn, fragment);
            // null means the record failed to decrypt or verify; before the first ChangeCipherSpec
            // the state has no cipher or MAC.
            byte[] content = readState.decrypt(type, fragment);
            if (content == null) {
                sendAlert(Alert.FATAL, Alert.BAD_RECORD_MAC);
                throw new SSLException("Bad record MAC");
            }
            return new GenericSSLMessage(type, content);
        }
    }

    /**
     * The cipher and MAC of one direction; the initial state has neither.
     */
    private final class CipherState {
        private Cipher cipher;
        private boolean block;
        private int blockSize;
        private int macSize;
        private int macVersion;
        private byte[] macSecret;
        private Mac hmac;
        private MessageDigest md;
        private int padSize;
        /**
         * The record counter starts at zero for each new state and advances on every record
         * encrypted or decrypted; it enters the MAC as eight big-endian bytes.
         */
        private long sequence;

        CipherState() {
        }

        CipherState(CipherSpec spec, int version, byte[] macSecret, byte[] key, byte[] iv,
            boolean encrypt) throws GeneralSecurityException {
            this.macVersion = version;
            this.macSecret = macSecret;
            macSize = spec.hashSize;
            if (spec.macAlg != CipherSpec.NULL) {
                // TLS uses HMAC over the sequence, type, version, length and data. SSL 3.0 uses
                // its own keyed hash, with 48 pad bytes for MD5 and 40 for SHA-1.
                if (version == TLS1) {
                    String alg = spec.macAlg == CipherSpec.MD5 ? "HmacMD5" : "HmacSHA1";
                    hmac = Mac.getInstance(alg);
                    hmac.init(new SecretKeySpec(macSecret, alg));
                } else {
                    md = MessageDigest.getInstance(spec.macAlg == CipherSpec.MD5 ? "MD5" : "SHA");
                    padSize = spec.macAlg == CipherSpec.MD5 ? 48 : 40;
                }
            }
            if (!"NULL".equals(spec.cipherAlg)) {
                int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
                SecretKeySpec k = new SecretKeySpec(key, spec.cipherAlg);
                if (spec.isBlockCipher) {
                    // NoPadding is used because encrypt and decrypt add and strip the record
                    // padding themselves. The cipher only ever gets update calls, so CBC chaining
                    // runs on from record to record.
                    cipher = Cipher.getInstance(spec.cipherAlg + "/CBC/NoPadding");
                    if ("RC2".equals(spec.cipherAlg)) {
                        // The effective RC2 key bits equal the key length, for example 16 bytes
                        // giving 128.
                        cipher.init(mode, k, new RC2ParameterSpec(key.length * 8, iv));
                    } else {
                        cipher.init(mode, k, new IvParameterSpec(iv));
                    }
                    block = true;
                    blockSize = spec.ivSize;
                } else {
                    cipher = Cipher.getInstance(spec.cipherAlg);
                    cipher.init(mode, k);
                }
            }
        }

        private byte[] mac(int type, byte[] b, int off, int len) {
            if (hmac == null && md == null) {
                // With no MAC set up the tag is empty, so records carry only the content.
                return new byte[0];
            }
            byte[] seq = new byte[8];
            for (int i = 0; i < 8; i++) {
                // Big-endian: sequence 1 gives seven zero bytes followed by 0x01.
                seq[i] = (byte)(sequence >>> (56 - 8 * i));
            }
            if (hmac != null) {
                hmac.update(seq);
                hmac.update((byte)type);
                hmac.update((byte)(macVersion >> 8));
                hmac.update((byte)macVersion);
                hmac.update((byte)(len >> 8));
                hmac.update((byte)len);
                hmac.update(b, off, len);
                return hmac.doFinal();
            }
            // SSL 3.0 hashes secret, pad1, sequence, type, length and data, then hashes secret,
            // pad2 and the inner digest; the version is not included. digest() resets md between
            // the two passes.
            md.update(macSecret);
            md.update(pad(0x36, padSize));
            md.update(seq);
            md.update((byte)type);
            md.update((byte)(len >> 8));
            md.update((byte)len);
            md.update(b, off, len);
            byte[] inner = md.digest();
            md.update(macSecret);
            md.update(pad(0x5C, padSize));
            md.update(inner);
            return md.digest();
        }

        byte[] encrypt(int type, byte[] b, int off, int len) {
            byte[] mac = mac(type, b, off, len);
            // The sequence advances after the MAC, so the first record uses zero.
            sequence++;
            int total = len + mac.length;
            // The count is always from 1 to blockSize. For example, with blockSize 8 and total 21,
            // 21 % 8 is 5, so padding is 3; when total is a multiple of 8, a whole block of 8 is
            // added.
            int padding = block ? blockSize - total % blockSize : 0;
            byte[] out = new byte[total + padding];
            System.arraycopy(b, off, out, 0, len);
            System.arraycopy(mac, 0, out, len, mac.length);
            // padding_length bytes of value padding_length, then padding_length itself
            for (int i = total; i < out.length; i++) {
                // Every padding byte, including the last, holds padding - 1: the 3 bytes above are
                // all 2.
                out[i] = (byte)(padding - 1);
            }
            if (cipher != null && out.length > 0) {
                // update, not doFinal, so the CBC chain or stream keystream carries on; block
                // output is already whole blocks.
                out = cipher.update(out);
            }
            return out;
        }

        /**
         * Returns the content, or null when the record does not decrypt or verify.
         */
        byte[] decrypt(int type, byte[] fragment) {
            byte[] p = fragment;
            if (cipher != null && fragment.length > 0) {
                // Block ciphertext must be made of whole blocks.
                if (block && fragment.length % blockSize != 0) {
                    return null;
                }
                p = cipher.update(fragment);
                // update may return null when it produces no output.
                if (p == null) {
                    p = new byte[0];
                }
            }
            int len = p.length;
            if (block) {
                if (len == 0) {
                    return null;
                }
                // The last byte plus one is the number of bytes to strip; for example, a last byte
                // of 3 removes 4. This must leave room for the MAC. TLS requires every padding
                // byte to match, and SSL 3.0 only limits padding to one block.
                int padding = (p[len - 1] & 0xFF) + 1;
                if (padding + macSize > len) {
                    return null;
                }
                if (macVersion == TLS1) {
                    for (int i = len - padding; i < len; i++) {
                        if (p[i] != p[len - 1]) {
                            return null;
                        }
                    }
                } else if (padding > blockSize) {
                    return null;
                }
                len -= padding;
            }
            if (len < macSize) {
                return null;
            }
            int dataLength = len - macSize;
            byte[] expected = mac(type, p, 0, dataLength);
            // The sequence advances even when the MAC fails; receiveMessage then ends the
            // connection with bad_record_mac.
            sequence++;
            if (!MessageDigest.isEqual(expected, copy(p, dataLength, macSize))) {
                return null;
            }
            return copy(p, 0, dataLength);
        }
    }

    // ------------------------------------------------------------------ keys and hashes

    private byte[] masterSecret(byte[] preMaster) throws GeneralSecurityException {
        // Both paths give 48 bytes from the premaster and clientRandom then serverRandom, using
        // the negotiated version.
        if (version == TLS1) {
            return prf(preMaster, "master secret", concat(clientRandom, serverRandom), 48);
        }
        return ssl3Expand(preMaster, clientRandom, serverRandom, 48);
    }

    /**
     * Derives the key block from the master secret and makes the pending states.
     */
    private void deriveKeys(CipherSpec spec, byte[] master) throws GeneralSecurityException {
        int macLength = spec.hashSize;
        int keyLength = spec.keySize;
        boolean export = isExport(spec);
        // Export block ciphers get their IVs from the reduction below, so the key block holds no
        // IV bytes for them. For example, SHA-1 (20) with a 24-byte key and 8-byte IV needs 2 *
        // (20 + 24 + 8) = 104 bytes.
        int ivLength = spec.isBlockCipher && !export ? spec.ivSize : 0;
        int n = 2 * (macLength + keyLength + ivLength);
        // Key expansion takes serverRandom first, the reverse of the master secret. The block is
        // sliced as client MAC, server MAC, client key, server key, client IV, server IV.
        byte[] block = version == TLS1
            ? prf(master, "key expansion", concat(serverRandom, clientRandom), n)
            : ssl3Expand(master, serverRandom, clientRandom, n);
        int p = 0;
        byte[] clientMac = copy(block, p, macLength);
        p += macLength;
        byte[] serverMac = copy(block, p, macLength);
        p += macLength;
        byte[] clientKey = copy(block, p, keyLength);
        p += keyLength;
        byte[] serverKey = copy(block, p, keyLength);
        p += keyLength;
        byte[] clientIv = copy(block, p, ivLength);
        p += ivLength;
        byte[] serverIv = copy(block, p, ivLength);

        if (export) {
            // the export key reduction: final keys and IVs made from the randoms
            int ivSize = spec.isBlockCipher ? spec.ivSize : 0;
            // TLS expands the short keys to expKeySize with the PRF and draws the IVs from an
            // empty secret. SSL 3.0 truncates MD5 hashes of key and randoms, and of the randoms
            // alone for the IVs.
            if (version == TLS1) {
                byte[] randoms = concat(clientRandom, serverRandom);
                clientKey = prf(clientKey, "client write key", randoms, spec.expKeySize);
                serverKey = prf(serverKey, "server write key", randoms, spec.expKeySize);
                byte[] ivBlock = prf(new byte[0], "IV block", randoms, 2 * ivSize);
                clientIv = copy(ivBlock, 0, ivSize);
                serverIv = copy(ivBlock, ivSize, ivSize);
            } else {
                MessageDigest md = MessageDigest.getInstance("MD5");
                clientKey = copy(md.digest(concat(clientKey, concat(clientRandom, serverRandom))), 0,
                                 spec.expKeySize);
                serverKey = copy(md.digest(concat(serverKey, concat(serverRandom, clientRandom))), 0,
                                 spec.expKeySize);
                clientIv = copy(md.digest(concat(clientRandom, serverRandom)), 0, ivSize);
                serverIv = copy(md.digest(concat(serverRandom, clientRandom)), 0, ivSize);
            }
        }

        // The client state encrypts when this side is the client. pendingWrite is always this
        // side's state and pendingRead the peer's.
        CipherState client = new CipherState(spec, version, clientMac, clientKey, clientIv, clientMode);
        CipherState server = new CipherState(spec, version, serverMac, serverKey, serverIv, !clientMode);
        pendingWrite = clientMode ? client : server;
        pendingRead = clientMode ? server : client;
    }

    private byte[] finishedHash(boolean fromClient) throws GeneralSecurityException {
        // The master secret comes from the session, so it must be set first; on resumption it is
        // the cached one.
        byte[] master = session.getMasterSecret();
        MessageDigest m;
        MessageDigest s;
        try {
            // Clones leave the running hashes to continue with later messages.
            m = (MessageDigest)md5.clone();
            s = (MessageDigest)sha.clone();
        } catch (CloneNotSupportedException e) {
            throw new GeneralSecurityException(e.toString());
        }
        // TLS yields 12 bytes from the PRF over MD5 and SHA-1. SSL 3.0 adds four sender bytes that
        // differ by side and yields 36 bytes: 16 of MD5 with 48-byte pads and 20 of SHA-1 with
        // 40-byte pads.
        if (version == TLS1) {
            return prf(master, fromClient ? "client finished" : "server finished",
                       concat(m.digest(), s.digest()), 12);
        }
        byte[] sender = fromClient ? new byte[] { 0x43, 0x4C, 0x4E, 0x54 }
                                   : new byte[] { 0x53, 0x52, 0x56, 0x52 };
        m.update(sender);
        s.update(sender);
        return concat(ssl3HandshakeHash(m, master, 48), ssl3HandshakeHash(s, master, 40));
    }

    // The hashes a CertificateVerify signs.
    private byte[] certificateVerifyHash(byte[] master) throws GeneralSecurityException {
        MessageDigest m;
        MessageDigest s;
        try {
            m = (MessageDigest)md5.clone();
            s = (MessageDigest)sha.clone();
        } catch (CloneNotSupportedException e) {
            throw new GeneralSecurityException(e.toString());
        }
        if (version == TLS1) {
            // TLS signs the plain 36-byte concatenation; SSL 3.0 mixes in the master secret as in
            // Finished, but without sender bytes.
            return concat(m.digest(), s.digest());
        }
        return concat(ssl3HandshakeHash(m, master, 48), ssl3HandshakeHash(s, master, 40));
    }

    private static byte[] ssl3HandshakeHash(MessageDigest md, byte[] master, int padSize) {
        // digest() resets md, so the same object runs the inner pass and then the outer pass.
        md.update(master);
        md.update(pad(0x36, padSize));
        byte[] inner = md.digest();
        md.update(master);
        md.update(pad(0x5C, padSize));
        md.update(inner);
        return md.digest();
    }

    // The SSL 3.0 expansion: MD5(secret + SHA("A" + secret + r1 + r2)) + MD5(... "BB" ...) + ...
    private static byte[] ssl3Expand(byte[] secret, byte[] r1, byte[] r2, int length)
        throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        MessageDigest sha = MessageDigest.getInstance("SHA");
        byte[] out = new byte[length];
        // Each round uses a label of i + 1 copies of one letter and gives 16 bytes. For example,
        // 48 bytes take 3 rounds, and 104 bytes take 7, the last cut to 8.
        for (int i = 0, p = 0; p < length; i++) {
            byte[] label = new byte[i + 1];
            Arrays.fill(label, (byte)('A' + i));
            sha.update(label);
            sha.update(secret);
            sha.update(r1);
            sha.update(r2);
            md5.update(secret);
            md5.update(sha.digest());
            byte[] h = md5.digest();
            int n = Math.min(h.length, length - p);
            System.arraycopy(h, 0, out, p, n);
            p += n;
        }
        return out;
    }

    // The TLS 1.0 PRF: P_MD5 over the first half of the secret XOR P_SHA1 over the second.
    static byte[] prf(byte[] secret, String label, byte[] seed, int length)
        throws GeneralSecurityException {
        byte[] labelSeed;
        try {
            labelSeed = concat(label.getBytes("US-ASCII"), seed);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e.toString());
        }
        // half rounds up, so an odd secret shares its middle byte: 5 bytes give s1 as bytes 0 to 2
        // and s2 as bytes 2 to 4. An empty secret gives two empty halves.
        int half = (secret.length + 1) / 2;
        byte[] s1 = copy(secret, 0, half);
        byte[] s2 = copy(secret, secret.length - half, half);
        byte[] a = pHash("HmacMD5", s1, labelSeed, length);
        byte[] b = pHash("HmacSHA1", s2, labelSeed, length);
        for (int i = 0; i < length; i++) {
            a[i] ^= b[i];
        }
        return a;
    }

    private static byte[] pHash(String alg, byte[] secret, byte[] seed, int length)
        throws GeneralSecurityException {
        Mac mac = Mac.getInstance(alg);
        // HMAC pads a short key with zeros: an empty key is the key of one zero byte
        mac.init(new SecretKeySpec(secret.length == 0 ? new byte[1] : secret, alg));
        byte[] out = new byte[length];
        byte[] a = seed;
        // A(1) = HMAC(seed), and each round outputs HMAC(A(i) + seed), where seed is label plus
        // seed. For 48 bytes, MD5 (16 per round) takes 3 rounds and SHA-1 (20) takes 3 with the
        // last cut to 8.
        for (int p = 0; p < length; ) {
            a = mac.doFinal(a);
            mac.update(a);
            mac.update(seed);
            byte[] h = mac.doFinal();
            int n = Math.min(h.length, length - p);
            System.arraycopy(h, 0, out, p, n);
            p += n;
        }
        return out;
    }

    // ------------------------------------------------------------------ helpers

    private int maxEnabledVersion() {
        // TLS is preferred when enabled; otherwise SSL3 is returned without checking it, and
        // callers test isEnabled themselves.
        return isEnabled(TLS1) ? TLS1 : SSL3;
    }

    private boolean isEnabled(int v) {
        // Any other version maps to null, which matches no name, so it is not enabled.
        String name = v == SSL3 ? "SSLv3" : v == TLS1 ? "TLSv1" : null;
        String[] protocols = getEnabledProtocols();
        for (int i = 0; i < protocols.length; i++) {
            if (protocols[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The enabled suites this socket can run: RSA (also export) or ephemeral Diffie-Hellman
     * key exchange, a cipher the providers have.
     */
    private CipherSpec[] enabledSpecs() {
        String[] names = getEnabledCipherSuites();
        Vector v = new Vector();
        for (int i = 0; i < names.length; i++) {
            CipherSpec spec = CipherSpec.getInstance(names[i]);
            if (spec != null && isSupported(spec)) {
                v.addElement(spec);
            }
        }
        CipherSpec[] specs = new CipherSpec[v.size()];
        v.copyInto(specs);
        return specs;
    }

    private static boolean isSupported(CipherSpec spec) {
        // Only RSA, DHE_RSA and DHE_DSA key exchange qualify. A NULL cipher always passes,
        // exportable Diffie-Hellman suites are refused, and other ciphers need the same
        // transformation CipherState will ask for.
        if (spec.keyExchangeAlg != CipherSpec.RSA && spec.keyExchangeAlg != CipherSpec.DHE_RSA
            && spec.keyExchangeAlg != CipherSpec.DHE_DSA) {
            return false;
        }
        if ("NULL".equals(spec.cipherAlg)) {
            return true;
        }
        if (spec.isExportable && spec.keyExchangeAlg != CipherSpec.RSA) {
            return false;
        }
        try {
            Cipher.getInstance(spec.isBlockCipher ? spec.cipherAlg + "/CBC/NoPadding" : spec.cipherAlg);
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    // An export suite: its cipher key is reduced (the NULL suites are marked exportable too).
    private static boolean isExport(CipherSpec spec) {
        // Excluding NULL keeps the null suites out of the temporary-key and key-reduction paths.
        return spec.isExportable && !"NULL".equals(spec.cipherAlg);
    }

    private static boolean offers(ClientHello hello, CipherSpec spec) {
        for (int i = 0; i < hello.cipherSuites.length; i++) {
            // Suites arrive as shorts, so masking keeps codes with the top bit set, such as
            // 0xC013, from turning negative.
            if ((hello.cipherSuites[i] & 0xFFFF) == spec.cipherSuite) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(CipherSpec[] specs, CipherSpec spec) {
        for (int i = 0; i < specs.length; i++) {
            // Compares by reference, not by suite code.
            if (specs[i] == spec) {
                return true;
            }
        }
        return false;
    }

    private static byte[] pad(int value, int length) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte)value);
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static byte[] copy(byte[] b, int off, int len) {
        byte[] c = new byte[len];
        // A zero length gives an empty array, which is how zero-length IVs are made.
        System.arraycopy(b, off, c, 0, len);
        return c;
    }
}
