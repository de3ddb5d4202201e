package com.fensalor.invocation;

import java.util.EventObject;

/**
 * This class represents events that occur for an invocation.
 *
 */
public class InvocationEvent extends EventObject {
    /**
     * Constructor for an invocation event.
     *
     * @param source the invocation
     */
    public InvocationEvent(Invocation source) {
        super(source);
    }

    /**
     * Returns the invocation that generated this event.
     *
     * @return the event invocation
     */
    public Invocation getInvocation() {
        // The cast holds because the only constructor takes an Invocation.
        return (Invocation)super.getSource();
    }
}
