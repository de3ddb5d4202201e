/*
 * Server side of discovery, run as a managed service. Starting it joins the multicast group and
 * launches a thread that receives requests and answers each accepted one with the Muxer's bind
 * address, port and cluster size. The group address and port are read only in startService, so
 * setter changes take effect at the next start. Each setter also emits an attribute change
 * notification.
 */
package com.fensalor.net;

import com.fensalor.cluster.ClusterService;
import com.fensalor.cluster.spi.ClusterManager;
import com.fensalor.service.Service;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class DiscoveryService extends Service implements DiscoveryServiceMBean,
						         Runnable {

    public static final String SERVICE_NAME = "Discovery";
    public static final ObjectName OBJECT_NAME =
	Service.createServiceName(SERVICE_NAME);

    private String groupAddress = Discovery.DEFAULT_GROUP_ADDRESS;
    private int groupPort = Discovery.DEFAULT_GROUP_PORT;
    private MulticastSocket socket;
    private InetAddress group;

    public DiscoveryService() {
	super(SERVICE_NAME);
    }

    protected ObjectName getObjectName(MBeanServer server, ObjectName name) {
	return OBJECT_NAME;
    }

    public String getGroupAddress() {
	return groupAddress;
    }

    public void setGroupAddress(String groupAddress) {
	String old = this.groupAddress;
	this.groupAddress = groupAddress;
	sendAttributeChangeNotification("GroupAddress", "java.lang.String", old,
					groupAddress);
    }

    public int getGroupPort() {
	return groupPort;
    }

    public void setGroupPort(int groupPort) {
	int old = this.groupPort;
	this.groupPort = groupPort;
	sendAttributeChangeNotification("GroupPort", "java.lang.Integer",
					new Integer(old),
					new Integer(groupPort));
    }

    protected void initService() throws Exception {
        if (servicePriority == null) {
            servicePriority = "L";
        }
    }

    protected void startService() throws Exception {
	group = InetAddress.getByName(groupAddress);
	// socket and group are set before the receiving thread starts, because run reads them without
	// locking.
	socket = new MulticastSocket(groupPort);
	socket.joinGroup(group);
	Thread t = new Thread(this, SERVICE_NAME);
	t.start();
    }

    protected void stopService() throws Exception {
	if (socket != null) {
	    try {
		socket.leaveGroup(group);
		socket.close();
	    } finally {
		socket = null;
	    }
	}
    }

    /**
     * stopService closes the socket, which makes the blocked receive throw. The loop then rechecks
     * the state, and the error is logged only while the socket is still open.
     */
    public void run() {
	// Loop until the service state becomes STOPPING or STOPPED
	while (getState() != STOPPING &&
	       getState() != STOPPED) {
	    try {
		byte[] buf = new byte[256];
		DatagramPacket pkt = new DatagramPacket(buf, buf.length);
		socket.receive(pkt);
		handleRequest(pkt);
	    } catch (Exception ex) {
		if (socket != null && !socket.isClosed()) {
		    log.error("Error occurred while processing " +
			      "discovery request", ex);
		}
	    }
	}
    }

    private void handleRequest(DatagramPacket pkt) throws IOException {
	String clusterName = new String(pkt.getData(), pkt.getOffset(),
					pkt.getLength());
	int clusterSize;
	ClusterManager mgr = ClusterService.getClusterManager();
	// An empty request always gets size 1, even without a cluster manager. A named request is
	// answered only when it matches the local manager's cluster name, using the manager's current
	// view size.
	if (clusterName.length() == 0) {
	    clusterSize = 1;
	} else if (mgr != null && clusterName.equals(mgr.getClusterName())) {
	    clusterSize = mgr.getView().size();
	} else {
	    return;
	}
	Muxer mux = Muxer.getMuxer();
	String host = mux.getBindAddress().getHostAddress();
	int port = mux.getPort();
	String reply = host + ":" + port + ":" + clusterSize;
	// The received packet still carries the requester's address and port, so reusing it sends the
	// reply back to the sender.
	pkt.setData(reply.getBytes());
	socket.send(pkt);
    }
}
