/*
 * Builds the Sun ORB for clients and for the server. It writes into the caller's Properties to
 * plug in this package's socket factory, IOR-to-socket mapping, cluster contact info list and
 * client delegate factory. The server variant also points the ORB at the shared "ORBWorker" pool
 * when present, and registers a MuxSocketOrChannelAcceptor so inbound IIOP arrives through the
 * Muxer. The other methods hand out the RMI util delegate, a hook that finds a request's socket,
 * and the cluster transfer objects.
 */
package com.fensalor.corba.plugin.sun.orb15;

import com.fensalor.corba.ORBFactory;
import com.fensalor.corba.RequestInfoHook;
import com.fensalor.corba.ServerORB;
import com.fensalor.corba.cluster.SessionStateTransfer;
import com.fensalor.corba.cluster.ViewTransfer;
import com.fensalor.net.Muxer;
import com.fensalor.util.ThreadPool;
import com.fensalor.util.ThreadPoolService;
import com.sun.corba.se.impl.javax.rmi.CORBA.Util;
import com.sun.corba.se.spi.legacy.interceptor.RequestInfoExt;

import java.net.Socket;
import java.util.Properties;

import javax.rmi.CORBA.UtilDelegate;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.PortableInterceptor.RequestInfo;

public class ORBFactoryImpl extends ORBFactory {
    public ORB createORB(String[] args, Properties props) {
	// The keys are put into the passed object itself, so the caller's Properties change and any
	// values it held for these keys are overwritten.
	props.put("org.omg.CORBA.ORBClass", "com.sun.corba.se.impl.orb.ORBImpl");
	props.put("org.omg.CORBA.ORBSingletonClass", "com.sun.corba.se.impl.orb.ORBSingleton");
	props.put("com.sun.CORBA.transport.ORBSocketFactoryClass", ORBSocketFactoryImpl.class.getName());
	props.put("com.sun.CORBA.transport.ORBIORToSocketInfoClass", IORToSocketInfoImpl.class.getName());
        props.put("com.sun.CORBA.transport.ORBContactInfoList", ClusterContactInfoListFactoryImpl.class.getName());
	com.sun.corba.se.spi.orb.ORB orb = 
	    (com.sun.corba.se.spi.orb.ORB) ORB.init(args, props);
        orb.setClientDelegateFactory(new ClusterClientDelegateFactory(orb));
        return orb;
    }

    public ServerORB createServerORB(String[] args, Properties props, String host, int port) {
	props.put("org.omg.CORBA.ORBClass", "com.sun.corba.se.impl.orb.ORBImpl");
	props.put("org.omg.CORBA.ORBSingletonClass", "com.sun.corba.se.impl.orb.ORBSingleton");
	props.put("org.omg.CORBA.ORBInitialHost", host);
	props.put("org.omg.CORBA.ORBInitialPort", String.valueOf(port));

	// the server port is left unset; the given port is used as the persistent server port
	props.put("com.sun.CORBA.ORBServerHost", host);
	props.put("com.sun.CORBA.ORBServerPort", "-1");
	props.put("com.sun.CORBA.POA.ORBPersistentServerPort", String.valueOf(port));
	// The server id is a constant that goes with the persistent port; every server ORB built here
	// gets the same one.
	props.put("com.sun.CORBA.POA.ORBServerId", "10000");

	props.put("com.sun.CORBA.ORBAllowLocalOptimization", "true");

	props.put("com.sun.CORBA.transport.ORBSocketFactoryClass", ORBSocketFactoryImpl.class.getName());
	props.put("com.sun.CORBA.transport.ORBIORToSocketInfoClass", IORToSocketInfoImpl.class.getName());
        props.put("com.sun.CORBA.transport.ORBContactInfoList", ClusterContactInfoListFactoryImpl.class.getName());
	com.sun.corba.se.spi.orb.ORB orb = 
	    (com.sun.corba.se.spi.orb.ORB) ORB.init(args, props);
        orb.setClientDelegateFactory(new ClusterClientDelegateFactory(orb));

        String orbWorker = "ORBWorker";
        ThreadPool w = ThreadPoolService.getThreadPool(orbWorker);
        // The pool manager is replaced only when a pool is found under this name and reports the
        // same name back.
        if (w != null && orbWorker.equals(w.getName()))
            orb.setThreadPoolManager(new ThreadPoolManagerImpl(w));
        
        Muxer mux = Muxer.getMuxer();
        MuxSocketOrChannelAcceptor acceptor = new 
            MuxSocketOrChannelAcceptor(orb, mux);
        // The acceptor takes its port from the Muxer, so registering it makes the ORB's server
        // endpoint the Muxer's port.
        orb.getTransportManager().registerAcceptor(acceptor);

	return new ServerORBImpl(orb);
    }

    public UtilDelegate getUtilDelegate() {
	// The stub and PortableRemoteObject delegates of this ORB too: the spec jar's defaults fail on JDK 17
	System.setProperty("javax.rmi.CORBA.StubClass", "com.sun.corba.se.impl.javax.rmi.CORBA.StubDelegateImpl");
	// These are JVM-wide system properties, so they apply to every later delegate lookup in the
	// process, not only this ORB.
	System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", "com.sun.corba.se.impl.javax.rmi.PortableRemoteObject");
	return new Util();
    }

    public RequestInfoHook getRequestInfoHook() {
	return new RequestInfoHook() {
		// Only request infos that are RequestInfoExt expose their connection; any other kind
		// yields null.
		public Socket getSocket(RequestInfo ri) {
		    if (ri instanceof RequestInfoExt)
			return ((RequestInfoExt)ri).connection().getSocket();
		    else
			return null;
		}
	    };
    }

    public ViewTransfer getViewTransfer() {
	return new ViewTransferImpl();
    }

    /**
     * A new object is returned on each call, but SessionStateTransferImpl keeps its cache in a
     * static map, so all instances share one session store.
     */
    public SessionStateTransfer getSessionStateTransfer() {
	return new SessionStateTransferImpl();
    }

    /**
     * Thin ServerORB over the initialized ORB that passes initial-reference registration and
     * listing straight through.
     */
    private static class ServerORBImpl implements ServerORB {
	private com.sun.corba.se.spi.orb.ORB orb;

	ServerORBImpl(com.sun.corba.se.spi.orb.ORB orb) {
	    this.orb = orb;
	}

	public ORB getORB() {
	    return orb;
	}

	public void registerInitialService(String id, org.omg.CORBA.Object obj) throws InvalidName {
	    orb.register_initial_reference(id, obj);
	}

	public String[] getInitialServices() {
	    return orb.list_initial_services();
	}
    }
}
