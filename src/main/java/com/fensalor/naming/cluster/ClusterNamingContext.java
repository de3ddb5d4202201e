/*
 * Extends the transient naming context so that its changes replicate across the cluster through
 * ClusterNameService. The doBind and doUnbind overrides broadcast only when the superclass reports
 * a change. _doBind and _doUnbind apply replicated or loaded changes without broadcasting, which
 * stops changes from echoing between members. local_resolve falls back to the local NameService
 * context with the same namespace. saveState and loadState use a tagged record stream: a marker
 * byte, the name's id and kind, then a payload. Nested contexts recurse, and each level ends with
 * EOF_MARKER.
 */
package com.fensalor.naming.cluster;

import com.fensalor.corba.ORBManager;
import com.fensalor.naming.ins.BindingKey;
import com.fensalor.naming.ins.BindingValue;
import com.fensalor.naming.ins.BoundObjectImpl;
import com.fensalor.naming.ins.ContextManager;
import com.fensalor.naming.ins.TransientNamingContext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Map;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.PortableServer.POA;

public class ClusterNamingContext extends TransientNamingContext {
    protected ClusterNameService service;

    /* Record markers in the saved state stream */
    static final int EOF_MARKER = 0;
    /**
     * These marker values form the state format exchanged between members, so both sides must
     * agree on them.
     */
    static final int VALUE_OBJECT = 1;
    static final int CORBA_OBJECT = 2;
    static final int CONTEXT_OBJECT = 3;
    static final int CORBA_CONTEXT = 4;

    public ClusterNamingContext(ClusterNameService service,
        ContextManager ctxmgr, POA poa) {
        super(ctxmgr, poa);
        this.service = service;
    }

    public NamingContext local_new_context() {
        // Children share the manager, POA and service, so they also replicate.
        return new ClusterNamingContext(service, ctxmgr, poa);
    }

    ClusterNamingContext addNewContext(NameComponent[] name)
        throws InvalidName, NotFound, CannotProceed
    {
        // context is cleared only after rebind_context succeeds, so the finally block destroys
        // just a context whose binding failed.
        ClusterNamingContext context = null;
        try {
            context = new ClusterNamingContext(service, ctxmgr, poa);
            super.rebind_context(name, context);
            ClusterNamingContext temp = context;
            context = null;
            return temp;
        } finally {
            if (context != null) {
                try {
                    context.destroy();
                } catch (NotEmpty ex) {/* ignore */}
            }
        }
    }

    protected boolean doBind(NameComponent name, org.omg.CORBA.Object value,
            BindingType bt, boolean rebind)
        throws NotFound, InvalidName
    {
        // Broadcasts only when the superclass call returns true. When it returns false, the change
        // is neither sent nor reported.
        boolean isNew = super.doBind(name, value, bt, rebind);
        if (isNew) {
            service.distributeBind(getNamespace(), name, value, bt, rebind);
        }
        return isNew;
    }

    void _doBind(NameComponent name, org.omg.CORBA.Object value,
            BindingType bt, boolean rebind)
        throws NotFound, InvalidName
    {
        // Discards the result and never broadcasts; this is used for changes that arrive from the
        // cluster or from a snapshot.
        super.doBind(name, value, bt, rebind);
    }

    protected boolean doUnbind(NameComponent name) {
        boolean bound = super.doUnbind(name);
        if (bound) {
            service.distributeUnbind(getNamespace(), name);
        }
        return bound;
    }

    void _doUnbind(NameComponent name) {
        super.doUnbind(name);
    }

    public org.omg.CORBA.Object local_resolve(NameComponent[] name)
        throws NotFound, CannotProceed, InvalidName
    {
        // On NotFound, the same name is resolved in the local tree with this context's namespace.
        // Any failure in that fallback rethrows the original NotFound, so the caller sees the
        // cluster-side reason.
        try {
            return super.local_resolve(name);
        } catch (NotFound ex) {
            try {
                NamingContext nctx = service.getLocalContext(getNamespace());
                if (nctx instanceof TransientNamingContext)
                    return ((TransientNamingContext)nctx).local_resolve(name);
                else
                    return nctx.resolve(name);
            } catch (Exception ex1) {
                throw ex;
            }
        }
    }

