/*
 * Emits class-file bytes for two generated types that sit in front of EJB targets. generateAdapter
 * builds an interface extending EJBObjectAdapter that redeclares each method of the given
 * interfaces, adding RemoteException where the throws list does not already cover it.
 * generateProxy builds a subclass of EJBObjectProxy that implements those interfaces by forwarding
 * each call to a transient target field. Where an interface method cannot declare RemoteException,
 * the proxy passes it to wrapException; the proxy serializes itself as a MarshalledEJBObjectProxy
 * carrying the target's stringified CORBA reference. Both work from the same de-duplicated method
 * list built by getInterfaceMethods.
 */
package com.fensalor.ejb.generator;

import com.fensalor.corba.ORBManager;
import com.fensalor.ejb.container.EJBObjectAdapter;
import com.fensalor.ejb.container.EJBObjectProxy;
import com.fensalor.ejb.container.MarshalledEJBObjectProxy;
import com.fensalor.util.Utils;
import com.fensalor.util.asm.AsmType;
import com.fensalor.util.asm.ClassAssembly;
import com.fensalor.util.asm.Label;
import com.fensalor.util.asm.MethodAssembly;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.omg.CORBA.ORB;

public final class EJBProxyGenerator {

    // JVM access flags
    private static final int ACC_PUBLIC    = 0x0001;
    private static final int ACC_PRIVATE   = 0x0002;
    private static final int ACC_TRANSIENT = 0x0080;
    private static final int ACC_INTERFACE = 0x0200;
    private static final int ACC_ABSTRACT  = 0x0400;

    private static final Class ADAPTER_TYPE      = EJBObjectAdapter.class;
    private static final Class PROXY_BASE        = EJBObjectProxy.class;
    private static final Class MARSHALLED_PROXY  = MarshalledEJBObjectProxy.class;
    private static final Class OBJECT_TYPE       = Object.class;
    private static final Class STRING_TYPE       = String.class;
    private static final Class ORB_MANAGER_TYPE  = ORBManager.class;
    private static final Class ORB_TYPE          = ORB.class;
    private static final Class CORBA_OBJECT_TYPE = org.omg.CORBA.Object.class;
    private static final Class REMOTE_EXCEPTION_TYPE = RemoteException.class;

    private static final Class[] NO_ARGS = new Class[0];

    private static final Method GET_ORB_METHOD;
    private static final Method OBJECT_TO_STRING_METHOD;
    private static final Method WRAP_EXCEPTION_METHOD;
    private static final Constructor MARSHALLED_PROXY_CONSTRUCTOR;

    static {
        try {
            GET_ORB_METHOD = ORB_MANAGER_TYPE.getMethod("getORB");
            OBJECT_TO_STRING_METHOD = ORB_TYPE.getMethod("object_to_string", CORBA_OBJECT_TYPE);
            WRAP_EXCEPTION_METHOD = PROXY_BASE.getMethod("wrapException", REMOTE_EXCEPTION_TYPE);
            MARSHALLED_PROXY_CONSTRUCTOR = 
                MARSHALLED_PROXY.getConstructor(STRING_TYPE, STRING_TYPE, 
                                                new String[0].getClass(), STRING_TYPE, STRING_TYPE);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(e.getMessage());
        }
    }

    private EJBProxyGenerator() {}

    /**
     * Each method is emitted public and abstract with its own name, return type and parameter
     * types; only the throws list may grow.
     */
    public static byte[] generateAdapter(String className, Class[] ifaces) {
        ClassAssembly a = new ClassAssembly(ACC_PUBLIC | ACC_INTERFACE, className,
                                            OBJECT_TYPE, new Class[] { ADAPTER_TYPE });
        for (Method m : getInterfaceMethods(ifaces)) {
            Class[] exceptions = m.getExceptionTypes();
            boolean needRemote = true;
            for (int i = 0; i < exceptions.length; i++) {
                // isAssignableFrom holds when the declared exception is RemoteException or a
                // supertype of it, such as IOException or Exception, in which case the method
                // already permits RemoteException.
                if (exceptions[i].isAssignableFrom(RemoteException.class)) {
                    needRemote = false;
                }
            }
            if (needRemote)
                exceptions = Utils.addToList(exceptions, RemoteException.class);
            a.newMethod(ACC_PUBLIC | ACC_ABSTRACT, m.getName(), m.getReturnType(),
                        m.getParameterTypes(), exceptions).end();
        }
        return a.end();
    }

    public static byte[] generateProxy(String className, Class targetType, Class[] ifaces) {
        return generateProxy(className, targetType, ifaces, null);
    }

