/*
 * One TCP port, plus a secure and a mutual-authentication port when SSL is enabled, is shared by
 * every protocol, and each connection is routed by its first bytes. Non-blocking channels go to a
 * ReaderThread, which calls acceptConnection until enough bytes are buffered. Blocking and SSL
 * sockets go to the ConnectionDispatcher and through handleConnection. Both paths test for a MUX
 * line, then offer the bytes to the registered acceptors and then to the default acceptors.
 * startService sets the pool, dispatcher, reader and static muxer that the accept methods depend
 * on, and stopService or a failed start clears them; the SSL context is built lazily and rebuilt
 * after each start.
 */
package com.fensalor.net;

import com.fensalor.security.provider.Provider;
import com.fensalor.server.Config;
import com.fensalor.server.J2EEServer;
import com.fensalor.server.VMOptions;
import com.fensalor.util.StringManager;
import com.fensalor.util.ThreadPool;
import com.fensalor.util.ThreadPoolService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The port multiplexer: one TCP port (and, with SSL, a secure port and a
 * mutual-authentication port) shared by every protocol of the server.
 * <p>
 * A client that starts with <code>MUX &lt;name&gt;\r\n</code> gets one reply
 * line, <code>+OK</code> or <code>-&lt;reason&gt;</code>, and then belongs to
 * the protocol handler registered under that name; the name "ping" is answered
 * by the Muxer itself. Any other connection is offered, on its first bytes, to
 * the registered MuxAcceptors and else to the default acceptor.
 */
