/*
 * Maps POA object ids to naming contexts and acts as the servant locator for a dedicated POA, so
 * context references exist without activated servants. newInstance creates the POA, and createRef
 * mints a reference from a context's key. Each request on such a reference goes through preinvoke,
 * which looks the key up in the contexts map filled by addContext. Contexts with a namespace get a
 * key derived from it, while those without one get a numbered key held in orphanKeys until they
 * gain a namespace. Every method that touches the two maps synchronizes on the instance.
 */
package com.fensalor.naming.ins;

import com.fensalor.naming.ins.ext.JNamingContextHelper;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CosNaming.NamingContext;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.ServantRetentionPolicyValue;

/**
 * 关于语义的说明
 *
 * USE_SERVANT_MANAGER 请求处理策略由Servant Locator处理
 * LifespanPolicy 生命周期: Persistent
 * ServantRetentionPolicy Servant保留策略: NON_RETAIN，poa不缓存servant和ObjectId
 */
public class ContextManager extends LocalObject implements ServantLocator {

    private POA nsPOA;
    /**
     * Keyed by the byte content of the object id, so a key rebuilt from an incoming oid finds the
     * context that produced it.
     */
    private Map<ObjectKey,TransientNamingContext> contexts;
    /**
     * Identity map: orphan keys are found by the context object itself, not by its equals method.
     */
    private Map<TransientNamingContext,ObjectKey> orphanKeys;
    private static final String CONTEXT_KEY_PREFIX = "NC:";
    private static final String ORPHAN_KEY_PREFIX = "T:";
    private int counter;   // 孤儿计数

    private ContextManager(POA nsPOA) {
        this.nsPOA = nsPOA;
        this.contexts = new HashMap<ObjectKey, TransientNamingContext>();
        this.orphanKeys = new IdentityHashMap<TransientNamingContext, ObjectKey>();
    }

    /**
     * 在RootPOA下创建并配置nsPOA，并将新建的ContextManager设为其servant manager
     */
    public static ContextManager newInstance(ORB orb, String serviceName) {
        ContextManager servantLocator;
        try {
            POA rootPOA = (POA) orb.resolve_initial_references("RootPOA");
            // NON_RETAIN with USE_SERVANT_MANAGER makes the POA ask this locator for a servant on
            // every request, and USER_ID lets createRef choose the ids; PERSISTENT lifespan lets
            // references outlive the POA instance. Any failure in this setup is rethrown as
            // INTERNAL with the cause attached.
            POA nsPOA = rootPOA.create_POA(serviceName,
                    null,
                    new Policy[] {
                        rootPOA.create_lifespan_policy(LifespanPolicyValue.PERSISTENT),
                        rootPOA.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER),
                        rootPOA.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
                        rootPOA.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN)
                    }
            );
            // Active means "the POA manager is operating normally -- it can issue new object references and process requests."
            nsPOA.the_POAManager().activate();
            servantLocator = new ContextManager(nsPOA);
            nsPOA.set_servant_manager(servantLocator);
            return servantLocator;
        } catch (Exception e) {
            INTERNAL error = new INTERNAL();
            error.initCause(e);
            throw error;
        }
    }

    /**
     * nsPOA 按ObjectId查找对应namingContext的servant
     */
    public Servant preinvoke(byte[] oid, POA adapter, String operation, CookieHolder cookie) {
        // Only the map lookup is locked; getServant() runs outside the lock. An id never
        // registered through addContext, or already removed, fails the request with
        // OBJECT_NOT_EXIST.
        ObjectKey oKey = new ObjectKey(oid);
        TransientNamingContext tnc;
        synchronized (this) {
            tnc = contexts.get(oKey);
        }
        if (tnc == null)
            throw new OBJECT_NOT_EXIST();
        return tnc.getServant();
    }

    public void postinvoke(byte[] oid, POA adapter, String operation, Object cookie, Servant servant) {}

    public synchronized void addContext(TransientNamingContext context) {
        ObjectKey oKey = getObjectKey(context);
        contexts.put(oKey, context);
        // Once a context has a namespace its key comes from the name, so the numbered orphan key
        // it may have held is dropped; its old entry in contexts stays under that orphan key until
        // removeContext.
        if (context.getNamespace() != null)
            orphanKeys.remove(context);
    }

    public synchronized void removeContext(TransientNamingContext context) {
        // Scans values by identity because the same context can be stored under several keys, such
        // as an earlier orphan key and its namespace key, and all of them must go.
        for (Iterator iter = contexts.values().iterator(); iter.hasNext(); )
            if (iter.next() == context)
                iter.remove();
        orphanKeys.remove(context);
    }

    public synchronized TransientNamingContext getContext(org.omg.CORBA.Object ref) {
        try {
            // Returns null instead of throwing when the reference is not from this POA or
            // conversion fails, so callers treat foreign references as unknown.
            byte[] oid = nsPOA.reference_to_id(ref);
            if (oid == null)
                return null;
            ObjectKey oKey = new ObjectKey(oid);
            return contexts.get(oKey);
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized NamingContext createRef(TransientNamingContext context) {
        try {
            // Creates the reference without activating anything; the servant is supplied later by
            // preinvoke, so calls succeed only once the context is registered with addContext.
            byte[] id = getObjectKey(context).getBytes();
            String typeId = JNamingContextHelper.id();
            return JNamingContextHelper.narrow(nsPOA.create_reference_with_id(id, typeId));
        } catch (Exception e) {
            throw new INTERNAL();
        }
    }

    /**
     * For namespace "a/b" the key is the UTF-8 bytes of "NC:a/b". Without a namespace, the first
     * call for a context assigns "T:" plus the counter, e.g. "T:0", then "T:1" for the next
     * orphan, and later calls return the stored key; the counter only grows, so numbers are not
     * reused.
     */
    private ObjectKey getObjectKey(TransientNamingContext context) {
        String namespace = context.getNamespace();
        ObjectKey oKey = null;
        if (namespace == null) {
            oKey = orphanKeys.get(context);
            if (oKey == null) {
                oKey = new ObjectKey(ORPHAN_KEY_PREFIX + counter++);
                orphanKeys.put(context, oKey);
            }
        } else {
            oKey = new ObjectKey(CONTEXT_KEY_PREFIX + namespace);
        }
        return oKey;
    }
}
