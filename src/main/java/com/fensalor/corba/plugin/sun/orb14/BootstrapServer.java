/*
 * Keeps a name-to-object table of services and, on construction, registers a request handler built
 * around itself with the given ORB. All table access is synchronized, so the handler and
 * registration threads share one consistent map.
 */
package com.fensalor.corba.plugin.sun.orb14;

import com.fensalor.util.Utils;

import java.util.Map;

/**
 * Simple bootstrap service.
 *
 */
public class BootstrapServer {
    private Map<String, org.omg.CORBA.Object> services = Utils.newMap();

    public BootstrapServer(SunORB orb) {
        orb.registerBootstrapServer(new BootstrapRequestHandler(orb, this));
    }

    public synchronized void addService(String name, org.omg.CORBA.Object obj) {
        services.put(name, obj);
    }

    public synchronized org.omg.CORBA.Object getService(String servicename) {
        return services.get(servicename);
    }

    public synchronized String[] listServices() {
        // Returns a snapshot array, which is empty when no service has been added.
        return services.keySet().toArray(new String[services.size()]);
    }
}
