/*
 * Collects validated callback methods for one target class. Every addCallback overload leads to
 * the four-argument form. That form ignores an exact duplicate, rejects a second method of the
 * same type from the same declaring class, and checks modifiers and signature. It then makes the
 * method accessible and inserts it so that base-class methods come before subclass methods.
 * getCallbacks returns the live list in that order.
 */
package com.fensalor.deploy.runtime;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import javax.interceptor.InvocationContext;

public class CallbackTarget {

    protected Class<?> targetClass;
    protected List<Callback> callbacks;

    /**
     * When true every callback must be static; when false none may be.
     */
    protected boolean staticMethods;

    public CallbackTarget(Class<?> targetClass) {
        this(targetClass, false);
    }

    public CallbackTarget(Class<?> targetClass, boolean staticMethods) {
        this.targetClass = targetClass;
        callbacks = new ArrayList<Callback>();
        this.staticMethods = staticMethods;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public List<Callback> getCallbacks() {
        return callbacks;
    }

    /**
     * The callback's fields are passed back through full validation rather than the object being
     * stored directly.
     */
    public void addCallback(Callback cb) {
        addCallback(cb.type, cb.method, cb.isComponentMethod,cb.isEjbCallback);
    }

    /**
     * Defaults to a component method that is not an EJB callback, so the method must be void and
     * take no parameters.
     */
    public void addCallback(int type, Method method) {
        addCallback(type, method, true,false);
    }

    public void addCallback(int type, Method method, boolean isComponentMethod) {
        addCallback(type, method, isComponentMethod,false);
    }

    public void addCallback(int type, final Method method, 
                            boolean isComponentMethod,boolean isEjbCallback) {
        // An equal method of the same type returns silently, and a different method of that type
        // from the same class throws. A method from a different declaring class is allowed, so a
        // base class and a subclass may each have one.
        for (Callback c : callbacks) {
            if (c.type == type) {
                if (c.method.equals(method)) {
                    // No need to add duplicated callback method
                    return;
                }
                if (c.method.getDeclaringClass() == method.getDeclaringClass()) {
                    throw new IllegalArgumentException(
                        method.toString() + ": " +
                        "A class may not have more than one lifecycle " +
                        "callback methods for the same lifecycle event.");
                }
            }
        }
        int mod = method.getModifiers();
        if (staticMethods) {
            if (!Modifier.isStatic(mod)) {
                throw new IllegalArgumentException(
                    method.toString() + ": " +
                    "The lifecycle callback method must be static."); 
            }
        } else if (Modifier.isStatic(mod)) {
            throw new IllegalArgumentException(
                method.toString() + ": " +
                "The lifecycle callback method cannot be static.");
        }
        if (Modifier.isFinal(mod)) {
            throw new IllegalArgumentException(
                method.toString() + ": " +
                "The lifecycle callback method cannot be final.");
        }
        if (Modifier.isAbstract(mod)) {
            throw new IllegalArgumentException(
                method.toString() + ": " +
                "The lifecycle callback method cannot be abstract.");
        }
        Class rcls = method.getReturnType();
        Class[] pc = method.getParameterTypes();
        Class[] exc = method.getExceptionTypes();
        // The around-invoke check applies whatever the flags are: the method must be Object
        // name(InvocationContext) and declare exactly one thrown type, Exception.
        if (type == Callback.AROUND_INVOKE) {
            if (rcls != Object.class || pc.length != 1 ||
                pc[0] != InvocationContext.class ||
                exc.length != 1 || exc[0] != Exception.class) {
                throw new IllegalArgumentException(
                    method.toString() + ":" +
                    "The business interceptor method must have the signature: "+
                    "Object "+method.getName()+"(InvocationContext) " +
                    "throws Exception");
            }
        } else if(!isEjbCallback){
            final String msg = "The lifecycle callback method must have " + 
                "the signature: void ";
            // A component method must be void with no parameters; otherwise it must be void and
            // take exactly one InvocationContext.
            if (isComponentMethod) {
                if (rcls != void.class || pc.length != 0) {
                    throw new IllegalArgumentException(
                        method.toString() + ":" + msg + method.getName() + "()");
                }
            } else {
                if (rcls != void.class || pc.length != 1 || 
                    pc[0] != InvocationContext.class) {
                    throw new IllegalArgumentException(
                        method.toString() + ":" + 
                        msg+method.getName()+"(InvocationContext)");
                }
            }
            // The throws clause may list only RuntimeException or Error subtypes; for example,
            // declaring IOException is rejected.
            for (Class cls : exc) {
                if (RuntimeException.class.isAssignableFrom(cls) ||
                    Error.class.isAssignableFrom(cls)) {
                    // Unchecked exceptions are OK
                    continue;
                } else {
                    throw new IllegalArgumentException(
                        method.toString() + ":" +
                        "The lifecycle callback method cannot throws a " +
                        "checked exception.");
                }
            }
        }
        // setAccessible runs inside doPrivileged so that non-public callbacks can be invoked later
        // even when a security manager is active.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                method.setAccessible(true);
                return null;
            }
        });
        // Keep callbacks ordered so that those declared in a base class
        // come before those declared in its subclasses.
        Callback cb = new Callback(type, method, isComponentMethod,isEjbCallback);
        // The new callback is inserted before the first entry whose declaring class is dc or a
        // subclass of dc. With [B.m] where B extends A, adding A.n gives [A.n, B.m], and an
        // unrelated class is appended. Because a class is assignable from itself, a later callback
        // of the same class goes before earlier ones from that class.
        Class dc = method.getDeclaringClass();
        for (int i = 0; i < callbacks.size(); i++) {
            if (dc.isAssignableFrom(callbacks.get(i).method.getDeclaringClass())) {
                callbacks.add(i, cb);
                return;
            }
        }
        callbacks.add(cb);
        
    }

}
