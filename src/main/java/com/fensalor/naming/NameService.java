/*
 * Runs a CORBA naming service as a managed server service. Initialization registers a JNDI
 * resource MBean and defaults the priority, and destroy unregisters that MBean again. On start, a
 * non-empty stringified reference selects an external naming context; otherwise a local transient
 * naming context is built on a transient POA. The context is then published as the ORB's
 * "NameService" initial service, and an IIOP URL is recorded from the muxer's host and port. Other
 * code reaches the root through the static getRootContext, which looks the instance up in Config.
 */
package com.fensalor.naming;

import com.fensalor.corba.ORBManager;
import com.fensalor.corba.ORBService;
import com.fensalor.naming.ins.ContextManager;
import com.fensalor.naming.ins.TransientNamingContext;
import com.fensalor.net.Muxer;
import com.fensalor.server.Config;
import com.fensalor.service.Service;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.ServantRetentionPolicyValue;

public class NameService extends Service implements NameServiceMBean {
    public static final String SERVICE_NAME = "Naming";

    public static final ObjectName OBJECT_NAME
        = createServiceName(SERVICE_NAME);

    private JNDIResource jndiResource;
    private String initServiceRef;
    private String url;
    /**
     * Holds the narrowed external context in one start path and the TransientNamingContext servant
     * itself in the other. ClusterNameService.getLocalContext tests for TransientNamingContext to
     * call the servant directly.
     */
    private NamingContext root;

    /**
     * Constructs an instance of NameService.
     */
    public NameService() {
        super(SERVICE_NAME);
    }

    protected ObjectName getObjectName(
            MBeanServer mbs, ObjectName name) {
        return OBJECT_NAME;
    }

    /**
     * Returns the naming root context.
     * @return The naming context, or null.
     */
    public static NamingContext getRootContext() {
        // Returns null when no instance is registered, and also before startService has run,
        // because root is assigned only there.
        NameService ns = (NameService)Config.getService(OBJECT_NAME);
        return ns == null ? null : ns.root;
    }

    public String getInitServiceRef() {
        return initServiceRef;
    }

    public void setInitServiceRef(String ref) {
        this.initServiceRef = ref;
    }

    public String getURL() {
        return url;
    }

    protected void initService() throws Exception {
        jndiResource = new JNDIResource(this);
        getMBeanServer().registerMBean(jndiResource, null);

        // A priority configured before initialization is kept; "B" applies only when none was set.
        if (servicePriority == null) {
            servicePriority = "B";
        }
    }

    protected void destroyService() throws Exception {
        // Expects initService to have run first; otherwise jndiResource is null here.
        getMBeanServer().unregisterMBean(jndiResource.objectName());
        jndiResource = null;
    }

    protected void startService() throws Exception {
        ORB orb = ORBManager.getORB();
        NamingContext ctx;
        // An empty string is treated like null, so it falls through to building a local context.
        if (initServiceRef != null && initServiceRef.length()>0)
            root = ctx = NamingContextHelper.narrow(orb.string_to_object(initServiceRef));
        else {
            ContextManager ctxmgr = ContextManager.newInstance(orb, "NameService");
            POA poa = createTransientPOA(orb, "TransientNameObject");
            TransientNamingContext tctx
                = new TransientNamingContext(ctxmgr, poa);
            // The empty namespace marks this context as the root of its tree.
            tctx.setNamespace("");
            ctx = tctx.getRef();
            // ctx holds the object reference that is registered with the ORB, while root keeps the
            // servant for in-process callers.
            root = tctx;
        }
        ORBService.getInstance().registerInitialService(
            "NameService", ctx);
        Muxer muxer = Muxer.getMuxer();
        url = "iiop://" + 
            muxer.getHost() + ":" + muxer.getPort();
    }

    private POA createTransientPOA(ORB orb, String name)
        throws Exception
    {
        // Calls find_POA with activation enabled first, so a POA already created under this name
        // is reused. ClusterNameService asks for the same name, so whichever starts first creates
        // it. Only AdapterNonExistent leads to creating one with transient lifespan,
        // system-assigned ids and retained servants. Its manager is activated so it can dispatch
        // requests.
        POA parent = (POA)orb.resolve_initial_references("RootPOA");
        try {
            return parent.find_POA(name, true);
        } catch (AdapterNonExistent ex) {
            POA poa = parent.create_POA(name, null, new Policy[] {
                parent.create_lifespan_policy(
                    LifespanPolicyValue.TRANSIENT),
                parent.create_id_assignment_policy(
                    IdAssignmentPolicyValue.SYSTEM_ID),
                parent.create_servant_retention_policy(
                    ServantRetentionPolicyValue.RETAIN)
            });
            poa.the_POAManager().activate();
            return poa;
        }
    }

    public void stop() {
    }
}//class NameService
