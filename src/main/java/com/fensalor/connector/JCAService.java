/*
 * Starts and stops resource adapter modules, one call per module. loadConnectorModule instantiates
 * and starts the adapter class when the module names one, wraps each outbound definition in a
 * JCAResource that is registered as an MBean and started, and, when an adapter exists, registers a
 * JCAMessageProvider per inbound listener under the module's provider names. unloadConnectorModule
 * undoes these steps in reverse order. The modules list records what is loaded, is locked on
 * itself at every access, and lets stopService unload whatever is still loaded.
 */
package com.fensalor.connector;

import com.fensalor.connector.inflow.MessageProviderRegistry;
import com.fensalor.deploy.runtime.ConfigProperties;
import com.fensalor.deploy.runtime.ConnectorModule;
import com.fensalor.deploy.runtime.InboundResourceAdapterModel;
import com.fensalor.deploy.runtime.OutboundResourceAdapterModel;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.util.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.resource.spi.ResourceAdapter;

/**
 * Runs the resource adapter modules: starts each adapter with a BootstrapContextImpl, makes one
 * JCAResource per outbound connection definition and registers one JCAMessageProvider per
 * inbound message listener in the MessageProviderRegistry.
 */
public class JCAService extends Service implements JCAServiceMBean {

    public static final String SERVICE_NAME = "JCA";
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    private List<ConnectorModule> modules = Utils.newList();

    public JCAService() {
        super(SERVICE_NAME);
    }

    protected ObjectName getObjectName(MBeanServer server, ObjectName on) {
        return OBJECT_NAME;
    }

    /**
     * Null when the service is not configured.
     */
    public static JCAService getInstance() {
        return (JCAService) Config.getService(OBJECT_NAME);
    }

    public ObjectName[] getJcaResources() {
        return findObjectNames("j2ee", "j2eeType=JCAResource");
    }

