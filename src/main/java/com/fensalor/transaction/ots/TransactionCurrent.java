/*
 * Keeps a current transaction for each thread in a ThreadLocal ThreadContext, which holds the
 * current control, a stack of controls and a timeout. begin, commit, rollback, suspend, resume and
 * the status queries all work on that context. Controls come either from the local
 * TransactionFactoryImpl, called directly, or from a factory resolved through the ORB's
 * "TransactionService" reference. Around each call that may leave the process, the outgoing-call
 * flag in a PICurrent slot is set true and reset false in a finally block. The activities map ties
 * each imported XA xid to the thread that recreated it, so only that thread can release it.
 */
package com.fensalor.transaction.ots;

import com.fensalor.util.ThreadPoolHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.resource.spi.XATerminator;
import javax.transaction.xa.Xid;

import org.omg.CORBA.Any;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INVALID_ACTIVITY;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Current;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.InvalidControl;
import org.omg.CosTransactions.NoTransaction;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionsUnavailable;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryHelper;
import org.omg.CosTransactions.Unavailable;
import org.omg.PortableInterceptor.CurrentHelper;
import org.omg.PortableInterceptor.InvalidSlot;

/**
 * 事务上下文，通过线程本地变量维护每个线程的当前事务。
 */
public class TransactionCurrent extends LocalObject implements Current {
    /**
     * Static, so setDefaultTimeout changes it for every instance. A ThreadContext created
     * afterwards starts with the new value, and get_timeout returns it for threads still marked
     * new.
     */
    private static int DEFAULT_TIMEOUT = 600;

    /**
     * Each thread lazily receives its own ThreadContext on first access.
     */
    private ThreadLocal<ThreadContext> contexts = new ThreadLocal<ThreadContext>() {
        protected ThreadContext initialValue() {
            return new ThreadContext();
        }
    };

    /**
     * Maps each recreated xid to the thread that owns it. The map is synchronized, and recreate
     * also locks it so that its check and insert happen as one step.
     */
    private Map<XID, Thread> activities = Collections.synchronizedMap(new HashMap<XID, Thread>());
    /* ORB实例。*/
    private ORB orb;
    /** 事务工厂。 */
    private TransactionFactory _factory;
    private XATerminator xaTerminator;
    private org.omg.PortableInterceptor.Current _piCurrent;
    private int slotId;
    /**
     * These two Any values are reused for every flag update instead of being created per call; the
     * constructor fills TRUE_ANY with true.
     */
    private final Any TRUE_ANY = ORB.init().create_any();
    private final Any FALSE_ANY = ORB.init().create_any();

    /**
     * slotId is the PICurrent slot that setOutCallIndicator writes to.
     */
    public TransactionCurrent(int slotId) {
        this.slotId = slotId;
        TRUE_ANY.insert_boolean(true);
    }

    public void begin()
        throws SubtransactionsUnavailable
    {
        // Only flat transactions are supported: a thread that already has a current control gets
        // SubtransactionsUnavailable.
        Control current = getCurrent();

        if (current != null)
            throw new SubtransactionsUnavailable();

        try {
            setOutCallIndicator(true);
            // With the local factory, local_create returns the ControlImpl without activating the
            // factory's own CORBA reference, which create would do through thisObject.
            if (_factory instanceof TransactionFactoryImpl)
                current = ((TransactionFactoryImpl)_factory).local_create(get_timeout());
            else
                current = factory().create(get_timeout());
            setCurrent(current);
        } finally {
            setOutCallIndicator(false);
        }
    }

    /**
     * 重新创建事务实例。
     */
    public void recreate(Xid xid, int timeout) {
        // An XA xid is accepted only with a positive format id and non-null global and branch
        // parts; anything else raises INVALID_TRANSACTION. release applies the same test.
        if (xid == null
                || xid.getFormatId() <= 0
                || xid.getGlobalTransactionId() == null
                || xid.getBranchQualifier() == null)
            throw new INVALID_TRANSACTION();

        if (_factory instanceof TransactionFactoryImpl) {
            TransactionFactoryImpl factory = (TransactionFactoryImpl)_factory;
            XID xid1 = XID.importXid(xid);
            // Claims the xid for this thread. A second claim raises INVALID_ACTIVITY, even from
            // the same thread, until release removes the entry.
            synchronized (activities) {
                if(activities.get(xid1) != null)
                    throw new INVALID_ACTIVITY();
                activities.put(xid1, Thread.currentThread());
            }

            Control current;
            boolean done = false;
            // pushCurrent saves the previous current control on the stack so that release can
            // restore it. If recreate or the push throws, done stays false and the claim is
            // dropped, so the xid can be recreated later.
            try {
                setOutCallIndicator(true);
                current = factory.recreate(xid1, timeout);
                pushCurrent(current);
                done = true;
            } finally {
                if (!done)
                    activities.remove(xid1);
                setOutCallIndicator(false);
            }
        } else {
            // A factory that is not local cannot recreate from an XA xid.
            throw new NO_IMPLEMENT();
        }
    }