public class Muxer extends com.fensalor.service.Service
    implements MuxerMBean, SocketAcceptor, SocketChannelAcceptor {

    public static final String SERVICE_NAME = "Muxer";

    /**
     * Compared byte by byte with the start of a connection; the protocol name and the line end
     * follow these four bytes.
     */
    private static final byte[] MUX_PREFIX = { 'M', 'U', 'X', ' ' };

    private static StringManager sm = StringManager.getManager();

    /**
     * The running Muxer, null while none runs.
     */
    private static Muxer muxer;

    private int maxWaitingClients = 100;
    /**
     * Seconds runHandler waits for the MuxHandler pool to take a protocol task before the
     * connection is closed.
     */
    private int waitingClientTimeout = 30;
    private int numberSelectors = 1;
    private String address;
    /**
     * Plain listening port, read only when startService binds.
     */
    private int port = 6888;
    private int backlog = 50;
    /**
     * Seconds a blocking or SSL socket may take to send the bytes that are looked at, before it is
     * closed.
     */
    private int lookAheadTimeout = 10;
    /**
     * Read timeout in seconds once a socket is handed over; the default 0 means that reads never
     * time out.
     */
    private int timeout = 0;
    private boolean tcpNoDelay = true;
    private boolean sslEnabled = false;
    private int securePort = 6889;
    /**
     * Compared without case: "true" requires a client certificate on the secure port, "want"
     * requests one, and any other value asks for neither.
     */
    private String needClientAuth = "false";
    /**
     * The mutual-authentication listener is opened only when SSL is enabled and this value is
     * above 0.
     */
    private int mutualAuthPort = -1;
    private String keyStore;
    private String keyStoreType;
    private String keyPassword;
    private String trustStore;
    private String trustStoreType;
    private String trustStorePassword;
    private String keyManagerFactoryAlgorithm;
    private String trustManagerFactoryAlgorithm;
    private boolean enableGZip = false;
    private String serverCertificateKey;
    private String serverCertificateChain;
    private String trustCertificates;
    private String certRevocationList;
    /**
     * A null or empty value falls back to "TLS" in getSSLContext.
     */
    private String sslProtocol = "TLS";
    /**
     * Passed with the revocation list and the trust store to
     * SSLCertificateSupporter.getParameters.
     */
    private int crlReloadCheckInterval = 60;

    /**
     * Guarded by its own monitor. The acceptor lists are copy-on-write, so routing threads can
     * walk them while registrations change.
     */
    private Map<String, MuxProtocolHandler> handlers =
	new HashMap<String, MuxProtocolHandler>();
    private List<MuxAcceptor> acceptors = new CopyOnWriteArrayList<MuxAcceptor>();
    private List<MuxAcceptor> defaultAcceptors = new CopyOnWriteArrayList<MuxAcceptor>();

    /**
     * Filled by startService and emptied by shutdownListeners; the threads are started only after
     * every port is bound.
     */
    private List<ListenerThread> listeners = new CopyOnWriteArrayList<ListenerThread>();
    /**
     * Set only in non-blocking mode; while it is null, acceptSocketChannel closes every new
     * channel.
     */
    private ReaderThread readerThread;
    /**
     * Null before start and after stop, and acceptSocket then closes the socket instead of
     * dispatching it.
     */
    private ConnectionDispatcher dispatcher;
    private ThreadPool handlerPool;

    /**
     * Both caches are reset by startService, so changed key or trust settings take effect at the
     * next start.
     */
    private SSLContext sslContext;
    private TrustManagerFactory trustManagerFactory;

    public Muxer() {
	super(SERVICE_NAME);
    }

    public static Muxer getMuxer() {
	// Null before the first start, after a failed start and after the running instance stops.
	return muxer;
    }

    public static void closeSocket(Socket sock) {
	// Null is accepted and close errors are ignored, so error paths can call this without their
	// own try.
	if (sock == null) {
	    return;
	}
	try {
	    sock.close();
	} catch (Exception ex) {
	    // ignore
	}
    }

    public static void closeSocketChannel(SocketChannel channel) {
	if (channel == null) {
	    return;
	}
	try {
	    channel.close();
	} catch (Exception ex) {
	    // ignore
	}
    }

    // -------------------------------------------------------- Registration

    public void registerMuxAcceptor(MuxAcceptor acceptor) {
	// Acceptors are asked in registration order and the first claim wins; a new one applies from
	// the next connection routed.
	acceptors.add(acceptor);
    }

    public void unregisterMuxAcceptor(MuxAcceptor acceptor) {
	acceptors.remove(acceptor);
    }

    public void registerDefaultMuxAcceptor(MuxAcceptor acceptor) {
	// Asked only after every regular acceptor has declined.
	defaultAcceptors.add(acceptor);
    }

    public void unregisterDefaultMuxAcceptor(MuxAcceptor acceptor) {
	defaultAcceptors.remove(acceptor);
    }

    public void registerProtocolHandler(String protocol, MuxProtocolHandler handler) {
	synchronized (handlers) {
	    // A later registration under the same name replaces the earlier one. A handler registered
	    // as "ping" is never reached, since both routing paths answer that name first.
	    handlers.put(protocol, handler);
	}
    }

    public void unregisterProtocolHandler(String protocol) {
	synchronized (handlers) {
	    handlers.remove(protocol);
	}
    }

    private MuxProtocolHandler getProtocolHandler(String protocol) {
	synchronized (handlers) {
	    return handlers.get(protocol);
	}
    }

    /**
     * A ServerSocket whose accept returns the connections that the given acceptor claims.
     */
    public ServerSocket createMuxServerSocket(MuxAcceptor acceptor) throws IOException {
	MuxServerSocket ss = new MuxServerSocket(this, acceptor, backlog);
	// The server socket is itself a MuxAcceptor, so it competes in findAcceptor with the other
	// regular acceptors.
	registerMuxAcceptor(ss);
	return ss;
    }

    // -------------------------------------------------------- Addresses

    /**
     * The host name or address that clients use to reach this server: the configured Address,
     * else this machine's name (with -Dcom.fensalor.corba.useHostName) or address.
     */
    public String getHost() {
	if (address != null && address.length() != 0) {
	    return address;
	}
	// With no Address configured, the name from Config is used only when the VM option is set.
	if (VMOptions.isCorbaUseHostName()) {
	    return Config.getLocalHost();
	}
	// Otherwise the bind address is returned in numeric form.
	return getBindAddress().getHostAddress();
    }

    /**
     * The configured Address resolved, else an IPv4 address of this machine.
     */
    public InetAddress getBindAddress() {
	try {
	    if (address != null && address.length() != 0) {
		// A name that cannot be resolved throws UnknownHostException, which the catch below turns
		// into IllegalStateException.
		return InetAddress.getByName(address);
	    }
	    InetAddress local = InetAddress.getLocalHost();
	    if (local instanceof Inet4Address) {
		return local;
	    }
	    // An IPv6 local host address is passed over for the first IPv4 address found, walking the
	    // interfaces in their enumeration order.
	    Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
	    while (nis != null && nis.hasMoreElements()) {
		Enumeration<InetAddress> addrs = nis.nextElement().getInetAddresses();
		while (addrs.hasMoreElements()) {
		    InetAddress a = addrs.nextElement();
		    if (a instanceof Inet4Address) {
			return a;
		    }
		}
	    }
	    // Loopback is the last choice, used when no interface has an IPv4 address.
	    return InetAddress.getByName("127.0.0.1");
	} catch (IOException ex) {
	    throw new IllegalStateException(ex.toString());
	}
    }

    public Endpoint getEndpoint() {
	// A new Endpoint is made on each call, and its constructor resolves the host again.
	return new Endpoint(getHost(), port);
    }

    // -------------------------------------------------------- Service

    protected void initService() throws Exception {
	// A configured priority is kept; only an unset one becomes "H".
	if (servicePriority == null) {
	    servicePriority = "H";
	}
    }

    protected void startService() throws Exception {
	sslContext = null;
	trustManagerFactory = null;
	handlerPool = ThreadPoolService.getThreadPool("MuxHandler");
	dispatcher = new ConnectionDispatcher(this);
	// Set before any port is bound; the catch below resets it if binding fails.
	muxer = this;
	try {
	    // A null bind address listens on all local addresses.
	    InetAddress bindAddr = null;
	    if (address != null && address.length() != 0) {
		bindAddr = InetAddress.getByName(address);
	    }
	    // Blocking mode uses a plain ServerSocket with a BlockingListenerThread; otherwise a
	    // channel is used, whose connections are read by a ReaderThread.
	    if (VMOptions.useBio()) {
		ServerSocket ss = new ServerSocket();
		try {
		    // Address reuse is set before bind, as the socket option requires.
		    ss.setReuseAddress(true);
		    ss.bind(new InetSocketAddress(bindAddr, port), backlog);
		} catch (IOException e) {
		    // Closed here because it is not yet in listeners, where shutdownListeners would reach
		    // it.
		    ss.close();
		    throw e;
		}
		listeners.add(new BlockingListenerThread(this, "MuxListener", ss));
	    } else {
		ServerSocketChannel ssc = ServerSocketChannel.open();
		try {
		    ssc.socket().setReuseAddress(true);
		    ssc.socket().bind(new InetSocketAddress(bindAddr, port), backlog);
		} catch (IOException e) {
		    ssc.close();
		    throw e;
		}
		// Created here but started only after every port is bound.
		readerThread = new ReaderThread(this);
		listeners.add(new NonBlockingListenerThread(this, "MuxListener", ssc));
	    }
	    log.info(sm.get("muxer.listen", String.valueOf(port)));
	    // The SSL ports always use blocking server sockets, whatever the mode of the plain port.
	    if (sslEnabled) {
		ServerSocketFactory factory = getSSLServerSocketFactory();
		SSLServerSocket ss = (SSLServerSocket)
		    factory.createServerSocket(securePort, backlog, bindAddr);
		if ("true".equalsIgnoreCase(needClientAuth)) {
		    ss.setNeedClientAuth(true);
		} else if ("want".equalsIgnoreCase(needClientAuth)) {
		    ss.setWantClientAuth(true);
		}
		listeners.add(new BlockingListenerThread(this, "MuxSecureListener", ss));
		log.info(sm.get("muxer.listen.secure", String.valueOf(securePort)));
		// The same factory, and so the same SSLContext, serves both SSL ports; this port always
		// requires a client certificate.
		if (mutualAuthPort > 0) {
		    ss = (SSLServerSocket)
			factory.createServerSocket(mutualAuthPort, backlog, bindAddr);
		    ss.setNeedClientAuth(true);
		    listeners.add(new BlockingListenerThread(this, "MuxMutualAuthListener", ss));
		    log.info(sm.get("muxer.listen.mutual", String.valueOf(mutualAuthPort)));
		}
	    }
	} catch (Exception ex) {
	    // Shuts down the listeners created so far (none has been started) along with the reader
	    // and the dispatcher, then rethrows.
	    shutdownListeners();
	    muxer = null;
	    throw ex;
	}
	// Threads start only after every bind succeeded, so a failed start leaves no thread running.
	if (readerThread != null) {
	    readerThread.start();
	}
	for (ListenerThread t : listeners) {
	    t.start();
	}
    }

    protected void stopService() throws Exception {
	shutdownListeners();
	// The static reference is cleared only while it points to this instance, so stopping another
	// instance does not hide the running one.
	if (muxer == this) {
	    muxer = null;
	}
    }

    private void shutdownListeners() {
	// Listeners are shut down before the reader and the dispatcher that they feed.
	for (ListenerThread t : listeners) {
	    t.shutdown();
	}
	listeners.clear();
	if (readerThread != null) {
	    readerThread.shutdown();
	    readerThread = null;
	}
	if (dispatcher != null) {
	    dispatcher.shutdown();
	    dispatcher = null;
	}
    }

    // -------------------------------------------------------- Accepting

    /**
     * A channel from the NonBlockingListenerThread: its first bytes are read by a ReaderThread,
     * which then calls acceptConnection.
     */
    public void acceptSocketChannel(SocketChannel channel) {
	// The field is read once into a local because stopService can set it to null from another
	// thread.
	ReaderThread reader = readerThread;
	if (reader == null) {
	    closeSocketChannel(channel);
	    return;
	}
	try {
	    // A failure to set TCP_NODELAY leaves the socket's default and does not stop the
	    // connection.
	    channel.socket().setTcpNoDelay(tcpNoDelay);
	} catch (IOException ex) {
	    // keep the default
	}
	reader.addChannel(channel);
    }

    /**
     * A socket from a BlockingListenerThread (blocking mode or an SSL port): it is handled on a
     * MuxHandler pool thread.
     */
    public void acceptSocket(Socket sock) throws IOException {
	// Read once into a local for the same reason as in acceptSocketChannel.
	ConnectionDispatcher d = dispatcher;
	if (d == null) {
	    closeSocket(sock);
	    return;
	}
	sock.setTcpNoDelay(tcpNoDelay);
	d.dispatch(sock);
    }

    /**
     * Routes a channel on the bytes read so far. Returns null while more bytes are needed.
     */
    ConnectionHandler acceptConnection(SocketAdaptor sock) {
	InputBuffer in = sock.getInputBuffer();
	try {
	    // A call may repeat after a null result, so every check starts again from the first
	    // buffered byte.
	    in.rewind();
	    if (isMuxHeader(in)) {
		StringBuilder name = new StringBuilder();
		int c;
		// Every '\r' is dropped up to the newline; for example "MUX iiop \r\n" gives the protocol
		// "iiop" after trim.
		while ((c = in.get()) != '\n') {
		    if (c == -1) {
			return new ConnectionHandler(sock, "-Bad MUX header\r\n");
		    }
		    if (c != '\r') {
			name.append((char) c);
		    }
		}
		return muxConnection(sock, name.toString().trim());
	    }
	    // Reached when the first four bytes are not "MUX "; findAcceptor rewinds before each
	    // offer.
	    MuxAcceptor acceptor = findAcceptor(in);
	    // Rewound so that the claiming handler sees the connection from its first byte.
	    in.rewind();
	    if (acceptor == null) {
		log.debug(sm.get("muxer.noacceptor", String.valueOf(sock.getRemoteSocketAddress())));
		// A connection that no acceptor claims gets a ConnectionHandler without a reply message.
		return new ConnectionHandler(sock);
	    }
	    return new AcceptorHandler(sock, acceptor);
	} catch (BufferUnderflowException ex) {
	    return null;
	} catch (IOException ex) {
	    log.debug(sm.get("muxer.readerror"), ex);
	    // A read error also gets a ConnectionHandler without a reply message.
	    return new ConnectionHandler(sock);
	}
    }

    private ConnectionHandler muxConnection(SocketAdaptor sock, String protocol) {
	// The "ping" name is answered before the handler table is consulted.
	if (protocol.equals("ping")) {
	    return new ConnectionHandler(sock, getPingReply());
	}
	MuxProtocolHandler handler = getProtocolHandler(protocol);
	if (handler == null) {
	    return new ConnectionHandler(sock, "-Unknown protocol: " + protocol + "\r\n");
	}
	return new ProtocolHandler(sock, protocol, handler);
    }

    /**
     * Reads "MUX " from the start of in. False as soon as a byte differs.
     */
    private static boolean isMuxHeader(InputBuffer in) throws IOException {
	// Consumes up to four bytes and stops at the first mismatch; callers rewind before reading
	// again.
	for (int i = 0; i < MUX_PREFIX.length; i++) {
	    if (in.get() != MUX_PREFIX[i]) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Offers the first bytes to each registered acceptor, each from the start, then falls back
     * to the default acceptor.
     */
    private MuxAcceptor findAcceptor(InputBuffer in) throws IOException {
	// On a blocking stream, an acceptor that asks for more bytes makes them read from the socket,
	// up to the look-ahead limit.
	for (MuxAcceptor acceptor : acceptors) {
	    in.rewind();
	    if (acceptor.acceptConnection(in)) {
		return acceptor;
	    }
	}
	for (MuxAcceptor acceptor : defaultAcceptors) {
	    in.rewind();
	    if (acceptor.acceptConnection(in)) {
		return acceptor;
	    }
	}
	return null;
    }

    /**
     * "+OK", the address clients reach this server at and its state; the connection is closed
     * after it.
     */
    String getPingReply() {
	J2EEServer server = Config.getJ2EEServer();
	// The server's state is used when a J2EEServer is configured, otherwise this service's own;
	// any state other than RUNNING is reported as "Starting".
	boolean running = (server != null) ? server.getState() == RUNNING
					   : getState() == RUNNING;
	return "+OK\r\n"
	    + "Address: " + getHost() + "\r\n"
	    + "Port: " + port + "\r\n"
	    + "State: " + (running ? "Running" : "Starting") + "\r\n";
    }

    /**
     * Handles a socket from the blocking or SSL listeners, on a MuxHandler pool thread: reads
     * the first bytes with the LookAheadTimeout, then gives the socket to its handler, which
     * reads the bytes that were looked at again unless they were a MUX line. A socket from an
     * SSL port stays an SSLSocket for the handler.
     */
    public void handleConnection(Socket sock) throws IOException {
	// A client that sends too little within LookAheadTimeout seconds gets a SocketTimeoutException
	// from a read, and the socket is closed.
	sock.setSoTimeout(lookAheadTimeout * 1000);
	// Bytes are read one at a time, so nothing past what the checks asked for is taken from the
	// socket.
	StreamInputBuffer in = new StreamInputBuffer(sock.getInputStream());
	MuxAcceptor acceptor;
	try {
	    if (isMuxHeader(in)) {
		StringBuilder name = new StringBuilder();
		int c;
		while ((c = in.get()) != '\n') {
		    if (c == -1) {
			reply(sock, "-Bad MUX header\r\n");
			closeSocket(sock);
			return;
		    }
		    if (c != '\r') {
			name.append((char) c);
		    }
		}
		String protocol = name.toString().trim();
		if (protocol.equals("ping")) {
		    reply(sock, getPingReply());
		    closeSocket(sock);
		    return;
		}
		MuxProtocolHandler handler = getProtocolHandler(protocol);
		if (handler == null) {
		    reply(sock, "-Unknown protocol: " + protocol + "\r\n");
		    closeSocket(sock);
		    return;
		}
		// The handler gets the raw socket positioned just after the newline, because the one-byte
		// reads consumed exactly the MUX line.
		reply(sock, "+OK\r\n");
		// The look-ahead timeout is replaced by the handler timeout before the socket is handed
		// over.
		sock.setSoTimeout(timeout * 1000);
		handler.handleConnection(protocol, sock);
		return;
	    }
	    acceptor = findAcceptor(in);
	} catch (java.net.SocketTimeoutException ex) {
	    closeSocket(sock);
	    return;
	}
	if (acceptor == null) {
	    log.debug(sm.get("muxer.noacceptor", String.valueOf(sock.getRemoteSocketAddress())));
	    // On this path an unclaimed socket is closed; the channel path gives it a
	    // ConnectionHandler instead.
	    closeSocket(sock);
	    return;
	}
	sock.setSoTimeout(timeout * 1000);
	if (sock instanceof SSLSocket) {
	    // All count bytes read during look-ahead are passed on, including any that an earlier
	    // acceptor read past the claiming one's test.
	    acceptor.handleConnection(new SSLSocketDelegate((SSLSocket) sock, in.buf, 0, in.count));
	} else {
	    acceptor.handleConnection(new SocketDelegate(sock, in.buf, 0, in.count));
	}
    }

    private static void reply(Socket sock, String msg) throws IOException {
	// Each reply is written and flushed at once, before the socket is closed or handed over.
	OutputStream out = sock.getOutputStream();
	out.write(msg.getBytes());
	out.flush();
    }

    /**
     * Runs a task on the MuxHandler pool; false when the pool does not take it within the
     * WaitingClientTimeout.
     */
    private boolean runHandler(Runnable r) {
	ThreadPool pool = handlerPool;
	// A null pool, before start, counts as refused; the timeout is converted from seconds to
	// milliseconds as a long.
	return pool != null && pool.run(r, waitingClientTimeout * 1000L);
    }

    /**
     * Lookahead over a blocking stream: bytes are read one by one as they are asked for, at most
     * LOOKAHEAD_LIMIT, and kept so that rewind can give them again.
     */
    private static final class StreamInputBuffer extends InputBuffer {
	private InputStream in;
	/**
	 * Package-visible together with count, so handleConnection can pass the bytes read to the
	 * socket delegate.
	 */
	byte[] buf = new byte[LOOKAHEAD_LIMIT];
	int count;
	/**
	 * Next byte to hand out; rewind resets only this position, never count.
	 */
	private int pos;
	private boolean eof;

	StreamInputBuffer(InputStream in) {
	    this.in = in;
	}

	public int get() throws IOException {
	    // Bytes already read are replayed first, after a rewind.
	    if (pos < count) {
		return buf[pos++] & 0xff;
	    }
	    // At end of stream or with a full buffer, -1 is returned without reading; a MUX line
	    // longer than the limit therefore gets the bad-header reply.
	    if (eof || count == buf.length) {
		return -1;
	    }
	    int b = in.read();
	    if (b == -1) {
		eof = true;
		return -1;
	    }
	    buf[count++] = (byte) b;
	    // pos follows count, so the next call past the buffered bytes reads from the stream again.
	    pos = count;
	    return b;
	}

	public void rewind() {
	    pos = 0;
	}
    }

    /**
     * Gives a channel claimed by an acceptor to it, on the thread that routed it.
     */
    private static final class AcceptorHandler extends ConnectionHandler {
	private MuxAcceptor acceptor;

	AcceptorHandler(SocketAdaptor sock, MuxAcceptor acceptor) {
	    super(sock);
	    this.acceptor = acceptor;
	}

	public void handle() throws IOException {
	    // No pool is used here; the acceptor runs on the calling thread.
	    acceptor.handleConnection(sock);
	}
    }

    /**
     * Sends "+OK" and then runs the protocol handler on the MuxHandler pool.
     */
    private final class ProtocolHandler extends ConnectionHandler {
	private String protocol;
	private MuxProtocolHandler handler;

	ProtocolHandler(SocketAdaptor sock, String protocol, MuxProtocolHandler handler) {
	    super(sock, "+OK\r\n");
	    this.protocol = protocol;
	    this.handler = handler;
	}

	public void handle() throws IOException {
	    final SocketAdaptor s = sock;
	    Runnable r = new Runnable() {
		public void run() {
		    try {
			// An exception from the handler is logged at debug level and closes the socket.
			handler.handleConnection(protocol, s);
		    } catch (Exception ex) {
			log.debug(sm.get("muxer.handlererror", protocol), ex);
			closeSocket(s);
		    }
		}
	    };
	    // When the pool does not take the task within WaitingClientTimeout, the connection is
	    // closed with a warning.
	    if (!runHandler(r)) {
		log.warning(sm.get("muxer.dropped", protocol));
		closeSocket(s);
	    }
	}
    }

    // -------------------------------------------------------- SSL

    public ServerSocketFactory getSSLServerSocketFactory() throws IOException {
	return getSSLContext().getServerSocketFactory();
    }

    public SocketFactory getSSLSocketFactory() throws IOException {
	return getSSLContext().getSocketFactory();
    }

    /**
     * From the TrustStore, else the PEM files TrustCertificates, else the JDK's trusted
     * certificates; with a CertRevocationList the PKIX checks also read that list.
     */
    public synchronized TrustManagerFactory getTrustManagerFactory() {
	// Built once under the instance lock; a failure leaves the field null, so the next call tries
	// again.
	if (trustManagerFactory == null) {
	    try {
		String alg = trustManagerFactoryAlgorithm;
		if (alg == null || alg.length() == 0)
		    alg = TrustManagerFactory.getDefaultAlgorithm();
		KeyStore ks = null;
		// TrustStore takes precedence when TrustCertificates is also set.
		if (trustStore != null && trustStore.length() != 0) {
		    ks = KeyStore.getInstance(getTrustStoreType());
		    char[] passwd = (trustStorePassword == null ? null
				     : trustStorePassword.toCharArray());
		    InputStream in = new FileInputStream(Config.getFile(trustStore));
		    try {
			ks.load(in, passwd);
		    } finally {
			in.close();
		    }
		} else if (trustCertificates != null && trustCertificates.length() != 0) {
		    ks = KeyStore.getInstance(getTrustStoreType());
		    // load(null, null) creates an empty store before the PEM certificates are added.
		    ks.load(null, null);
		    SSLCertificateSupporter.initTruststore(ks, trustCertificates);
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(alg);
		// The revocation list is used only when a trust store or trust certificates are
		// configured; with the JDK defaults it is ignored.
		if (ks != null && certRevocationList != null && certRevocationList.length() != 0) {
		    tmf.init(new CertPathTrustManagerParameters(
			SSLCertificateSupporter.getParameters("PKIX", certRevocationList, ks,
							      crlReloadCheckInterval)));
		} else {
		    tmf.init(ks);
		}
		trustManagerFactory = tmf;
	    } catch (Exception e) {
		// Every failure, including a missing file, is turned into an unchecked exception.
		throw new IllegalStateException("Cannot initialize TrustManagerFactory", e);
	    }
	}
	return trustManagerFactory;
    }

    /**
     * Key material from the KeyStore, else from the PEM files ServerCertificateKey and
     * ServerCertificateChain; trust material from getTrustManagerFactory.
     */
    private synchronized SSLContext getSSLContext() throws IOException {
	if (sslContext == null) {
	    // Runs before any factory or SSLContext is looked up.
	    Provider.install();
	    try {
		String keyAlg = keyManagerFactoryAlgorithm;
		if (keyAlg == null || keyAlg.length() == 0)
		    keyAlg = KeyManagerFactory.getDefaultAlgorithm();
		KeyManager[] km = null;
		// A missing KeyPassword becomes an empty password, used to open the key store, to build
		// the PEM store and to read the keys.
		char[] passwd = (keyPassword == null ? new char[0] : keyPassword.toCharArray());
		KeyStore ks = null;
		if (keyStore != null && keyStore.length() != 0) {
		    ks = KeyStore.getInstance(getKeyStoreType());
		    InputStream in = new FileInputStream(Config.getFile(keyStore));
		    try {
			ks.load(in, passwd);
		    } finally {
			in.close();
		    }
		} else if (serverCertificateKey != null && serverCertificateKey.length() != 0
			   && serverCertificateChain != null) {
		    ks = KeyStore.getInstance(getKeyStoreType());
		    ks.load(null, null);
		    SSLCertificateSupporter.initKeystore(ks, passwd, serverCertificateKey,
							 serverCertificateChain);
		}
		// Key managers are built only when a key store or both PEM settings are configured;
		// otherwise km is passed to init as null.
		if (ks != null) {
		    KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyAlg);
		    kmf.init(ks, passwd);
		    km = kmf.getKeyManagers();
		}
		String protocol = sslProtocol;
		if (protocol == null || protocol.length() == 0)
		    protocol = "TLS";
		SSLContext context = SSLContext.getInstance(protocol);
		// The nested call takes the same instance lock that this thread already holds.
		context.init(km, getTrustManagerFactory().getTrustManagers(), null);
		sslContext = context;
	    } catch (IOException e) {
		// An IOException, such as a missing key file, passes through unchanged; other failures are
		// wrapped, and the cache stays null either way.
		throw e;
	    } catch (Exception e) {
		IOException ioe = new IOException("Cannot initialize SSLContext");
		ioe.initCause(e);
		throw ioe;
	    }
	}
	return sslContext;
    }

    // -------------------------------------------------------- MuxerMBean

    public int getMaxWaitingClients() {
	return maxWaitingClients;
    }

    public void setMaxWaitingClients(int max) {
	int old = this.maxWaitingClients;
	// This setter and the ones below only store the value and send a change notification; none of
	// them reopens a port.
	this.maxWaitingClients = max;
	sendAttributeChangeNotification("MaxWaitingClients", "int",
					new Integer(old), new Integer(max));
    }

    public int getWaitingClientTimeout() {
	return waitingClientTimeout;
    }

    public void setWaitingClientTimeout(int seconds) {
	int old = this.waitingClientTimeout;
	this.waitingClientTimeout = seconds;
	sendAttributeChangeNotification("WaitingClientTimeout", "int",
					new Integer(old), new Integer(seconds));
    }

    public int getNumberSelectors() {
	return numberSelectors;
    }

    public void setNumberSelectors(int number) {
	int old = this.numberSelectors;
	this.numberSelectors = number;
	sendAttributeChangeNotification("NumberSelectors", "int",
					new Integer(old), new Integer(number));
    }

    public String getAddress() {
	return address;
    }

    public void setAddress(String address) {
	String old = this.address;
	// getHost and getBindAddress read the new value at once, while the listeners keep the address
	// they were bound to.
	this.address = address;
	sendAttributeChangeNotification("Address", "java.lang.String", old, address);
    }

    public int getPort() {
	return port;
    }

    public void setPort(int port) {
	int old = this.port;
	// The listener moves to the new port only at the next startService, while getEndpoint and the
	// ping reply show the new value at once.
	this.port = port;
	sendAttributeChangeNotification("Port", "int", new Integer(old), new Integer(port));
    }

    public int getBacklog() {
	return backlog;
    }

    public void setBacklog(int backlog) {
	int old = this.backlog;
	this.backlog = backlog;
	sendAttributeChangeNotification("Backlog", "int", new Integer(old), new Integer(backlog));
    }

    public int getLookAheadTimeout() {
	return lookAheadTimeout;
    }

    public void setLookAheadTimeout(int secs) {
	int old = this.lookAheadTimeout;
	// Read when each blocking or SSL connection starts, so it applies to new connections only.
	this.lookAheadTimeout = secs;
	sendAttributeChangeNotification("LookAheadTimeout", "int",
					new Integer(old), new Integer(secs));
    }

    public int getTimeout() {
	return timeout;
    }

    public void setTimeout(int secs) {
	int old = this.timeout;
	// Applied when a socket is handed over, so it applies to later connections.
	this.timeout = secs;
	sendAttributeChangeNotification("Timeout", "int", new Integer(old), new Integer(secs));
    }

    public boolean getTCPNoDelay() {
	return tcpNoDelay;
    }

    public void setTCPNoDelay(boolean noDelay) {
	boolean old = this.tcpNoDelay;
	// Applied to each socket as it is accepted.
	this.tcpNoDelay = noDelay;
	sendAttributeChangeNotification("TCPNoDelay", "boolean",
					Boolean.valueOf(old), Boolean.valueOf(noDelay));
    }

    public boolean isSSLEnabled() {
	return sslEnabled;
    }

    public void setSSLEnabled(boolean enabled) {
	boolean old = this.sslEnabled;
	// Read only by startService, to decide whether the SSL ports are opened.
	this.sslEnabled = enabled;
	sendAttributeChangeNotification("SSLEnabled", "boolean",
					Boolean.valueOf(old), Boolean.valueOf(enabled));
    }

    public int getSecurePort() {
	return securePort;
    }

    public void setSecurePort(int port) {
	int old = this.securePort;
	this.securePort = port;
	sendAttributeChangeNotification("SecurePort", "int", new Integer(old), new Integer(port));
    }

    public String getNeedClientAuth() {
	return needClientAuth;
    }

    public void setNeedClientAuth(String needAuth) {
	String old = this.needClientAuth;
	// Read when the secure port is opened.
	this.needClientAuth = needAuth;
	sendAttributeChangeNotification("NeedClientAuth", "java.lang.String", old, needAuth);
    }

    public int getMutualAuthPort() {
	return mutualAuthPort;
    }

    public void setMutualAuthPort(int mutualPort) {
	int old = this.mutualAuthPort;
	this.mutualAuthPort = mutualPort;
	sendAttributeChangeNotification("MutualAuthPort", "int",
					new Integer(old), new Integer(mutualPort));
    }

    public String getKeyStore() {
	return keyStore;
    }

    public void setKeyStore(String keyStore) {
	String old = this.keyStore;
	this.keyStore = keyStore;
	sendAttributeChangeNotification("KeyStore", "java.lang.String", old, keyStore);
    }

    public String getKeyStoreType() {
	// A missing type is replaced by the JDK default and stored, so this getter also fills the
	// field.
	if (keyStoreType == null || keyStoreType.length() == 0)
	    keyStoreType = KeyStore.getDefaultType();
	return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
	String old = this.keyStoreType;
	this.keyStoreType = keyStoreType;
	sendAttributeChangeNotification("KeyStoreType", "java.lang.String", old, keyStoreType);
    }

    public String getKeyPassword() {
	return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
	String old = this.keyPassword;
	this.keyPassword = keyPassword;
	sendAttributeChangeNotification("KeyPassword", "java.lang.String", old, keyPassword);
    }

    public String getTrustStore() {
	return trustStore;
    }

    public void setTrustStore(String trustStore) {
	String old = this.trustStore;
	this.trustStore = trustStore;
	sendAttributeChangeNotification("TrustStore", "java.lang.String", old, trustStore);
    }

    public String getTrustStoreType() {
	// A missing type is filled in the same way as the key store type.
	if (trustStoreType == null || trustStoreType.length() == 0)
	    trustStoreType = KeyStore.getDefaultType();
	return trustStoreType;
    }

    public void setTrustStoreType(String trustStoreType) {
	String old = this.trustStoreType;
	this.trustStoreType = trustStoreType;
	sendAttributeChangeNotification("TrustStoreType", "java.lang.String", old, trustStoreType);
    }

    public String getTrustStorePassword() {
	return trustStorePassword;
    }

    public void setTrustStorePassword(String trustStorePassword) {
	String old = this.trustStorePassword;
	this.trustStorePassword = trustStorePassword;
	sendAttributeChangeNotification("TrustStorePassword", "java.lang.String",
					old, trustStorePassword);
    }

    public String getKeyManagerFactoryAlgorithm() {
	return keyManagerFactoryAlgorithm;
    }

    public void setKeyManagerFactoryAlgorithm(String algorithm) {
	String old = this.keyManagerFactoryAlgorithm;
	this.keyManagerFactoryAlgorithm = algorithm;
	sendAttributeChangeNotification("KeyManagerFactoryAlgorithm", "java.lang.String",
					old, algorithm);
    }

    public String getTrustManagerFactoryAlgorithm() {
	return trustManagerFactoryAlgorithm;
    }

    public void setTrustManagerFactoryAlgorithm(String algorithm) {
	String old = this.trustManagerFactoryAlgorithm;
	this.trustManagerFactoryAlgorithm = algorithm;
	sendAttributeChangeNotification("TrustManagerFactoryAlgorithm", "java.lang.String",
					old, algorithm);
    }

    public boolean isEnableGZip() {
	return enableGZip;
    }

    public void setEnableGZip(boolean gzip) {
	boolean old = this.enableGZip;
	this.enableGZip = gzip;
	sendAttributeChangeNotification("EnableGZip", "boolean",
					Boolean.valueOf(old), Boolean.valueOf(gzip));
    }

    public String getServerCertificateKey() {
	return serverCertificateKey;
    }

    public void setServerCertificateKey(String filename) {
	String old = this.serverCertificateKey;
	this.serverCertificateKey = filename;
	sendAttributeChangeNotification("ServerCertificateKey", "java.lang.String", old, filename);
    }

    public String getServerCertificateChain() {
	return serverCertificateChain;
    }

    public void setServerCertificateChain(String filename) {
	String old = this.serverCertificateChain;
	this.serverCertificateChain = filename;
	sendAttributeChangeNotification("ServerCertificateChain", "java.lang.String", old, filename);
    }

    public String getTrustCertificates() {
	return trustCertificates;
    }

    public void setTrustCertificates(String filename) {
	String old = this.trustCertificates;
	this.trustCertificates = filename;
	sendAttributeChangeNotification("TrustCertificates", "java.lang.String", old, filename);
    }

    public String getCertRevocationList() {
	return certRevocationList;
    }

    public void setCertRevocationList(String filename) {
	String old = this.certRevocationList;
	this.certRevocationList = filename;
	sendAttributeChangeNotification("CertRevocationList", "java.lang.String", old, filename);
    }

    public String getSSLProtocol() {
	return sslProtocol;
    }

    public void setSSLProtocol(String sslProtocol) {
	String old = this.sslProtocol;
	// Read the next time the SSL context is built, after a start.
	this.sslProtocol = sslProtocol;
	sendAttributeChangeNotification("SSLProtocol", "java.lang.String", old, sslProtocol);
    }

    public int getCRLReloadCheckInterval() {
	return crlReloadCheckInterval;
    }

    public void setCRLReloadCheckInterval(int secs) {
	int old = this.crlReloadCheckInterval;
	// Read when the trust manager factory is built with a revocation list.
	this.crlReloadCheckInterval = secs;
	sendAttributeChangeNotification("CRLReloadCheckInterval", "int",
					new Integer(old), new Integer(secs));
    }
}