    /**
     * Starts the resource adapter of the module, its outbound resources and its message
     * providers. Runs with the module's class loader as context class loader.
     */
    public void loadConnectorModule(ConnectorModule module) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader oldLoader = thread.getContextClassLoader();
        ClassLoader cl = module.getClassLoader();
        // The module's loader is the context loader during startup; the finally block restores the
        // caller's loader even when a step throws.
        thread.setContextClassLoader(cl);
        try {
            // A JCA 1.0 module has no resource adapter class, only outbound definitions.
            ResourceAdapter ra = null;
            String raClass = module.getResourceAdapterClass();
            if (raClass != null && raClass.length() != 0) {
                // The class needs a public no-argument constructor; properties are applied before
                // start so the adapter starts with its configured values.
                ra = (ResourceAdapter) cl.loadClass(raClass).newInstance();
                module.getConfigProperties().setJavaBeanProperties(ra);
                ra.start(new BootstrapContextImpl());
                module.setResourceAdapterInstance(ra);
            }
            synchronized (modules) {
                // Listed before any resource or provider exists, so if a later step throws,
                // unloadConnectorModule still finds the module and removes what was made.
                modules.add(module);
            }

            MBeanServer server = getMBeanServer();
            OutboundResourceAdapterModel[] outbounds = module.getOutboundResourceAdapterModels();
            if (outbounds != null) {
                for (OutboundResourceAdapterModel model : outbounds) {
                    // The resource gets the adapter (null for a module without one) and is stored
                    // on the model so unload can find it.
                    JCAResource resource = new JCAResource(this, model, ra);
                    model.setJcaResourceObject(resource);
                    // With a null name JMX takes the name from the MBean itself; a registration
                    // failure is not caught and ends the load.
                    server.registerMBean(resource, null);
                    // One failing connection definition is logged and the others still start.
                    try {
                        resource.start();
                    } catch (Exception e) {
                        log.error("Start of resource " + model.getJndiName() + " failed", e);
                    }
                }
            }

            // Inbound listeners are only set up when an adapter instance exists.
            if (ra != null) {
                MessageProviderRegistry registry = MessageProviderRegistry.getInstance();
                for (InboundResourceAdapterModel def : module.getInboundResourceAdapterModels()) {
                    // Both classes come from the module's loader; a missing class ends the load
                    // with the exception.
                    Class listenerType = cl.loadClass(def.getMessageListenerType());
                    Class specClass = cl.loadClass(def.getActivationSpecClass());
                    JCAMessageProvider provider = new JCAMessageProvider(
                        ra, listenerType, specClass, new ConfigProperties(specClass),
                        def.getRequiredConfigProperties());
                    // The same provider instance is registered under every name, two names for a
                    // standalone adapter.
                    for (String name : getProviderNames(module))
                        registry.registerMessageProvider(name, provider);
                }
            }
        } finally {
            thread.setContextClassLoader(oldLoader);
        }
    }

    /**
     * Removes the message providers, stops and unregisters the outbound resources (which unbinds
     * their factories) and stops the resource adapter.
     */
    public void unloadConnectorModule(ConnectorModule module) throws Exception {
        synchronized (modules) {
            // A module that is not listed (never loaded, or already unloaded) is left alone, so a
            // repeated unload does nothing.
            if (!modules.remove(module))
                return;
        }
        Thread thread = Thread.currentThread();
        ClassLoader oldLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(module.getClassLoader());
        try {
            MessageProviderRegistry registry = MessageProviderRegistry.getInstance();
            // Providers go first, reversing the load order.
            for (String name : getProviderNames(module))
                registry.unregisterMessageProviders(name);

            MBeanServer server = getMBeanServer();
            OutboundResourceAdapterModel[] outbounds = module.getOutboundResourceAdapterModels();
            if (outbounds != null) {
                for (OutboundResourceAdapterModel model : outbounds) {
                    JCAResource resource = model.getJcaResourceObject();
                    if (resource == null)
                        continue;
                    // Unregistering stops the resource.
                    try {
                        if (resource.objectName() != null)
                            server.unregisterMBean(resource.objectName());
                    } catch (Exception e) {
                        log.error("Stop of resource " + model.getJndiName() + " failed", e);
                    }
                    // Cleared even when unregistering failed, so a later load makes a fresh
                    // resource.
                    model.setJcaResourceObject(null);
                }
            }

            ResourceAdapter ra = module.getResourceAdapterInstance();
            if (ra != null) {
                // The instance is cleared before stop; an exception from stop propagates after the
                // loader is restored.
                module.setResourceAdapterInstance(null);
                ra.stop();
            }
        } finally {
            thread.setContextClassLoader(oldLoader);
        }
    }

    protected void stopService() throws Exception {
        List<ConnectorModule> loaded;
        synchronized (modules) {
            // A copy is iterated because unloadConnectorModule removes from the list, and the lock
            // is not held while modules unload.
            loaded = new ArrayList<ConnectorModule>(modules);
        }
        for (ConnectorModule module : loaded) {
            // One failing module is logged and the rest are still unloaded.
            try {
                unloadConnectorModule(module);
            } catch (Exception e) {
                log.error("Unload of connector module " + module.getName() + " failed", e);
            }
        }
    }

    /**
     * The names MessageDrivenContainer looks providers up by: "app:module", and for a standalone
     * adapter (whose module URI is empty) also the application name.
     */
    private static String[] getProviderNames(ConnectorModule module) {
        // Example: no application gives {uri}; application shop with an empty URI gives {"shop:",
        // "shop"}; shop with ra.rar gives {"shop:ra.rar"}.
        String uri = module.getName();
        if (module.getApplication() == null)
            return new String[] {uri};
        String app = module.getApplication().getName();
        if (uri == null || uri.length() == 0)
            return new String[] {app + ":", app};
        return new String[] {app + ":" + uri};
    }
}
