package com.fensalor.ejb.container;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.MessageDrivenContext;

/**
 * The message-driven context as defined by the J2EE specification.
 */
public final class MessageDrivenContextImpl extends Context
implements MessageDrivenContext
{
    /**
     * Constructs a new EJB-context for the given EJB container
     * with the associated EJB instance object.
     *
     * @param container is the EJB container
     * @param obj is the EJB instance object
     */
    public MessageDrivenContextImpl(Container container, Object obj) {
        super(container, obj);
    }

    /**
     * Not allowed for message-driven beans; always throws
     * IllegalStateException.
     */
    public EJBHome getEJBHome() {
        // These operations throw rather than return null, so misuse fails at the call site instead
        // of later.
        throw new IllegalStateException("Operation not allowed");
    }

    /**
     * Not allowed for message-driven beans; always throws
     * IllegalStateException.
     */
    public EJBLocalHome getEJBLocalHome() {
        throw new IllegalStateException("Operation not allowed");
    }

    /**
     * Not allowed for message-driven beans; always throws
     * IllegalStateException.
     */
    public EJBObject getEJBObject() {
        throw new IllegalStateException("Operation not allowed");
    }

    /**
     * Not allowed for message-driven beans; always throws
     * IllegalStateException.
     */
    public EJBLocalObject getEJBLocalObject() {
        throw new IllegalStateException("Operation not allowed");
    }

    /**
     * Not allowed for message-driven beans; always throws
     * IllegalStateException.
     */
    public boolean isCallerInRole(String role) {
        throw new IllegalStateException("Operation not allowed");
    }
}
