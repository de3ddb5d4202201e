/*
 * Socket factory plugin that routes server sockets on the Muxer's clear-text, SSL and mutual-auth
 * ports through a multiplexed server socket, and opens all other ports as plain or SSL sockets.
 * For outgoing calls, getEndPointInfo picks one endpoint per IOR and caches it. It prefers the TLS
 * address from the IOR's CSIv2 mechanism list and otherwise uses the primary IIOP address;
 * createSocket then connects according to the endpoint's type.
 */
package com.fensalor.corba.plugin.sun.orb14;

import com.fensalor.net.InputBuffer;
import com.fensalor.net.MuxAcceptor;
import com.fensalor.net.Muxer;
import com.sun.corba.se.connection.EndPointInfo;
import com.sun.corba.se.connection.GetEndPointInfoAgainException;
import com.sun.corba.se.connection.ORBSocketFactory;
import com.sun.corba.se.internal.core.IOR;
import com.sun.corba.se.internal.iiop.CDRInputStream;
import com.sun.corba.se.internal.iiop.EndPointImpl;
import com.sun.corba.se.internal.ior.IIOPAddress;
import com.sun.corba.se.internal.ior.TaggedComponent;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.ORB;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;

public class MuxSocketFactory implements ORBSocketFactory, MuxAcceptor {
    private ServerSocket serverSock;
    /**
     * Weak keys let an entry disappear once its IOR is no longer referenced elsewhere. The
     * synchronized wrapper makes each single get or put atomic, but not the lookup-then-store
     * sequence in getEndPointInfo.
     */
    private Map<IOR, EndPointInfo> endPointInfoCache =
        Collections.synchronizedMap(new WeakHashMap<IOR, EndPointInfo>(73));

    public MuxSocketFactory() {
    }

    private static final int GIOP_MAGIC = 0x47494f50;

    public boolean acceptConnection(InputBuffer reader) throws IOException {
        // The muxer supplies the first bytes of a new connection. They are combined big-endian,
        // and the stream is claimed only if the result equals GIOP_MAGIC.
        int magic = ((reader.get() << 24) & 0xFF000000)
                | ((reader.get() << 16) & 0x00FF0000)
                | ((reader.get() << 8) & 0x0000FF00)
                | ((reader.get() << 0) & 0x000000FF);
        return magic == GIOP_MAGIC;
    }

    public void handleConnection(Socket s) {
    }

    public ServerSocket createServerSocket(String type, int port)
        throws IOException {
        Muxer muxer = Muxer.getMuxer();
        // Each type is matched against its own muxer port. The mux server socket is created on the
        // first matching call and cached in serverSock, so later matching calls return that same
        // object.
        if (type.equals("IIOP_CLEAR_TEXT")) {
            if (muxer != null && port == muxer.getPort()) {
                if (serverSock == null)
                    serverSock = muxer.createMuxServerSocket(this);
                return serverSock;
            }

            return new ServerSocket(port);
        }

        if (type.equals("SSL")) {
            if (muxer != null && port == muxer.getSecurePort()) {
                if (serverSock == null)
                    serverSock = muxer.createMuxServerSocket(this);
                return serverSock;
            }
            // Away from the muxer port this becomes an SSL server socket, created from the muxer's
            // factory when a muxer exists.
            return createSSLServerSocket(port, false);
        }

        if (type.equals("SSL_MUTUALAUTH")) {
            if (muxer != null && port == muxer.getMutualAuthPort()) {
                if (serverSock == null)
                    serverSock = muxer.createMuxServerSocket(this);
                return serverSock;
            }

            return createSSLServerSocket(port, true);
        }

        // Any other type string is rejected with a CORBA system exception rather than an
        // IOException.
        throw new COMM_FAILURE("Unknown server socket type: " + type);
    }

    public Socket createSocket(EndPointInfo endPoint) throws IOException,
            GetEndPointInfoAgainException {
        String type = endPoint.getType();
        String host = endPoint.getHost();
        int port = endPoint.getPort();

        // Only clear-text and SSL endpoints are connected, and getEndPointInfo produces only these
        // two types. Any other type, SSL_MUTUALAUTH included, ends in COMM_FAILURE.
        if (type.equals("IIOP_CLEAR_TEXT")) {
            return new Socket(host, port);
        }

        if (type.equals("SSL")) {
            return createSSLSocket(host, port);
        }

        throw new COMM_FAILURE("Unknown socket type: " + type);
    }