    /**
     * 释放指定xid的事务对象。
     */
    public void release(Xid xid) {
        if (xid == null
                || xid.getFormatId() <=0
                || xid.getGlobalTransactionId() == null
                || xid.getBranchQualifier() == null)
            throw new INVALID_TRANSACTION();

        XID xid1 = XID.importXid(xid);
        // Only the thread that recreated the xid may release it. A call for an unknown xid also
        // fails, because get returns null.
        if(activities.get(xid1) != Thread.currentThread())
            throw new INVALID_ACTIVITY();

        // The current control must be the local control for this xid, so each release must match
        // the most recent recreate on this thread.
        Control current = getCurrent();
        if (current == null
                || !(current instanceof ControlImpl)
                || !((ControlImpl)current).get_xid().equals(xid1))
            throw new INVALID_ACTIVITY();

        // Restores the control that was current before the matching recreate, then frees the xid
        // for other threads.
        current = popCurrent();
        activities.remove(xid1);
    }

    /**
     * 获取XA事务终结器。如果使用的是TransactionFactoryImpl，
     * 则返回用于管理XA事务的XATerminator实例，否则返回null。
     */
    public XATerminator getXATerminator() {
        // Created once and cached; the result stays null while the factory is not the local one.
        if (xaTerminator == null && _factory instanceof TransactionFactoryImpl)
            xaTerminator = new XATerminatorImpl((TransactionFactoryImpl)_factory);
        return xaTerminator;
    }

    public void commit(boolean reportHeuristics)
        throws NoTransaction, HeuristicMixed, HeuristicHazard
    {
        Control current = getCurrent();

        if (current == null)
            throw new NoTransaction();

        try {
            setOutCallIndicator(true);
            // Local controls commit through their local terminator; other controls go through
            // their remote terminator reference.
            if (current instanceof ControlImpl)
                ((ControlImpl)current).get_local_terminator().commit(reportHeuristics);
            else
                current.get_terminator().commit(reportHeuristics);
        } catch(Unavailable e) {
            throw new NoTransaction(e.getMessage());
        } catch(OBJECT_NOT_EXIST e) {
            throw new NoTransaction(e.getMessage());
        } finally {
            // The thread's current control is cleared whatever the outcome, including heuristic
            // exceptions and a missing transaction.
            setCurrent(null);
            setOutCallIndicator(false);
        }
    }

    public void rollback()
        throws NoTransaction
    {
        Control current = getCurrent();

        if (current == null)
            throw new NoTransaction();

        try {
            setOutCallIndicator(true);
            if (current instanceof ControlImpl)
                ((ControlImpl)current).get_local_terminator().rollback();
            else
                current.get_terminator().rollback();
        } catch(Unavailable e) {
            throw new NoTransaction();
        } catch(OBJECT_NOT_EXIST e) {
            throw new NoTransaction();
        } finally {
            // As in commit, the current control is cleared even when the rollback fails.
            setCurrent(null);
            setOutCallIndicator(false);
        }
    }

    public void rollback_only()
        throws NoTransaction
    {
        Control current = getCurrent();

        if (current == null)
            throw new NoTransaction();

        // The current control stays in place unless the control no longer exists. Inactive is
        // swallowed, so in that case the call returns normally.
        try {
            setOutCallIndicator(true);
            if (current instanceof ControlImpl)
                ((ControlImpl)current).get_local_coordinator().rollback_only();
            else
                current.get_coordinator().rollback_only();
            return;
        } catch(Unavailable e) {
            throw new NoTransaction();
        } catch(OBJECT_NOT_EXIST e) {
            setCurrent(null);
            throw new NoTransaction();
        } catch (Inactive e) {
            // Ignore
        } finally {
            setOutCallIndicator(false);
        }
    }

    public Status get_status() {
        Control current = getCurrent();

        // With no current control the result is StatusNoTransaction. OBJECT_NOT_EXIST also clears
        // the stale current control.
        if (current == null)
            return Status.StatusNoTransaction;

        try {
            setOutCallIndicator(true);
            if (current instanceof ControlImpl)
                return ((ControlImpl)current).get_local_coordinator().get_status();
            else
                return current.get_coordinator().get_status();
        } catch(Unavailable e) {
            return Status.StatusNoTransaction;
        } catch(OBJECT_NOT_EXIST e) {
            setCurrent(null);
            return Status.StatusNoTransaction;
        } finally {
            setOutCallIndicator(false);
        }
    }

