/*
 * Creates ORBs for the com.sun.corba.se ORB with MuxSocketFactory as the socket factory. Server
 * ORBs use the SunORB class, listen on and publish the given host and port, and get a
 * BootstrapServer plus a persistent server id and port. Each server ORB is wrapped so that every
 * registered initial service goes both into the ORB and into the bootstrap table. The factory also
 * supplies a UtilDelegate and a hook that recovers the socket behind an interceptor request.
 */
package com.fensalor.corba.plugin.sun.orb14;

import com.fensalor.corba.ORBFactory;
import com.fensalor.corba.RequestInfoHook;
import com.fensalor.corba.ServerORB;
import com.sun.corba.se.interceptor.RequestInfoExt;
import com.sun.corba.se.internal.POA.ShutdownUtilDelegate;

import java.net.Socket;
import java.util.Properties;

import javax.rmi.CORBA.UtilDelegate;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.PortableInterceptor.RequestInfo;

/**
 * Sun ORB Factory implementation.
 *
 */
public class ORBFactoryImpl extends ORBFactory {
    public ORB createORB(String[] args, Properties props) {
        // props is modified in place, and these keys replace any ORB class or socket factory the
        // caller had set.
        props.put("org.omg.CORBA.ORBClass",
            "com.sun.corba.se.internal.Interceptors.PIORB");
        props.put("org.omg.CORBA.ORBSingletonClass",
            "com.sun.corba.se.internal.corba.ORBSingleton");
        props.put("com.sun.CORBA.connection.ORBSocketFactoryClass",
            MuxSocketFactory.class.getName());

        return ORB.init(args, props);
    }

    public ServerORB createServerORB(String[] args, Properties props,
        String host, int port) {
        props.put("org.omg.CORBA.ORBClass", SunORB.class.getName());
        props.put("org.omg.CORBA.ORBSingletonClass",
            "com.sun.corba.se.internal.corba.ORBSingleton");

        // Host and port used by bootstrap server.
        props.put("org.omg.CORBA.ORBInitialHost", host);
        // The bootstrap address and the IOR address are the same host and port, so the bootstrap
        // service and the objects share one listener that MuxSocketFactory can route through the
        // muxer.
        props.put("org.omg.CORBA.ORBInitialPort", Integer.toString(port));

        // Host and port used in IOR.
        props.put("com.sun.CORBA.ORBServerHost", host);
        props.put("com.sun.CORBA.ORBServerPort", Integer.toString(port));
        props.put("com.sun.CORBA.ORBAllowLocalOptimization", "true");

        props.put("com.sun.CORBA.connection.ORBSocketFactoryClass",
            MuxSocketFactory.class.getName());

        // The cast holds because ORBClass is SunORB above. The BootstrapServer must be built after
        // init, because its constructor registers a handler on this ORB.
        SunORB orb = (SunORB)ORB.init(args, props);
        BootstrapServer bootstrapServer = new BootstrapServer(orb);
        orb.setPersistentServerId(10000);
        orb.setPersistentServerPort(port);
        return new ServerORBImpl(orb, bootstrapServer);
    }

    public UtilDelegate getUtilDelegate() {
        return new ShutdownUtilDelegate();
    }

    public RequestInfoHook getRequestInfoHook() {
        return new RequestInfoHook() {
            public Socket getSocket(RequestInfo ri) {
                // Only the extended request info exposes the connection; any other RequestInfo
                // yields null, so callers must allow for having no socket.
                if (ri instanceof RequestInfoExt) {
                    return ((RequestInfoExt)ri).connection().getSocket();
                }
                return null;
            }
        };
    }

    // Implementation of ServerORB to support name service on server side.
    private static class ServerORBImpl implements ServerORB {
        private SunORB orb;
        private BootstrapServer bootServer;

        ServerORBImpl(SunORB orb, BootstrapServer bootServer) {
            this.orb = orb;
            this.bootServer = bootServer;
        }

        public ORB getORB() {
            return orb;
        }

        public void registerInitialService(String name, org.omg.CORBA.Object obj)
            throws InvalidName {
            // The name is registered with the ORB and also stored in the bootstrap server's table,
            // which that server's request handler was given at construction.
            orb.register_initial_reference(name, obj);
            bootServer.addService(name, obj);
        }

        public String[] getInitialServices() {
            return orb.list_initial_services();
        }
    }
}
