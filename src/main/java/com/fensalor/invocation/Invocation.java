/*
 * One frame of a per-thread invocation stack: prev points to the invocation it interrupted and is
 * set and cleared only by InvocationContext's enter and leave. Subclasses supply the contexts,
 * component, container, realm, password flag and preInvoke/postInvoke hooks that InvocationContext
 * calls. The transactionCompleting flag tells InvocationContext to skip suspending and
 * re-enlisting this frame's resources.
 */
package com.fensalor.invocation;

import com.fensalor.deploy.runtime.AppContext;
import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.deploy.runtime.ModuleContext;

import java.util.Vector;

public abstract class Invocation {
    /** 前一个调用 */
    Invocation prev;

    /** InvocationListener */
    private Vector<InvocationListener> listeners;

    /** Transaction completing */
    private boolean transactionCompleting;

    /**
     * 构造。
     */
    protected Invocation() {}

    public final Invocation getPrevious() {
        return prev;
    }

    public abstract EnvContext getEnvContext();

    public abstract ModuleContext getModuleContext();

    public abstract AppContext getAppContext();

    public abstract Object getComponent();

    public abstract Object getContainer();

    protected abstract void preInvoke() throws Exception;

    protected abstract Throwable postInvoke(Throwable e);

    protected abstract String currentRealm() throws Exception;

    protected abstract boolean isPwdTransEncrypted();

    /**
     * The vector is created on first add; a listener already present (by equals) is not added
     * twice.
     */
    public void addInvocationListener(InvocationListener listener) {
        if (listeners == null)
            listeners = new Vector<InvocationListener>();

        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeInvocationListener(InvocationListener listener) {
        if (listeners != null)
            listeners.remove(listener);
    }

    /**
     * InvocationContext.leave calls this before postInvoke; listeners are copied to an array so
     * one may add or remove listeners while the loop runs.
     */
    void fireInvocationCompletedEvent() {
        if (listeners != null && listeners.size() > 0) {
            InvocationEvent event = new InvocationEvent(this);

            InvocationListener[] ls = new InvocationListener[listeners.size()];
            listeners.toArray(ls);
            for (int i = 0; i < ls.length; ++i)
                ls[i].invocationCompleted(event);
        }
    }

    public boolean isTransactionCompleting() {
        return transactionCompleting;
    }

    public void setTransactionCompleting(boolean value) {
        transactionCompleting = value;
    }
}