    private ServerSocket createSSLServerSocket(int port, boolean needClientAuth)
            throws IOException {
        ServerSocketFactory factory;
        Muxer muxer = Muxer.getMuxer();
        if (muxer != null)
            factory = muxer.getSSLServerSocketFactory();
        else
            factory = SSLServerSocketFactory.getDefault();
        SSLServerSocket ss = (SSLServerSocket)factory.createServerSocket(port);
        if (needClientAuth)
            ss.setNeedClientAuth(true);
        return ss;
    }

    private Socket createSSLSocket(String host, int port)
        throws IOException {
        SocketFactory factory;
        Muxer muxer = Muxer.getMuxer();
        if (muxer != null)
            factory = muxer.getSSLSocketFactory();
        else
            factory = SSLSocketFactory.getDefault();
        return factory.createSocket(host, port);
    }

    public EndPointInfo getEndPointInfo(ORB orb, IOR ior, EndPointInfo previousEndPoint) {
        // trivial case: have we cached a result?
        EndPointInfo endPoint = endPointInfoCache.get(ior);
        if (endPoint != null)
            return endPoint;

        // first, try to get an SSL endPoint
        endPoint = getSSLEndPointInfo(orb, ior);

        // couldn't get an SSL endPoint?  Then just return a clear text endPoint.
        if (endPoint == null) {
            IIOPAddress addr = ior.getProfile().getTemplate().getPrimaryAddress();
            String type = "IIOP_CLEAR_TEXT";
            int port = addr.getPort();
            // Hosts are lowercased here and in the SSL path, so both endpoint kinds carry the same
            // spelling whatever case the IOR uses.
            String host = addr.getHost().toLowerCase();
            endPoint = new EndPointImpl(type, port, host);
        }

        // The chosen endpoint, SSL or clear text, is cached under the IOR, so later calls for the
        // same reference skip the decoding.
        endPointInfoCache.put(ior, endPoint);

        return endPoint;
    }

    private EndPointInfo getSSLEndPointInfo(ORB orb, IOR ior) {
        TLS_SEC_TRANS sec_trans = getSSLInformation(orb, ior);
        if (sec_trans == null)
            // No SSL information.
            return null;

        // A zero target_requires means the target demands no TLS options, so the clear-text
        // address is used instead.
        if (sec_trans.target_requires == 0)
            // No SSL security.
            return null;

        // Only the first TLS address is used. The port is an IDL unsigned short held in a Java
        // short, so masking restores its value: port 50000 arrives as -15536, and -15536 & 0xffff
        // gives 50000.
        int port = sec_trans.addresses[0].port & 0xffff ;
        String host = sec_trans.addresses[0].host_name.toLowerCase() ;
        return new EndPointImpl("SSL", port, host);
    }

    private TLS_SEC_TRANS getSSLInformation(ORB orb, IOR ior) {
        // Looks for the CSIv2 mechanism list among the profile's tagged components. Finding none
        // yields null, and finding a second one rejects the reference as invalid.
        Iterator iterator = ior.getProfile().getTemplate().iteratorById(TAG_CSI_SEC_MECH_LIST.value);
        if (!iterator.hasNext())
            return null;

        Object mechListTag = iterator.next();
        if (iterator.hasNext())
            throw new INV_OBJREF("More than one TAG_CSI_SEC_MECH_LIST tagged component found");

        CompoundSecMechList mechList = decodeMechList(
            (com.sun.corba.se.internal.core.ORB)orb,
            ((TaggedComponent)mechListTag).getIOPComponent(orb).component_data);
        CompoundSecMech[] mechArray = mechList.mechanism_list;
        // Returns the TLS transport of the first mechanism that has one. If no mechanism has one,
        // the null result sends the caller to the clear-text path.
        for (int ii = 0; ii < mechArray.length; ++ii) {
            if (mechArray[ii].transport_mech.tag == TAG_TLS_SEC_TRANS.value) {
                return decodeTLSTrans(
                    (com.sun.corba.se.internal.core.ORB)orb,
                    mechArray[ii].transport_mech.component_data);
            }
        }

        return null;
    }

    private CompoundSecMechList decodeMechList(com.sun.corba.se.internal.core.ORB orb, byte[] data) {
	// Component data is a CDR encapsulation whose first octet gives the byte order. consumeEndian
	// reads that octet so the Helper decodes the struct in the right order from the next byte.
	CDRInputStream stream = (CDRInputStream)orb.newInputStream(data, data.length);
        stream.consumeEndian();
        return CompoundSecMechListHelper.read(stream);
    }

    private TLS_SEC_TRANS decodeTLSTrans(com.sun.corba.se.internal.core.ORB orb, byte[] data) {
	CDRInputStream stream = (CDRInputStream)orb.newInputStream(data, data.length);
        stream.consumeEndian();
        return TLS_SEC_TRANSHelper.read(stream);
    }
}
