/*
 * Creates dynamic proxies backed by a RemoteInvoker and builds the method-to-hash tables that both
 * the proxies and Dispatcher use to name methods. A method's hash is the first eight bytes of a
 * SHA digest of its name and JVM-style descriptor, read least significant byte first into a long.
 * A table covers the interfaces of a class and of all its superclasses. Tables are cached under
 * weak class keys with soft values, so they are rebuilt if memory pressure clears them.
 */
package com.fensalor.corba.rmi;

import com.fensalor.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.WeakHashMap;

public class RemoteProxy {
	//~ Static fields/initializers =============================================
	
    private static Map<Class<?>,Reference<Map<Method,Long>>[]> methodTableCache =
        new WeakHashMap<Class<?>,Reference<Map<Method,Long>>[]>(11);


	//~ Methods ================================================================
	
    public static Object create(ClassLoader loader, Class[] iface,
                                RemoteInvoker invoker) 
    {
        if (invoker == null) {
            throw new NullPointerException();
        }
        return Proxy.newProxyInstance(loader, iface, new RemoteInvocationHandler(invoker));
    }
    
    public static Object create(Class iface, RemoteInvoker invoker) {
    	return create(iface.getClassLoader(), new Class[] { iface }, invoker);
    }
    
    public static Map<Method,Long> getMethodTable(Class type) {
        Reference<Map<Method,Long>>[] refList;
        synchronized (methodTableCache) {
            refList = methodTableCache.get(type);
            if (refList == null) {
                refList = new SoftReference[] {null};
                methodTableCache.put(type, refList);
            }
        }

        synchronized (refList) {
            Map<Method,Long> methodTable =
                (refList[0] != null) ? refList[0].get() : null;
            // The table is null both on first use and after the collector has cleared the soft
            // reference; in either case it is rebuilt and cached again.
            if (methodTable == null) {
                methodTable = createMethodTable(type);
                refList[0] = new SoftReference<Map<Method,Long>>(methodTable);
            }
            return methodTable;
        }
    }

    private static Map<Method,Long> createMethodTable(Class type) {
        Map<Method,Long> methodTable = Utils.newMap();
        // Walking the superclasses counts interfaces implemented by a parent class too, and
        // getMethods also returns methods inherited from superinterfaces. Putting the same Method
        // twice just stores the same hash again.
        for (Class cl = type; cl != null; cl = cl.getSuperclass()) {
            Class[] ifaces = cl.getInterfaces();

            for (int i = 0, len = ifaces.length; i < len; i++) {
                Method[] methods = ifaces[i].getMethods();
                for (final Method method : methods) {
                    // Makes the method callable through reflection even when its interface is not
                    // public.
                    AccessController.doPrivileged(new PrivilegedAction() {
                        public Object run() {
                            method.setAccessible(true);
                            return null;
                        }
                    });
                    methodTable.put(method, computeMethodHash(method));
                }
            }
        }
        return methodTable;
    }

    private static long computeMethodHash(Method method) {
        long hash = 0;
        ByteArrayOutputStream bout = new ByteArrayOutputStream(127);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            DataOutputStream dout =
                new DataOutputStream(new DigestOutputStream(bout, md));
            // writeUTF writes a two-byte length before the modified UTF-8 text, so the digest
            // covers the length as well.
            dout.writeUTF(getMethodNameAndDescriptor(method));
            dout.flush();
            byte[] hasharray = md.digest();
            // Byte i lands in bits 8i to 8i+7; for example, leading digest bytes 01 02 give 0x0201
            // in the low 16 bits.
            for (int i = 0; i < Math.min(8, hasharray.length); i++) {
                hash += (long) (hasharray[i] & 0xFF) << (i * 8);
            }
        } catch (IOException ex) {
            hash = -1;
        } catch (NoSuchAlgorithmException ex) {
            throw new SecurityException(ex.getMessage());
        }
        return hash;
    }
    
    /**
     * For example, int add(int, String) gives add(ILjava/lang/String;)I.
     */
    private static String getMethodNameAndDescriptor(Method method) {
        StringBuffer desc = new StringBuffer(method.getName());
        desc.append('(');
        Class[] paramTypes = method.getParameterTypes();
        for (int i = 0; i < paramTypes.length; i++) {
            desc.append(getTypeDescriptor(paramTypes[i]));
        }
        desc.append(')');
        desc.append(getTypeDescriptor(method.getReturnType()));
        return desc.toString();
    }

    private static String getTypeDescriptor(Class type) {
        if (type.isPrimitive()) {
            if (type == Integer.TYPE) {
                return "I";
            } else if (type == Boolean.TYPE) {
                return "Z";
            } else if (type == Byte.TYPE) {
                return "B";
            } else if (type == Character.TYPE) {
                return "C";
            } else if (type == Short.TYPE) {
                return "S";
            } else if (type == Long.TYPE) {
                return "J";
            } else if (type == Float.TYPE) {
                return "F";
            } else if (type == Double.TYPE) {
                return "D";
            } else if (type == Void.TYPE) {
                return "V";
            } else {
                throw new Error("unrecognized primitive type: " + type);
            }
        } else if (type.isArray()) {
            return type.getName().replace('.', '/');
        } else {
            return "L" + type.getName().replace('.', '/') + ';';
        }
    }
}
