package com.fensalor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fensalor.server.ServerProcess;

/**
 * Starts the server as the README does, on a copy of domains/default with free ports, SSL on
 * and a test acceptor as the default acceptor, and talks to its Muxer.
 */
public class MuxerTest {
    private static ServerProcess server;
    private static int port;
    private static int securePort;

    @BeforeClass
    public static void startServer() throws Exception {
	server = new ServerProcess(Files.createTempDirectory("mux-domain").toFile());
	port = server.muxPort;
	securePort = server.port("com.fensalor.net.Muxer\"", "SecurePort");
	server.withJmx = false;
	server.replace("\"SSLEnabled\" VALUE=\"false\"", "\"SSLEnabled\" VALUE=\"true\"",
	    "\"WaitingClientTimeout\" VALUE=\"30\"", "\"WaitingClientTimeout\" VALUE=\"1\"",
	    "</CONFIG>", "<SERVICE CLASS=\"com.fensalor.net.TestAcceptorService\"/>\n</CONFIG>");

	server.start().awaitConsole(" is running (", 60);
    }

    @AfterClass
    public static void stopServer() throws Exception {
	if (server != null) {
	    server.shutdown();
	    ServerProcess.delete(server.domain.getParentFile());
	}
    }

    /** PING prints the server's http:// address, and says so when nothing listens. */
    @Test
    public void pingPrintsHttpAddress() throws Exception {
	String out = runPing(port, false);
	assertTrue(out, out.trim().matches("http://[^:]+:" + port));
	String err = runPing(ServerProcess.freePort(), true);
	assertTrue(err, err.contains("Connection refused"));
    }

    /** A MUX line goes to its handler or gets "-"; other bytes reach the default acceptor. */
    @Test
    public void routesByMuxLineOrFirstBytes() throws Exception {
	String ping = talk(new Socket("localhost", port), "MUX ping\r\n");
	assertTrue(ping, ping.startsWith("+") && ping.contains("Running"));
	String nosuch = talk(new Socket("localhost", port), "MUX nosuch\r\n");
	assertTrue(nosuch, nosuch.startsWith("-"));
	String test = talk(new Socket("localhost", port), "MUX test\r\nhello\n");
	assertEquals("+OK\r\nHTTP/1.0 200 OK\r\n\r\nhello secure=false\n", test);
	// the default acceptor is the web server's endpoint: its answer for a page that isn't there
	String http = talk(new Socket("localhost", port), "GET /nosuch HTTP/1.0\r\n\r\n");
	assertTrue(http, http.startsWith("HTTP/1.") && http.contains(" 404 ") && http.contains("/nosuch"));
    }

    /** The secure port takes a TLS client and routes it the same way. */
    @Test
    public void securePortRoutesTlsClients() throws Exception {
	KeyStore ks = KeyStore.getInstance("JKS");
	InputStream in = new FileInputStream(new File(server.domain, "config/keystore.jks"));
	ks.load(in, "changeit".toCharArray());
	in.close();
	TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	tmf.init(ks);
	SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
	ctx.init(null, tmf.getTrustManagers(), null);

	String ping = talk(ctx.getSocketFactory().createSocket("localhost", securePort), "MUX ping\r\n");
	assertTrue(ping, ping.startsWith("+"));
	String http = talk(ctx.getSocketFactory().createSocket("localhost", securePort),
			   "GET /nosuch HTTP/1.0\r\n\r\n");
	assertTrue(http, http.startsWith("HTTP/1.") && http.contains(" 404 ") && http.contains("/nosuch"));
    }

    /** A MUX line that arrives in two pieces waits for the rest instead of being misrouted. */
    @Test
    public void muxLineInTwoPieces() throws Exception {
	Socket sock = new Socket("localhost", port);
	OutputStream out = sock.getOutputStream();
	out.write("MU".getBytes());
	out.flush();
	Thread.sleep(300);
	String ping = talk(sock, "X ping\r\n");
	assertTrue(ping, ping.startsWith("+OK"));
    }

    /** A client that sends nothing is closed after WaitingClientTimeout (1 s here). */
    @Test
    public void idleClientIsClosed() throws Exception {
	long start = System.currentTimeMillis();
	String reply = talk(new Socket("localhost", port), "");
	assertEquals("", reply);
	assertTrue(System.currentTimeMillis() - start < 5000);
    }

    /** A MuxSocket whose tag the service rejects throws, and its connection is closed. */
    @Test
    public void rejectedMuxSocketIsClosed() throws Exception {
	final ServerSocket service = new ServerSocket(0);
	final int[] last = {0};
	Thread peer = new Thread() {
	    public void run() {
		try {
		    Socket s = service.accept();
		    s.setSoTimeout(5000);
		    s.getOutputStream().write("-no such service\r\n".getBytes("ISO-8859-1"));
		    InputStream in = s.getInputStream();
		    while ((last[0] = in.read()) != -1)
			;
		    s.close();
		} catch (IOException e) {
		    last[0] = -2;
		}
	    }
	};
	peer.start();
	try {
	    new MuxSocket("localhost", service.getLocalPort(), "nosuch");
	    fail("no IOException");
	} catch (IOException e) {
	    assertEquals("no such service", e.getMessage());
	}
	peer.join();
	service.close();
	assertEquals("the client's end of the connection was closed", -1, last[0]);
    }

    /** A SocketAdaptor's streams take the same array again at an offset past the last call's range. */
    @Test
    public void adaptorStreamsReuseAnArrayAtAnyOffset() throws Exception {
	ServerSocketChannel listener = ServerSocketChannel.open();
	listener.socket().bind(new InetSocketAddress("127.0.0.1", 0));
	SocketAdaptor client = new SocketAdaptor(SocketChannel.open(listener.socket().getLocalSocketAddress()));
	SocketAdaptor peer = new SocketAdaptor(listener.accept());
	listener.close();
	try {
	    byte[] out = "abcdefgh".getBytes("ISO-8859-1");
	    client.getOutputStream().write(out, 0, 4);
	    client.getOutputStream().write(out, 6, 2);
	    byte[] in = new byte[8];
	    InputStream is = peer.getInputStream();
	    for (int n = 0; n < 4; n += is.read(in, n, 4 - n))
		;
	    for (int n = 6; n < 8; n += is.read(in, n, 8 - n))
		;
	    assertEquals("abcd\0\0gh", new String(in, "ISO-8859-1"));
	} finally {
	    client.close();
	    peer.close();
	}
    }

    private static String talk(Socket sock, String request) throws IOException {
	try {
	    sock.setSoTimeout(10000);
	    OutputStream out = sock.getOutputStream();
	    out.write(request.getBytes("ISO-8859-1"));
	    out.flush();
	    ByteArrayOutputStream reply = new ByteArrayOutputStream();
	    InputStream in = sock.getInputStream();
	    int c;
	    while ((c = in.read()) != -1)
		reply.write(c);
	    return reply.toString("ISO-8859-1");
	} finally {
	    sock.close();
	}
    }

    private static String runPing(int p, boolean err) throws Exception {
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	PrintStream saved = err ? System.err : System.out;
	PrintStream ps = new PrintStream(buf, true);
	if (err) System.setErr(ps); else System.setOut(ps);
	try {
	    PING.main(new String[] {"localhost", String.valueOf(p)});
	} finally {
	    if (err) System.setErr(saved); else System.setOut(saved);
	}
	return buf.toString();
    }
}
