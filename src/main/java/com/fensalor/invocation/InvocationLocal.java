package com.fensalor.invocation;

public class InvocationLocal<T> extends InheritableThreadLocal<T> {
    /**
     * Computes the child's initial value for this thread-local variable
     * as a function of the parent's value at the time the child thread
     * is created.  This method is called from within the parent thread
     * before the child is started.
     * <p>
     * For an <code>InvocationContext</code> a new context sharing the
     * parent's top invocation is returned; other values are returned
     * unchanged.
     *
     * @param  parentValue the parent thread's value
     * @return the child thread's initial value
     */
    @Override
    protected Object childValue(Object parentValue) {
        // The child gets its own context whose top is the parent's current invocation. Later enter
        // and leave calls in the child move only the child's top; the invocations beneath are the
        // same objects.
        if (parentValue instanceof InvocationContext) {
            InvocationContext context = new InvocationContext();
            context.top = ((InvocationContext)parentValue).top;
            return context;
        }
        else
            return parentValue;
    }
}
