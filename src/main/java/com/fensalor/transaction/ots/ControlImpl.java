package com.fensalor.transaction.ots;

import com.fensalor.corba.ORBManager;
import com.fensalor.transaction.TransactionService;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.LocalObject;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.ControlHelper;
import org.omg.CosTransactions.ControlPOATie;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.CoordinatorHelper;
import org.omg.CosTransactions.CoordinatorPOATie;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.Terminator;
import org.omg.CosTransactions.TerminatorHelper;
import org.omg.CosTransactions.TerminatorPOATie;
import org.omg.CosTransactions.TransIdentity;
import org.omg.CosTransactions.Unavailable;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * The control of one transaction: its coordinator and terminator. Local callers use the
 * coordinator and terminator objects directly; remote callers get references to ties activated
 * on the transaction POA when first asked.
 */
public class ControlImpl extends LocalObject implements Control {
    private POA poa;
    private XID xid;
    private int timeout;
    private long startTime;
    private CoordinatorImpl coord;
    /** null for a subordinate: only the superior may end the transaction. */
    private TerminatorImpl term;
    /** The superior's recovery coordinator, for an imported transaction. */
    private RecoveryCoordinator recoveryCoordinator;

    private Control thisRef;
    private Coordinator coordRef;
    private Terminator termRef;
    private Servant[] servants = new Servant[3];

    /**
     * Begins a top-level transaction. A timeout of 0 means no limit.
     */
    public ControlImpl(POA poa, int timeout) {
        this.poa = poa;
        this.timeout = timeout;
        this.startTime = System.currentTimeMillis();
        this.xid = XID.create();
        this.coord = CoordinatorImpl.create(xid, this);
        this.term = new TerminatorImpl(coord);
        RecoveryManager.addControl(xid, this);
        if (timeout > 0) {
            coord.startTimer(timeout);
        }
    }

    /**
     * Imports a transaction propagated from a superior: a subordinate coordinator is registered as
     * a resource with the superior's coordinator.
     */
    public ControlImpl(POA poa, PropagationContext ctx) {
        this.poa = poa;
        this.timeout = ctx.timeout;
        this.startTime = System.currentTimeMillis();
        this.xid = XID.importOtid(ctx.current.otid);
        SubCoordinator sub = SubCoordinator.recreate(xid, this);
        this.coord = sub;
        RecoveryManager.addControl(xid, this);
        try {
            Resource res = sub.thisResourceObject();
            recoveryCoordinator = ctx.current.coord.register_resource(res);
            LogRecord log = sub.getLogRecord();
            if (log != null && recoveryCoordinator != null) {
                log.addObject(LogRecord.PART_superior, recoveryCoordinator);
                log.addObject(LogRecord.PART_superior, res);
            }
        } catch (Inactive e) {
            RecoveryManager.removeControl(xid);
            INVALID_TRANSACTION ex = new INVALID_TRANSACTION(e.getMessage());
            ex.initCause(e);
            throw ex;
        } catch (RuntimeException e) {
            RecoveryManager.removeControl(xid);
            throw e;
        }
    }

    /**
     * Imports a transaction by its Xid (a transaction inflown from a resource adapter). It is ended
     * through XATerminator.
     */
    public ControlImpl(POA poa, XID xid, int timeout) {
        this.poa = poa;
        this.timeout = timeout;
        this.startTime = System.currentTimeMillis();
        this.xid = xid;
        this.coord = SubCoordinator.recreate(xid, this);
        RecoveryManager.addControl(xid, this);
        if (timeout > 0) {
            coord.startTimer(timeout);
        }
    }

    /**
     * Rebuilds a transaction from its log record after a restart. A record with a superior part
     * belongs to a subordinate.
     *
     * @throws NeedNotRecoverException
     *             the logged transaction had already ended.
     */
    public ControlImpl(LogRecord log) {
        TransactionService service = TransactionService.getInstance();
        if (service != null) {
            this.poa = service.getPOA(TransactionService.POA_KEY_TS);
        }
        this.startTime = System.currentTimeMillis();
        this.xid = log.getXid();
        if (log.getObjects(LogRecord.PART_superior).size() > 0) {
            this.coord = SubCoordinator.recreate(log, this);
        } else {
            this.coord = CoordinatorImpl.recreate(log, this);
            this.term = new TerminatorImpl(coord);
        }
        RecoveryManager.addControl(xid, this);
    }

    /**
     * The reference of this control, activated on the transaction POA at the first call.
     */
    public synchronized Control thisObject() {
        if (thisRef == null) {
            thisRef = ControlHelper.narrow(activate(0, new ControlPOATie(this, poa)));
        }
        return thisRef;
    }

    public synchronized Terminator get_terminator() throws Unavailable {
        if (term == null) {
            throw new Unavailable();
        }
        if (termRef == null) {
            termRef = TerminatorHelper.narrow(activate(2, new TerminatorPOATie(term, poa)));
        }
        return termRef;
    }

    public synchronized Coordinator get_coordinator() throws Unavailable {
        if (coord == null) {
            throw new Unavailable();
        }
        if (coordRef == null) {
            coordRef = CoordinatorHelper.narrow(activate(1, new CoordinatorPOATie(coord, poa)));
        }
        return coordRef;
    }

    public Coordinator get_local_coordinator() throws Unavailable {
        if (coord == null) {
            throw new Unavailable();
        }
        return coord;
    }

    public Terminator get_local_terminator() throws Unavailable {
        if (term == null) {
            throw new Unavailable();
        }
        return term;
    }

    public XID get_xid() {
        return xid;
    }

    public int getTimeout() {
        return timeout;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * The context propagated with requests: the remote coordinator and terminator (none for a
     * subordinate) and the otid. The coordinator fills in the time left.
     */
    public PropagationContext get_txcontext() {
        try {
            Terminator t = term == null ? null : get_terminator();
            TransIdentity ident = new TransIdentity(get_coordinator(), t, xid.otid());
            return new PropagationContext(timeout, ident, new TransIdentity[0],
                    ORBManager.getORB().create_any());
        } catch (Unavailable e) {
            INTERNAL ex = new INTERNAL(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Deactivates the ties that were handed out. Called when the transaction ends.
     */
    public synchronized void destroy() {
        for (int i = 0; i < servants.length; i++) {
            if (servants[i] != null) {
                try {
                    poa.deactivate_object(poa.servant_to_id(servants[i]));
                } catch (Exception e) {
                    RecoveryManager.logger.debug(e.getMessage(), e);
                }
                servants[i] = null;
            }
        }
        thisRef = null;
        coordRef = null;
        termRef = null;
    }

    private org.omg.CORBA.Object activate(int slot, Servant servant) {
        try {
            byte[] id = poa.activate_object(servant);
            servants[slot] = servant;
            return poa.id_to_reference(id);
        } catch (Exception e) {
            INTERNAL ex = new INTERNAL(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }
}