    synchronized void saveState(ObjectOutputStream objs)
        throws IOException
    {
        ORB orb = ORBManager.getORB();
        // Records follow the map's iteration order. Each nested context locks itself while it
        // writes its own records.
        for (Map.Entry e : bindings.entrySet()) {
            BindingKey key = (BindingKey)e.getKey();
            BindingValue value = (BindingValue)e.getValue();
            // A context that is not a ClusterNamingContext falls through and is saved as a CORBA
            // reference, marked as a context so that it is bound as one again.
            if (value.bt.value() == BindingType._ncontext
                    && value.objRef instanceof ClusterNamingContext) {
                ClusterNamingContext nctx = (ClusterNamingContext)value.objRef;
                objs.writeByte(CONTEXT_OBJECT);
                writeName(objs, key.name);
                nctx.saveState(objs);
            } else if (value.objRef instanceof BoundObjectImpl) {
                byte[] buf = ((BoundObjectImpl)value.objRef).value();
                objs.writeByte(VALUE_OBJECT);
                writeName(objs, key.name);
                // The length is written before the bytes so that loadState can size its buffer
                // exactly.
                objs.writeInt(buf.length);
                objs.write(buf);
            } else {
                String ref = orb.object_to_string(value.objRef);
                objs.writeByte(value.bt.value() == BindingType._ncontext
                    ? CORBA_CONTEXT : CORBA_OBJECT);
                writeName(objs, key.name);
                objs.writeUTF(ref);
            }
        }
        objs.writeByte(EOF_MARKER);
    }

    void loadState(ObjectInputStream objs)
        throws IOException, ClassNotFoundException
    {
        ORB orb = ORBManager.getORB();
        for (;;) {
            // Markers 0 to 4 fit in a signed byte, so the byte read compares directly with the int
            // constants.
            byte type = objs.readByte();
            if (type == EOF_MARKER)
                break;
            NameComponent name = readName(objs);
            switch (type) {
                case VALUE_OBJECT:
                    byte[] buf = new byte[objs.readInt()];
                    objs.readFully(buf);
                    try {
                        // A failed bind is ignored so one bad record does not stop the load. Its
                        // payload has already been read, so the stream stays aligned.
                        _doBind(name, new BoundObjectImpl(null, buf),
                            BindingType.nobject, true);
                    } catch (Exception ex) {/* ignore */}
                    break;
                case CORBA_OBJECT:
                case CORBA_CONTEXT:
                    String ref = objs.readUTF();
                    try {
                        _doBind(name, orb.string_to_object(ref), type == CORBA_CONTEXT
                            ? BindingType.ncontext : BindingType.nobject, true);
                    } catch (Exception ex) {/* ignore */}
                    break;
                case CONTEXT_OBJECT:
                    // The child's records follow at once and are always consumed by
                    // nctx.loadState, even if its bind failed, to keep the stream aligned. For
                    // example, a root holding context "a" with value "x" is written as marker 3,
                    // "a", "", then marker 1, "x", "", the length and bytes, then 0 for "a", then
                    // 0 for the root.
                    ClusterNamingContext nctx
                        = (ClusterNamingContext)local_new_context();
                    try {
                        _doBind(name, nctx, BindingType.ncontext, true);
                    } catch (Exception ex) {/* ignore */}
                    nctx.loadState(objs);
                    break;
                default:
                    // An unknown marker aborts the load; setCurrentState logs the error.
                    throw new StreamCorruptedException();
            }
        }
    }

    private static void writeName(ObjectOutputStream objs, NameComponent name)
        throws IOException
    {
        // A null id or kind is written as "", so a round trip turns null into an empty string.
        objs.writeUTF((name.id == null ? "" : name.id));
        objs.writeUTF((name.kind == null ? "" : name.kind));
    }

    private static NameComponent readName(ObjectInputStream objs)
        throws IOException
    {
        String id = objs.readUTF();
        String kind = objs.readUTF();
        return new NameComponent(id, kind);
    }

}//class ClusterNamingContext
