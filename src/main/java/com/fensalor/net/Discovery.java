/*
 * Client side of multicast discovery. discover sends one datagram holding the cluster name, or an
 * empty payload, to the group address. It then collects "host:port:size" replies until a receive
 * times out or the reported cluster size is reached. The socket is closed on every path, and
 * whatever was gathered is returned. main prints each endpoint as an iiop URL.
 */
package com.fensalor.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * The client-side portion of the cluster discovery protocol. A server
 * that receives a valid discovery request will respond with a datagram
 * containing its service address (host:port) and cluster size.
 *
 */
public final class Discovery {

    public static final String DEFAULT_GROUP_ADDRESS = "230.0.0.2";
    public static final int DEFAULT_GROUP_PORT = 1500;
    public static final int DEFAULT_TIMEOUT = 5000;
    public static final String DEFAULT_CLUSTER_NAME = "FensalorCluster";

    private Discovery() {}

    public static Endpoint[] discover() throws IOException {
	return discover(DEFAULT_GROUP_ADDRESS, DEFAULT_GROUP_PORT, null,
			DEFAULT_TIMEOUT);
    }

    public static Endpoint[] discover(String clusterName) throws IOException {
	return discover(DEFAULT_GROUP_ADDRESS, DEFAULT_GROUP_PORT, clusterName,
			DEFAULT_TIMEOUT);
    }

    public static Endpoint[] discover(String groupAddress, int groupPort,
				      String clusterName, int timeout)
	    throws IOException {
	DatagramSocket sock = new DatagramSocket();
	// The timeout applies to each receive, so every reply restarts the wait rather than bounding
	// the whole discovery.
	sock.setSoTimeout(timeout);
	try {
	    sendRequest(sock, groupAddress, groupPort, clusterName);
	    return getResponses(sock);
	} finally {
	    sock.close();
	}
    }

    private static void sendRequest(DatagramSocket sock, String groupAddress,
				    int groupPort, String clusterName)
	    throws IOException {
	byte[] buf;
	if (clusterName != null) {
	    buf = clusterName.getBytes();
	} else {
	    // An empty payload is answered by DiscoveryService with a cluster size of 1, whatever
	    // cluster that server belongs to.
	    buf = new byte[0];
	}
        InetAddress groupHost = InetAddress.getByName(groupAddress);
	DatagramPacket pkt = new DatagramPacket(buf, buf.length, groupHost,
					        groupPort);
	sock.send(pkt);
    }

    private static Endpoint[] getResponses(DatagramSocket sock) {
	ArrayList<Endpoint> addrs = new ArrayList<Endpoint>();
	boolean keepReceiving = true;
	while (keepReceiving) {
	    keepReceiving = receiveReply(sock, addrs);
	}
	return addrs.toArray(new Endpoint[addrs.size()]);
    }

    private static boolean receiveReply(DatagramSocket sock,
					ArrayList<Endpoint> addrs) {
	// Replies longer than 256 bytes are truncated to fit.
	byte[] buf = new byte[256];
	DatagramPacket pkt = new DatagramPacket(buf, buf.length);
	try {
	    sock.receive(pkt);
	} catch (IOException ex) {
	    // Any IOException, the receive timeout included, ends collection with the endpoints
	    // gathered so far.
	    return false;	// Timeout
	}

	String reply = new String(pkt.getData(), pkt.getOffset(),
				  pkt.getLength());
	int sep1 = reply.indexOf(':');
	int sep2 = reply.indexOf(':', sep1 + 1);
	if (sep1 < 0 || sep2 < 0) {
	    return true;	// Malformed reply; keep waiting
	}
	String host = reply.substring(0, sep1);
	// A reply with non-numeric fields is skipped and collection continues.
	int port;
	int nparts;
	try {
	    port = Integer.parseInt(reply.substring(sep1 + 1, sep2));
	    nparts = Integer.parseInt(reply.substring(sep2 + 1));
	} catch (NumberFormatException ex) {
	    return true;	// Malformed reply; keep waiting
	}

	addrs.add(new Endpoint(host, port));
	// Collection stops once the list holds as many entries as the size in the latest reply. With
	// size 3, the third reply ends it. Repeated replies from the same server are counted again.
	return addrs.size() < nparts;
    }

    public static void main(String[] args) {
	String clusterName = args.length > 0 ? args[0] : null;
	try {
	    Endpoint[] endpts = discover(clusterName);
	    for (int i = 0; i < endpts.length; i++) {
		System.out.println(endpts[i].toURLString("iiop"));
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }
}