    public String get_transaction_name() {
        Control current = getCurrent();

        // Follows the same pattern as get_status, using an empty name where get_status reports
        // StatusNoTransaction.
        if (current == null)
            return "";

        try {
            setOutCallIndicator(true);
            if (current instanceof ControlImpl)
                return ((ControlImpl)current).get_local_coordinator().get_transaction_name();
            else
                return current.get_coordinator().get_transaction_name();
        } catch(Unavailable e) {
            return "";
        } catch(OBJECT_NOT_EXIST e) {
            setCurrent(null);
            return "";
        } finally {
            setOutCallIndicator(false);
        }
    }

    public void set_timeout(int timeout) {
        ThreadContext context = contexts.get();
        // A value of zero or less falls back to the default; for example, set_timeout(0) with a
        // default of 600 stores 600.
        if (timeout <= 0)
            context.timeout = DEFAULT_TIMEOUT;
        else
            context.timeout = timeout;
        // 标记线程已设置超时，之后get_timeout使用线程上下文中的超时时间。
        ThreadPoolHelper.threadIsNew.set(false);
    }

    public static void setDefaultTimeout(int timeout) {
        DEFAULT_TIMEOUT = timeout;
    }

    public int get_timeout() {
        // Until set_timeout has run on this thread, the static default is used and the context
        // value is ignored.
        if (ThreadPoolHelper.threadIsNew.get())
            return DEFAULT_TIMEOUT;
        else
            return contexts.get().timeout;
    }

    public Control get_control() {
        return getCurrent();
    }

    public Control suspend() {
        // Detaches and returns the current control, which is null if there is none. resume
        // reinstates any control, null included, without checking it.
        Control current = getCurrent();
        setCurrent(null);
        return current;
    }

    public void resume(Control tr)
        throws InvalidControl
    {
        setCurrent(tr);
    }

    Control getCurrent() {
        return contexts.get().current;
    }

    public void setCurrent(Control current) {
        contexts.get().current = current;
    }

    /**
     * Pushes the previous current control, which may be null, before installing the new one;
     * popCurrent reverses this.
     */
    void pushCurrent(Control current) {
        ThreadContext context = contexts.get();
        context.stack.push(context.current);
        context.current = current;
    }

    Control popCurrent() {
        ThreadContext context = contexts.get();
        // An empty stack makes java.util.Stack.pop throw EmptyStackException.
        Control current = context.stack.pop();
        context.current = current;
        return current;
    }

    // 在PICurrent的槽中设置外调标志。
    void setOutCallIndicator(boolean outCall) {
        // InvalidSlot is only asserted against, so with assertions disabled it is ignored
        // silently.
        try {
            Any any = outCall ? TRUE_ANY : FALSE_ANY;
            piCurrent().set_slot(slotId, any);
        } catch(InvalidSlot e) {
            assert(false);
        }
    }

    Control getControl(PropagationContext ctx) {
        Control control = null;
        // 事务传播上下文为空返回null。
        if (ctx == null)
            return null;

        // 如果是本地事务，直接返回本地事务对象。
        if (_factory instanceof TransactionFactoryImpl) {
            // The propagation context's otid is converted to an XID so the local control table can
            // be searched.
            XID xid = XID.importOtid(ctx.current.otid);
            control = ((TransactionFactoryImpl)_factory).getControl(xid);
        }

        // 如果本地没有对应事务，则根据传播上下文恢复事务。
        if (control == null)
            control = factory().recreate(ctx);

        return control;
    }

    public ORB orb() {
        return orb;
    }

    public void orb(ORB orb) {
        this.orb = orb;
    }

    /**
     * Resolved once from the ORB and cached. Any failure, including a call made before orb has
     * been set, surfaces as INTERNAL.
     */
    public TransactionFactory factory() {
        if (_factory == null) {
            try {
                _factory = TransactionFactoryHelper.narrow(orb.resolve_initial_references("TransactionService"));
            } catch(Exception ex) {
                throw new INTERNAL("Unable to resolve TransactionService");
            }
        }
        return _factory;
    }

    public void factory(TransactionFactory factory) {
        this._factory = factory;
    }

    /**
     * Resolved lazily in the same way as factory, and failures also surface as INTERNAL.
     */
    private org.omg.PortableInterceptor.Current piCurrent() {
        if (_piCurrent == null) {
            try {
                _piCurrent = CurrentHelper.narrow(
                        orb.resolve_initial_references("PICurrent"));
            } catch(Exception ex) {
                throw new INTERNAL("Unable to resolve PICurrent");
            }
        }
        return _piCurrent;
    }

    /**
     * timeout is copied from DEFAULT_TIMEOUT when the context is created, so later default changes
     * do not reach existing contexts.
     */
    private static class ThreadContext {
        public Control current = null;
        public Stack<Control> stack = new Stack<Control>();
        public int timeout = DEFAULT_TIMEOUT;
    }
}
