/*
 * Wraps an SSLSocket that has already had some bytes read from it and passes it on as an SSLSocket
 * of its own. Code further on still reaches the wrapped socket's session, handshake state, cipher
 * suites and client-auth settings through plain forwarding calls. The only behaviour it adds is on
 * input. getInputStream builds a stream once, and that stream first yields a private copy of the
 * bytes given to the constructor and then continues with the wrapped socket's own input stream.
 * Output, options, addresses and closing go straight to the wrapped socket, so its state is the
 * one that counts.
 */
package com.fensalor.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * SocketDelegate for an SSLSocket: what the Muxer hands on from its SSL ports after looking at
 * the first bytes, so that handlers still see an SSLSocket (its session, cipher and client
 * certificates). The input stream returns the bytes looked at first.
 *
 */
final class SSLSocketDelegate extends SSLSocket {

    /**
     * Target of the forwarding methods below; the SSLSocket state inherited through super() is
     * left unused by the overridden methods.
     */
    private SSLSocket sock;
    /**
     * Private copy of the bytes looked at before the hand-off, so the caller may reuse buf after
     * construction; nothing writes to it afterwards.
     */
    private byte[] replay;
    /**
     * Created lazily on the first getInputStream call and then shared; guarded by the lock on
     * this.
     */
    private InputStream in;

    /**
     * Copies len bytes of buf from off; len 0 gives an empty array that is exhausted at once, a
     * negative len throws NegativeArraySizeException, and off plus len past the end of buf makes
     * arraycopy throw.
     */
    SSLSocketDelegate(SSLSocket sock, byte[] buf, int off, int len) {
	super();
	this.sock = sock;
	replay = new byte[len];
	System.arraycopy(buf, off, replay, 0, len);
    }

    public String[] getSupportedCipherSuites() {
	return sock.getSupportedCipherSuites();
    }

    public String[] getEnabledCipherSuites() {
	return sock.getEnabledCipherSuites();
    }

    public void setEnabledCipherSuites(String[] suites) {
	sock.setEnabledCipherSuites(suites);
    }

    public String[] getSupportedProtocols() {
	return sock.getSupportedProtocols();
    }

    public String[] getEnabledProtocols() {
	return sock.getEnabledProtocols();
    }

    public void setEnabledProtocols(String[] protocols) {
	sock.setEnabledProtocols(protocols);
    }

    /**
     * The session comes from the wrapped socket, so a handler checking peer certificates or the
     * cipher suite sees the real connection's values.
     */
    public SSLSession getSession() {
	return sock.getSession();
    }

    public SSLSession getHandshakeSession() {
	return sock.getHandshakeSession();
    }

