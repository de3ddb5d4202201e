/*
 * Builds ORBs for the com.ibm.CORBA ORB by rewriting the caller's Properties into that ORB's own
 * keys before ORB.init. Server ORBs also get the listener and bootstrap address, the MuxTransport
 * plugin and, when the shared ORBWorker pool exists, the ThreadPoolImpl plugin. The server result
 * is wrapped so initial references can be registered directly on the ORB.
 */
package com.fensalor.corba.plugin.ibm;

import com.fensalor.corba.ORBFactory;
import com.fensalor.corba.ServerORB;
import com.fensalor.util.ThreadPool;
import com.fensalor.util.ThreadPoolService;

import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * IBM ORB Factory implementation.
 *
 */
public class ORBFactoryImpl extends ORBFactory {
    private static final String ORB_CLASS =
        "com.ibm.CORBA.iiop.ORB";
    private static final String ORB_SINGLETON_CLASS =
        "com.ibm.rmi.corba.ORBSingleton";
    private static final String ORB_PLUGIN_PREFIX =
        "com.ibm.CORBA.ORBPluginClass.";

    public ORB createORB(String[] args, Properties props) {
        String host = props.getProperty("org.omg.CORBA.ORBInitialHost");
        String port = props.getProperty("org.omg.CORBA.ORBInitialPort");
        // The standard initial host and port are copied into the bootstrap keys only when both are
        // set. For example, host ns and port 2809 give the default init ref corbaloc::ns:2809.
        if (host != null && port != null) {
            props.put("com.ibm.CORBA.BootstrapHost", host);
            props.put("com.ibm.CORBA.BootstrapPort", port);
            props.put("com.ibm.CORBA.ORBDefaultInitRef",
                      "corbaloc::" + host + ":" + port);
        }
        // props is changed in place, so the caller's Properties object keeps these entries after
        // the call.
        props.put("org.omg.CORBA.ORBClass", ORB_CLASS);
        props.put("org.omg.CORBA.ORBSingletonClass", ORB_SINGLETON_CLASS);
        return ORB.init(args, props);
    }

    public ServerORB createServerORB(String[] args, Properties props,
            String host, int port) {
        props.put("org.omg.CORBA.ORBClass", ORB_CLASS);
        props.put("org.omg.CORBA.ORBSingletonClass", ORB_SINGLETON_CLASS);

        // Host and port used by bootstrap server.
        props.put("com.ibm.CORBA.BootstrapHost", host);
        // Bootstrap and listener use the same host and port, so clients bootstrap from the port
        // that the IORs advertise.
        props.put("com.ibm.CORBA.BootstrapPort", String.valueOf(port));

        // Host and port used in IOR.
        props.put("com.ibm.CORBA.LocalHost", host);
        props.put("com.ibm.CORBA.ListenerPort", String.valueOf(port));

        // ORB server id.
        props.put("com.ibm.CORBA.ServerId", "10000");

        // Plugin for multiplexing transport on the ORB port.
        props.put(ORB_PLUGIN_PREFIX + MuxTransport.class.getName(), "");

        // Plugin for thread pool implementation from application.
        String threadPoolName = "ORBWorker";
        ThreadPool threadPool = ThreadPoolService.getThreadPool(threadPoolName);
        // ThreadPoolImpl.init looks up this same name. The plugin is therefore registered only
        // when a pool is found and reports that name.
        if (threadPool != null && threadPoolName.equals(threadPool.getName())) {
            props.put(ORB_PLUGIN_PREFIX + ThreadPoolImpl.class.getName(), "");
        }

        org.omg.CORBA.ORB orb = ORB.init(args, props);
        // The cast holds because ORBClass was set to ORB_CLASS above.
        return new ServerORBImpl((com.ibm.CORBA.iiop.ORB)orb);
    }

    // Implementation of ServerORB to support name service on server side.
    private static class ServerORBImpl implements ServerORB {
        private com.ibm.CORBA.iiop.ORB orb;

        ServerORBImpl(com.ibm.CORBA.iiop.ORB orb) {
            this.orb = orb;
        }

        public ORB getORB() {
            return (ORB)orb;
        }

        public void registerInitialService(String name, org.omg.CORBA.Object obj)
            throws InvalidName {
            orb.register_initial_reference(name, obj);
        }

        public String[] getInitialServices() {
            return orb.list_initial_services();
        }
    }
}