    /**
     * converterName is the last constructor argument of the marshalled form, or a null constant
     * when absent; the three-argument overload passes null.
     */
    public static byte[] generateProxy(String className, Class targetType, Class[] ifaces,
                                       String converterName) {
        // The generated no-arg constructor only calls the superclass one, so target stays null
        // until _setTarget runs; that method casts its argument to targetType, so any other
        // adapter type fails with ClassCastException.
        ClassAssembly a = new ClassAssembly(ACC_PUBLIC, className, PROXY_BASE, ifaces);

        // public P()
        a.newMethod(ACC_PUBLIC, "<init>", "()V", null)
            .THIS().INVOKESPECIAL(PROXY_BASE.getName(), "<init>", "()V")
            .RETURN().end();

        // private transient E target;
        a.addField(ACC_PRIVATE | ACC_TRANSIENT, "target", targetType, null);

        // public A _getTarget()
        a.newMethod(ACC_PUBLIC, "_getTarget", ADAPTER_TYPE, NO_ARGS, null)
            .THIS().GETFIELD(className, "target", targetType)
            .ARETURN().end();

        // public void _setTarget(A target)
        a.newMethod(ACC_PUBLIC, "_setTarget", void.class, new Class[] { ADAPTER_TYPE }, null)
            .THIS().ALOAD(1).CHECKCAST(targetType)
            .PUTFIELD(className, "target", targetType)
            .RETURN().end();

        // public MarshalledEJBObjectProxy _marshal()
        MethodAssembly m = a.newMethod(ACC_PUBLIC, "_marshal", MARSHALLED_PROXY, NO_ARGS, null);
        // Operands are pushed in the constructor's parameter order (String, String, String[],
        // String, String): class name, target type name, array of interface names, stringified
        // reference and converter name.
        m.NEW(MARSHALLED_PROXY).DUP().LDC(className).LDC(targetType.getName());
        m.PUSH(ifaces.length);
        m.ANEWARRAY(STRING_TYPE);
        // Each store duplicates the array reference first because AASTORE consumes it; with two
        // interfaces, indexes 0 and 1 receive their names.
        for (int i = 0; i < ifaces.length; i++)
            m.DUP().PUSH(i).LDC(ifaces[i].getName()).AASTORE();
        // The ORB returned by getORB becomes the receiver of object_to_string. The target is cast
        // to a CORBA Object, so a target that is not one fails with ClassCastException when
        // marshalled.
        m.INVOKE(GET_ORB_METHOD)
            .THIS().GETFIELD(className, "target", targetType)
            .CHECKCAST(CORBA_OBJECT_TYPE)
             .INVOKE(OBJECT_TO_STRING_METHOD);
        if (converterName == null)
            m.ACONST_NULL();
        else
            m.LDC(converterName);
        m.INVOKE(MARSHALLED_PROXY_CONSTRUCTOR);
        m.ARETURN();
        m.end();

        // private Object writeReplace()
        a.newMethod(ACC_PRIVATE, "writeReplace", OBJECT_TYPE, NO_ARGS, null)
            .THIS().INVOKEVIRTUAL(className, "_marshal", MARSHALLED_PROXY, NO_ARGS)
            .ARETURN().end();

        // public R m([ParamTypes]) [throws Exception]
        for (Method ifm : getInterfaceMethods(ifaces)) {
            Class retType = ifm.getReturnType();
            Class[] types = ifm.getParameterTypes();
            Class[] exceptions = ifm.getExceptionTypes();
            // A wrapping try/catch is generated only when no declared exception already admits
            // RemoteException.
            boolean needWrap = true;
            for (int i = 0; i < exceptions.length; i++) {
                if (exceptions[i].isAssignableFrom(RemoteException.class)) {
                    needWrap = false;
                    break;
                }
            }
            m = a.newMethod(ACC_PUBLIC, ifm.getName(), retType, types, exceptions);
            Label start = null, end = null;
            if (needWrap) // try
                start = m.label();
            m.THIS().GETFIELD(className, "target", targetType); // push target
            // Slot 0 holds this, so arguments start at 1 and each advances by its slot size; long
            // and double occupy two JVM slots, so (int, long, String) load from slots 1, 2 and 4.
            for (int i = 0, s = 1; i < types.length; i++) { // push arguments
                m.XLOAD(s, types[i]);
                s += AsmType.getSize(types[i]);
            }
            m.INVOKE(targetType, ifm);   // invoke
            if (needWrap) // try
                end = m.label();
            m.XRETURN(retType);
            if (needWrap) { // catch(RemoteException e)
                Label handler = m.label();
                // On entry the caught RemoteException is the only stack value; it is passed to
                // wrapException, and whatever that returns is thrown.
                m.INVOKE(WRAP_EXCEPTION_METHOD);
                m.ATHROW();
                m.TryCatchBlock(start, end, handler, REMOTE_EXCEPTION_TYPE);
            }
            m.end();
        }
        return a.end();
    }

    /**
     * Interfaces are walked in order, and a method whose name and parameter types match one
     * already kept is dropped, so the first one wins with its return type and throws list. For an
     * interface, getMethods also returns methods inherited from superinterfaces.
     */
    private static List<Method> getInterfaceMethods(Class[] ifaces) {
        List<Method> methods = new ArrayList<>();
        for (Class iface : ifaces) {
            for (Method m : iface.getMethods()) {
                Method identical = null;
                for (Method d : methods) {
                    if (isIdentical(d, m)) {
                        identical = d;
                        break;
                    }
                }
                if (identical == null)
                    methods.add(m);
            }
        }
        return methods;
    }

    /**
     * Return types and declared exceptions are ignored in the comparison.
     */
    private static boolean isIdentical(Method m1, Method m2) {
        return
            m1.getName().equals(m2.getName()) &&
            Arrays.equals(m1.getParameterTypes(), m2.getParameterTypes());
    }
}
