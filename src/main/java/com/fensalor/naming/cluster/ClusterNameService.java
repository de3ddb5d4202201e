/*
 * Replicates a naming tree across cluster members, and is ignored when no cluster service is
 * available. Start builds a root ClusterNamingContext, publishes it as the "ClusterNameService"
 * initial reference, and registers this object as the RPC and state-transfer handler under
 * "ClusterNaming". Local binds and unbinds in any ClusterNamingContext call distributeBind or
 * distributeUnbind. These invoke the underscore methods by name on the cluster, and those methods
 * apply the change through _doBind or _doUnbind, which do not broadcast again. getCurrentState and
 * setCurrentState move the whole tree to joining members. Lookups that miss fall back to the local
 * NameService tree through getLocalContext.
 */
package com.fensalor.naming.cluster;

import com.fensalor.cluster.ClusterService;
import com.fensalor.cluster.spi.CallMode;
import com.fensalor.cluster.spi.ClusterException;
import com.fensalor.cluster.spi.ClusterManager;
import com.fensalor.cluster.spi.StateTransferHandler;
import com.fensalor.corba.ORBManager;
import com.fensalor.corba.ORBService;
import com.fensalor.naming.NameService;
import com.fensalor.naming.ins.BoundObjectImpl;
import com.fensalor.naming.ins.ContextManager;
import com.fensalor.naming.ins.NamingUtils;
import com.fensalor.naming.ins.TransientNamingContext;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.service.ServiceIgnoredException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.ServantRetentionPolicyValue;

