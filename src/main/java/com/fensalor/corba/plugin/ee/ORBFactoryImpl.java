/*
 * Builds client and server ORBs wired to this package's socket factory, IOR-to-socket mapping and
 * cluster contact-info list, and hands out the cluster helpers used with them. The constructor
 * sets the ORB implementation classes JVM-wide. Each create method writes the same class names
 * plus the transport plugins into the caller's Properties, calls ORB.init and installs a cluster
 * client delegate factory. The server path also fixes host and port settings, attaches the
 * ORBWorker thread pool when one exists and registers a muxer-backed acceptor before wrapping the
 * ORB in a ServerORB.
 */
package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.ORBFactory;
import com.fensalor.corba.RequestInfoHook;
import com.fensalor.corba.ServerORB;
import com.fensalor.corba.cluster.SessionStateTransfer;
import com.fensalor.corba.cluster.ViewTransfer;
import com.fensalor.corba.ee.impl.javax.rmi.CORBA.Util;
import com.fensalor.corba.ee.spi.legacy.interceptor.RequestInfoExt;
import com.fensalor.net.Muxer;
import com.fensalor.util.ThreadPool;
import com.fensalor.util.ThreadPoolService;

import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

import javax.rmi.CORBA.UtilDelegate;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.PortableInterceptor.RequestInfo;

public class ORBFactoryImpl extends ORBFactory {
    public ORBFactoryImpl() {
        // doPrivileged lets the system properties be set under a security manager even when
        // less-privileged code is on the call stack; the settings are global and affect later
        // ORB.init calls that read system properties.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                System.setProperty("org.omg.CORBA.ORBClass", "com.fensalor.corba.ee.impl.orb.ORBImpl");
                System.setProperty("org.omg.CORBA.ORBSingletonClass", "com.fensalor.corba.ee.impl.orb.ORBSingleton");
                return null;
            }
        });
    }

    public ORB createORB(String[] args, Properties props) {
        // props is modified in place, so the caller's object keeps these entries afterwards; it
        // must not be null.
        props.put("org.omg.CORBA.ORBClass", "com.fensalor.corba.ee.impl.orb.ORBImpl");
        props.put("org.omg.CORBA.ORBSingletonClass", "com.fensalor.corba.ee.impl.orb.ORBSingleton");
        props.put("com.sun.CORBA.transport.ORBSocketFactoryClass", ORBSocketFactoryImpl.class.getName());
        props.put("com.sun.CORBA.transport.ORBIORToSocketInfoClass", IORToSocketInfoImpl.class.getName());
        props.put("com.sun.CORBA.transport.ORBContactInfoList", ClusterContactInfoListFactoryImpl.class.getName());
        // The cast relies on ORB.init building the spi ORB class, which the ORBClass entry above
        // selects.
        com.fensalor.corba.ee.spi.orb.ORB orb = (com.fensalor.corba.ee.spi.orb.ORB)ORB.init(args, props);
        orb.setClientDelegateFactory(new ClusterClientDelegateFactory(orb));
        return orb;
    }

    public ServerORB createServerORB(String[] args, Properties props, String host, int port) {
        props.put("org.omg.CORBA.ORBClass", "com.fensalor.corba.ee.impl.orb.ORBImpl");
        props.put("org.omg.CORBA.ORBSingletonClass", "com.fensalor.corba.ee.impl.orb.ORBSingleton");
        // The same host and port serve both as the initial-reference endpoint and as the
        // persistent server port; the literal values on the following lines are passed through as
        // written.
        props.put("org.omg.CORBA.ORBInitialHost", host);
        props.put("org.omg.CORBA.ORBInitialPort", String.valueOf(port));
        props.put("com.sun.CORBA.ORBServerHost", host);
        props.put("com.sun.CORBA.ORBServerPort", "-1");
        props.put("com.sun.CORBA.POA.ORBPersistentServerPort", String.valueOf(port));
        props.put("com.sun.CORBA.POA.ORBServerId", "10000");
        props.put("com.sun.CORBA.ORBAllowLocalOptimization", "true");
        props.put("com.sun.CORBA.transport.ORBSocketFactoryClass", ORBSocketFactoryImpl.class.getName());
        props.put("com.sun.CORBA.transport.ORBIORToSocketInfoClass", IORToSocketInfoImpl.class.getName());
        props.put("com.sun.CORBA.transport.ORBContactInfoList", ClusterContactInfoListFactoryImpl.class.getName());

        com.fensalor.corba.ee.spi.orb.ORB orb = (com.fensalor.corba.ee.spi.orb.ORB)ORB.init(args, props);
        orb.setClientDelegateFactory(new ClusterClientDelegateFactory(orb));

        // The pool is used only when the lookup returns one whose own name matches; otherwise no
        // thread pool manager is set here.
        String tpName = "ORBWorker";
        ThreadPool threadPool = ThreadPoolService.getThreadPool(tpName);
        if (threadPool != null && tpName.equals(threadPool.getName())) {
            orb.setThreadPoolManager(new ThreadPoolManagerImpl(threadPool));
        }

        Muxer muxer = Muxer.getMuxer();
        // The acceptor is built around the muxer and registered with the transport manager so the
        // ORB accepts connections through it.
        MuxSocketOrChannelAcceptor acceptor = new MuxSocketOrChannelAcceptor(orb, muxer);
        orb.getTransportManager().registerAcceptor(acceptor);
        return new ServerORBImpl(orb);
    }

    public UtilDelegate getUtilDelegate() {
        return new Util();
    }

    /**
     * The hook yields the socket of the connection carrying a request; any RequestInfo that is not
     * a RequestInfoExt gives null.
     */
    public RequestInfoHook getRequestInfoHook() {
        return new RequestInfoHook() {
            public Socket getSocket(RequestInfo info) {
                if (info instanceof RequestInfoExt) {
                    return ((RequestInfoExt)info).connection().getSocket();
                } else {
                    return null;
                }
            }
        };
    }

    public ViewTransfer getViewTransfer() {
        return new ViewTransferImpl();
    }

    public SessionStateTransfer getSessionStateTransfer() {
        return new SessionStateTransferImpl();
    }

    /**
     * Exposes only the ORB and its initial-reference registry; each method delegates straight to
     * the wrapped ORB.
     */
    private static class ServerORBImpl implements ServerORB {
        private com.fensalor.corba.ee.spi.orb.ORB orb;
        ServerORBImpl(com.fensalor.corba.ee.spi.orb.ORB orb) {
            this.orb = orb;
        }
        public ORB getORB() {
            return orb;
        }
        public void registerInitialService(String name, org.omg.CORBA.Object obj) throws InvalidName {
            orb.register_initial_reference(name, obj);
        }
        public String[] getInitialServices() {
            return orb.list_initial_services();
        }
    }
}
