package com.fensalor.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A helper class for communicating with multiplexing service in order to
 * be informed of the server address.
 */
public final class PING {
    /**
     * Marks the reply line that carries the server address. Other reply lines are skipped.
     */
    private static String ADDRESS_PREFIX = "Address: ";

    /**
     * Queries the multiplexing service, at host and port, to find out the
     * actual server listening port.
     *
     * @param host multiplexing service host address.
     * @param port multiplexing service listening port.
     * @return the endpoint on the server side or an exception if there is
     * no such server.
     * @throws IOException if there is an I/O error occurred during query.
     */
    public static Endpoint query(String host, int port) throws IOException {
        MuxSocket s = new MuxSocket(host, port, "ping");
        
        try {
        	String pingMsg = getPingResponse(s);        	
            // The endpoint pairs the reported address with the multiplexing port that was queried.
            return new Endpoint(pingMsg, port);
        } finally {
            s.close();
        }
    }

    /**
     * Queries the multiplexing service, at host and port, to find out the
     * actual server listening port. Waits for a maximum of timeout time
     * before reporting the error in connecting to multiplexing service.
     *
     * @param host multiplexing service host address.
     * @param port multiplexing service listening port.
     * @param timeout the maximum time to wait in milliseconds.
     * @return the endpoint on the server side or an exception if there is
     * no such server.
     * @throws IOException - if there is an I/O error occurred during query
     * or timed out.
     */
    public static Endpoint query(String host, int port, int timeout)
        throws IOException {
        // Unlike the other overloads, this bounds only the connect with the timeout in
        // milliseconds; the reads that follow are unbounded.
        Socket s = new Socket();
        
        try {
            s.connect(new InetSocketAddress(host, port), timeout);
            return query(s);        	
        } finally {
            s.close();
        }
    }
    
    /**
     * Queries the multiplexing service, at host and port, to find out the
     * actual server listening port.
     *
     * @param host multiplexing service host address.
     * @param port multiplexing service listening port.
     * @return the endpoint on the server side or an exception if there is
     * no such server.
     * @throws IOException if there is an I/O error occurred during query.
     */
    public static Endpoint query(InetAddress host, int port) throws IOException {
        MuxSocket s = new MuxSocket(host, port, "ping");
        try {
        	String pingMsg = getPingResponse(s);        	
            return new Endpoint(pingMsg, port);
        } finally {
            s.close();
        }
    }
    
    /**
     * Queries the multiplexing service using the connected socket.
     *
     * @param socket the socket connected to multiplexing service.
     * @return the endpoint on the server side or an exception if there is
     * no such server.
     * @throws IOException if there is an I/O error occurred during query.
     */
    public static Endpoint query(Socket socket) throws IOException {
        MuxSocket.connect(socket, "ping");
        String pingMsg = getPingResponse(socket);        
        // The port is the remote port of the given socket, which is the multiplexing service port.
        return new Endpoint(pingMsg, socket.getPort());
    }
    
    /**
     * Reads lines ending in '\n' or "\r\n" until one starts with "Address: ", then returns the
     * rest trimmed. For example, "Address: host1 \r\n" gives "host1". If the stream ends first,
     * the unterminated partial line is returned, which can be empty.
     */
    private static String getPingResponse(Socket s) throws IOException{    	
    	InputStream ins = s.getInputStream();        
        int b;
        StringBuffer buf = new StringBuffer();
        for (;;) {
            if ((b = ins.read()) == -1)
                return buf.toString();

            if (b == '\r') {
                // Convert '\r\n' into '\n'
                if ((b = ins.read()) != '\n')
                    buf.append('\r');
            }
            if (b == '\n') {
                String str = buf.toString();
                buf.setLength(0);

                if (str.startsWith(ADDRESS_PREFIX)) {
                    return str.substring(ADDRESS_PREFIX.length()).trim();
                }
            }
            else
                buf.append((char) b);
        }            
    }    
    
    public static void main(String[] args){
        try {
            Endpoint ep = PING.query(args[0], Integer.parseInt(args[1]));
            System.out.println(ep.toURLString("http"));
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    private static final  int SERVER_START_PENDING = 0;
    private static final  int SERVER_RUNNING = 1;
    
    public static int query2(String host, int port) throws IOException{
    	// The default connect timeout is 3600000 ms, which is one hour.
    	return query2(host, port, 3600000);
    }
    
    public static int query2(String host, int port, int timeout) throws IOException{
    	Socket sock = null;
    	try{
    		sock = new Socket();
    		sock.connect(new InetSocketAddress(host, port), timeout);
    		return query2(sock);
    	}finally{
    		if(sock != null){
    			sock.close();
    		}
    	}
    }
    
    private static int query2(Socket sock) throws IOException{
    	OutputStream outs = null;
    	InputStream ins = null;
    	try{
    		outs = sock.getOutputStream();
    		ins = sock.getInputStream();
    		
    		// Sends the ping request line directly, then reads until the service closes the
    		// stream. Any reply containing "Running" counts as running.
    		outs.write("MUX ping\r\n".getBytes());
    		outs.flush();
    		
    		StringBuffer sb = new StringBuffer();
    		int b;
    		while ((b = ins.read()) != -1) {
                sb.append((char) b);
            }
    		if(sb.toString().indexOf("Running") != -1){
    			return SERVER_RUNNING;
    		}
    		return SERVER_START_PENDING;
    	}finally{
    		// Closing a socket's stream also closes the socket.
    		if(ins != null) ins.close();
    		if(outs != null) outs.close();
    	}
    }
}