    /**
     * Listeners are registered on the wrapped socket, which is the one that carries out the
     * handshake.
     */
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
	sock.addHandshakeCompletedListener(listener);
    }

    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
	sock.removeHandshakeCompletedListener(listener);
    }

    public void startHandshake() throws IOException {
	sock.startHandshake();
    }

    public void setUseClientMode(boolean mode) {
	sock.setUseClientMode(mode);
    }

    public boolean getUseClientMode() {
	return sock.getUseClientMode();
    }

    public void setNeedClientAuth(boolean need) {
	sock.setNeedClientAuth(need);
    }

    public boolean getNeedClientAuth() {
	return sock.getNeedClientAuth();
    }

    public void setWantClientAuth(boolean want) {
	sock.setWantClientAuth(want);
    }

    public boolean getWantClientAuth() {
	return sock.getWantClientAuth();
    }

    public void setEnableSessionCreation(boolean flag) {
	sock.setEnableSessionCreation(flag);
    }

    public boolean getEnableSessionCreation() {
	return sock.getEnableSessionCreation();
    }

    public SSLParameters getSSLParameters() {
	return sock.getSSLParameters();
    }

    public void setSSLParameters(SSLParameters params) {
	sock.setSSLParameters(params);
    }

    public void connect(SocketAddress endpoint) throws IOException {
	sock.connect(endpoint);
    }

    public void connect(SocketAddress endpoint, int timeout) throws IOException {
	sock.connect(endpoint, timeout);
    }

    public void bind(SocketAddress bindpoint) throws IOException {
	sock.bind(bindpoint);
    }

    public InetAddress getInetAddress() {
	return sock.getInetAddress();
    }

    public InetAddress getLocalAddress() {
	return sock.getLocalAddress();
    }

    public int getPort() {
	return sock.getPort();
    }

    public int getLocalPort() {
	return sock.getLocalPort();
    }

    public SocketAddress getRemoteSocketAddress() {
	return sock.getRemoteSocketAddress();
    }

    public SocketAddress getLocalSocketAddress() {
	return sock.getLocalSocketAddress();
    }

    public SocketChannel getChannel() {
	return sock.getChannel();
    }

    /**
     * The stream must be built only once, because a second SequenceInputStream would return the
     * replayed bytes again, so all callers share this one. Example: with 5 replayed bytes, a first
     * read into a 100-byte buffer returns just those 5, because SequenceInputStream reads from one
     * stream at a time; the next read goes to the socket's stream. Unlike SocketDelegate, an empty
     * replay is still wrapped here.
     */
    public InputStream getInputStream() throws IOException {
	synchronized (this) {
	    if (in == null) {
		in = new SequenceInputStream(new ByteArrayInputStream(replay),
					     sock.getInputStream());
	    }
	    return in;
	}
    }

    /**
     * Writes bypass the replay and go straight to the wrapped socket.
     */
    public OutputStream getOutputStream() throws IOException {
	return sock.getOutputStream();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
	sock.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay() throws SocketException {
	return sock.getTcpNoDelay();
    }

    public void setSoLinger(boolean on, int linger) throws SocketException {
	sock.setSoLinger(on, linger);
    }

    public int getSoLinger() throws SocketException {
	return sock.getSoLinger();
    }

    public void sendUrgentData(int data) throws IOException {
	sock.sendUrgentData(data);
    }

    public void setOOBInline(boolean on) throws SocketException {
	sock.setOOBInline(on);
    }

    public boolean getOOBInline() throws SocketException {
	return sock.getOOBInline();
    }

    public void setSoTimeout(int timeout) throws SocketException {
	sock.setSoTimeout(timeout);
    }

    public int getSoTimeout() throws SocketException {
	return sock.getSoTimeout();
    }

    public void setSendBufferSize(int size) throws SocketException {
	sock.setSendBufferSize(size);
    }

    public int getSendBufferSize() throws SocketException {
	return sock.getSendBufferSize();
    }

    public void setReceiveBufferSize(int size) throws SocketException {
	sock.setReceiveBufferSize(size);
    }

    public int getReceiveBufferSize() throws SocketException {
	return sock.getReceiveBufferSize();
    }

    public void setKeepAlive(boolean on) throws SocketException {
	sock.setKeepAlive(on);
    }

    public boolean getKeepAlive() throws SocketException {
	return sock.getKeepAlive();
    }

    public void setTrafficClass(int tc) throws SocketException {
	sock.setTrafficClass(tc);
    }

    public int getTrafficClass() throws SocketException {
	return sock.getTrafficClass();
    }

    public void setReuseAddress(boolean on) throws SocketException {
	sock.setReuseAddress(on);
    }

    public boolean getReuseAddress() throws SocketException {
	return sock.getReuseAddress();
    }

    /**
     * Closing reaches only the wrapped socket; the stream built above is not closed separately,
     * and isClosed below reports the wrapped socket's state.
     */
    public void close() throws IOException {
	sock.close();
    }

    public void shutdownInput() throws IOException {
	sock.shutdownInput();
    }

    public void shutdownOutput() throws IOException {
	sock.shutdownOutput();
    }

    /**
     * Forwarded so that log and error messages show the wrapped socket rather than the unused
     * superclass state.
     */
    public String toString() {
	return sock.toString();
    }

    public boolean isConnected() {
	return sock.isConnected();
    }

    public boolean isBound() {
	return sock.isBound();
    }

    public boolean isClosed() {
	return sock.isClosed();
    }

    public boolean isInputShutdown() {
	return sock.isInputShutdown();
    }

    public boolean isOutputShutdown() {
	return sock.isOutputShutdown();
    }

    public void setPerformancePreferences(int connectionTime, int latency,
					  int bandwidth) {
	sock.setPerformancePreferences(connectionTime, latency, bandwidth);
    }
}
