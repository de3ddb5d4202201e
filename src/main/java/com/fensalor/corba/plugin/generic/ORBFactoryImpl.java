/*
 * Creates ORBs with a plain ORB.init, so the ORB implementation is whatever the supplied args and
 * properties select. The server ORB is wrapped in a ServerORB that exposes the ORB and its initial
 * service list.
 */
package com.fensalor.corba.plugin.generic;

import com.fensalor.corba.ORBFactory;
import com.fensalor.corba.ServerORB;

import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * Generic ORB factory implementation.
 *
 */
public class ORBFactoryImpl extends ORBFactory {
    public ORB createORB(String[] args, Properties props) {
        return ORB.init(args, props);
    }

    public ServerORB createServerORB(String[] args, Properties props,
            String host, int port) {
        ORB orb = ORB.init(args, props);
        return new ServerORBImpl(orb);
    }

    // Implementation of ServerORB to support name service on server side.
    private static class ServerORBImpl implements ServerORB {
        private ORB orb;

        ServerORBImpl(ORB orb) {
            this.orb = orb;
        }

        public ORB getORB() {
            return orb;
        }

        public void registerInitialService(String name, org.omg.CORBA.Object obj)
            throws InvalidName {
            // Not supported 
        }

        public String[] getInitialServices() {
            // Lists only the initial references the ORB itself knows. Because
            // registerInitialService adds nothing, services passed to this wrapper never show up
            // here.
            return orb.list_initial_services();
        }
    }
}