public class ClusterNameService extends Service
    implements StateTransferHandler
{
    public static final String SERVICE_NAME = "ClusterNaming";

    public static final ObjectName OBJECT_NAME
        = createServiceName(SERVICE_NAME);

    private ORB orb;
    private ClusterManager cmgr;
    private ClusterNamingContext root;
    /**
     * Cached from NameService on the first getLocalContext call. If NameService has no root yet,
     * this stays null and the lookup is retried on the next call.
     */
    private NamingContext localRoot;

    /**
     * Each array lists, in order, the parameter types of the underscore method that is invoked
     * with it. A change to one of those signatures needs the matching array changed too.
     */
    private static final Class[] BIND_ARGTYPES = {
        String.class, String.class, String.class,
        String.class, boolean.class
    };
    private static final Class[] BINDCTX_ARGTYPES = {
        String.class, String.class, String.class,
        boolean.class
    };
    private static final Class[] BINDVALUE_ARGTYPES = {
        String.class, String.class, String.class,
        byte[].class, boolean.class
    };
    private static final Class[] UNBIND_ARGTYPES = {
        String.class, String.class, String.class
    };

    /**
     * Constructs an instance of ClusterNameService.
     */
    public ClusterNameService() {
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
        ClusterNameService ns = (ClusterNameService)
            Config.getService(OBJECT_NAME);
        return ns == null ? null : ns.root;
    }

    protected void initService() throws Exception {
        ClusterService service = ClusterService.getInstance();
        // Throwing ServiceIgnoredException keeps this service from initializing at all when
        // clustering is absent.
        if (service == null) {
            // Do not initialize the service if
            // clustering is not available
            throw new ServiceIgnoredException();
        }
        // A priority configured before initialization is kept; "L" applies only when none was set.
        if (servicePriority == null)
            servicePriority = "L";
    }

    protected void startService() throws Exception {
        orb = ORBManager.getORB();
        ClusterManager mgr = ClusterService.getClusterManager();
        cmgr = mgr;

        ContextManager ctxmgr = ContextManager.newInstance(
            orb, "ClusterNameService");
        // Uses the same POA name as NameService, so both trees share one transient POA.
        POA poa = createTransientPOA(orb, "TransientNameObject");
        root = new ClusterNamingContext(this, ctxmgr, poa);
        root.setNamespace("");
        ORBService.getInstance().registerInitialService(
            "ClusterNameService", root.getRef());

        // Handlers are registered only after root exists, since every handler method dereferences
        // root.
        mgr.registerRPCHandler(SERVICE_NAME, this);
        mgr.registerStateTransferHandler(SERVICE_NAME, this);
    }

    private POA createTransientPOA(ORB orb, String name)
        throws Exception
    {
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

    ClusterNamingContext getContext(String namespace, boolean create)
        throws InvalidName, NotFound, CannotProceed
    {
        // A null or empty namespace means the root. Otherwise the path is resolved from the root,
        // with create passed through: the replica bind handlers pass true and the unbind handler
        // passes false. A resolved context that is not a ClusterNamingContext, such as one bound
        // from a stringified reference, is reported as NotFound with not_context.
        if (namespace == null || namespace.length() == 0)
            return root;
        else {
            NameComponent[] name = NamingUtils.to_name(namespace);
            NamingContext ctx = root.resolveAsContext(name, create);
            if (ctx instanceof ClusterNamingContext)
                return (ClusterNamingContext)ctx;
            else
                throw new NotFound(NotFoundReason.not_context, name);
        }
    }

    NamingContext getLocalContext(String namespace)
        throws InvalidName, NotFound, CannotProceed
    {
        if (localRoot == null)
            localRoot = NameService.getRootContext();
        if (namespace == null || namespace.length() == 0)
            return localRoot;
        else {
            NameComponent[] name = NamingUtils.to_name(namespace);
            // A local TransientNamingContext servant is resolved in-process. Any other root is
            // resolved remotely and narrowed, and a BAD_PARAM from narrow becomes NotFound.
            if (localRoot instanceof TransientNamingContext)
                return ((TransientNamingContext)
                        localRoot).resolveAsContext(name, false);
            else try {
                return NamingContextHelper.narrow(localRoot.resolve(name));
            } catch (BAD_PARAM ex) {
                // the resolved object is not a naming context
                throw new NotFound(NotFoundReason.not_context, name);
            }
        }
    }

    /**
     * Picks one of three RPCs. A context binding sends only its name, and the receiver creates a
     * fresh empty context whose contents replicate through their own later binds. A
     * BoundObjectImpl sends its raw bytes, and any other object sends its stringified reference.
     * The call runs synchronously. A ClusterException becomes a COMM_FAILURE carrying it as cause,
     * raised after the local binding has already been made by ClusterNamingContext.doBind.
     */
    public void distributeBind(String namespace, NameComponent name,
            org.omg.CORBA.Object obj, BindingType bt, boolean rebind) {
        try {
            if (bt.value() == BindingType._ncontext) {
                cmgr.invokeCluster(SERVICE_NAME, "_distributeBindContext",
                    new Object[] {
                        namespace, name.id, name.kind, rebind
                    }, BINDCTX_ARGTYPES, CallMode.SYNCHRONOUS, true);
            } else if (obj instanceof BoundObjectImpl) {
                BoundObjectImpl value = (BoundObjectImpl)obj;
                cmgr.invokeCluster(SERVICE_NAME, "_distributeBindValue",
                    new Object[] {
                        namespace, name.id, name.kind,
                        value.value(), rebind
                    }, BINDVALUE_ARGTYPES, CallMode.SYNCHRONOUS, true);
            } else {
                String ref = orb.object_to_string(obj);
                cmgr.invokeCluster(SERVICE_NAME, "_distributeBind",
                    new Object[] {
                        namespace, name.id, name.kind,
                        ref, rebind
                    }, BIND_ARGTYPES, CallMode.SYNCHRONOUS, true);
            }
        } catch (ClusterException ex) {
            COMM_FAILURE failure = new COMM_FAILURE();
            failure.initCause(ex);
            throw failure;
        }
    }

    public void _distributeBind(String namespace, String id, String kind,
            String ref, boolean rebind)
        throws InvalidName, NotFound, CannotProceed
    {
        // Missing parent contexts on this member are requested with create set to true, so the
        // binding can land at the same path.
        ClusterNamingContext ctx = getContext(namespace, true);
        ctx._doBind(new NameComponent(id, kind),
            orb.string_to_object(ref), BindingType.nobject, rebind);
    }

    public void _distributeBindContext(String namespace,
            String id, String kind, boolean rebind)
        throws InvalidName, NotFound, CannotProceed
    {
        ClusterNamingContext nctx = getContext(namespace, true);
        // The new context is a ClusterNamingContext on the shared POA, so later binds inside it
        // replicate too.
        NamingContext nctx1 = nctx.local_new_context();
        nctx._doBind(new NameComponent(id, kind),
            nctx1, BindingType.ncontext, rebind);
    }

    public void _distributeBindValue(String namespace,
            String id, String kind, byte[] buf, boolean rebind)
        throws InvalidName, NotFound, CannotProceed
    {
        ClusterNamingContext nctx = getContext(namespace, true);
        NameComponent name = new NameComponent(id, kind);
        // Rebuilds the value from the transmitted bytes alone; the first constructor argument is
        // passed as null.
        org.omg.CORBA.Object value = new BoundObjectImpl(null, buf);
        nctx._doBind(name, value, BindingType.nobject, rebind);
    }

    public void distributeUnbind(String namespace, NameComponent name) {
        try {
            cmgr.invokeCluster(SERVICE_NAME, "_distributeUnbind",
                new Object[] {
                    namespace, name.id, name.kind
                }, UNBIND_ARGTYPES, CallMode.SYNCHRONOUS, true);
        } catch (ClusterException ex) {
            COMM_FAILURE failure = new COMM_FAILURE();
            failure.initCause(ex);
            throw failure;
        }
    }

    public void _distributeUnbind(String namespace, String id, String kind)
        throws InvalidName, CannotProceed
    {
        try {
            // Passes create as false, so an unbind never builds contexts. A namespace missing on
            // this member means there is nothing to remove, which is why NotFound is swallowed.
            ClusterNamingContext ctx = getContext(namespace, false);
            ctx._doUnbind(new NameComponent(id, kind));
        } catch (NotFound ex) {
            /* ignore */
        }
    }

    /* StateTransferHandler */

    public byte[] getCurrentState() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream objs = new ObjectOutputStream(bos);
            // Serializes the tree recursively from the root. On any failure the error is logged
            // and null is returned, and setCurrentState ignores a null buffer, so a failed
            // snapshot leaves the receiver unchanged.
            root.saveState(objs);
            objs.flush();
            return bos.toByteArray();
        } catch (Exception ex) {
            log.error("get state failed", ex);
            return null;
        }
    }

    public void setCurrentState(byte[] buf) {
        // An empty or absent snapshot is ignored.
        if (buf == null || buf.length == 0)
            return;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(buf);
            ObjectInputStream objs = new ObjectInputStream(bis);
            // Loading rebinds into the existing root without clearing it, so bindings missing from
            // the snapshot remain. A failure partway through keeps the entries loaded so far and
            // is only logged.
            root.loadState(objs);
        } catch (Exception ex) {
            log.error("set state failed", ex);
        }
    }

}//class ClusterNameService
