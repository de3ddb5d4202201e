/*
 * Installs itself as the javax.rmi.CORBA.Util delegate and forwards most calls to the RMI-IIOP
 * delegate, which comes from the ORB factory or is the one already installed. On top of that it
 * adds some behaviour. loadClass generates stub and tie classes on demand in a DynamicClassLoader
 * when a name follows the _Name_Stub or _Name_Tie pattern and cannot already be loaded. isLocal
 * can be forced to false, and EJB proxies are swapped for their marshalled form when written and
 * back when read. Static helpers derive stub, tie and implementation names and move Serializable
 * values as length-prefixed Java serialization bytes.
 */
package com.fensalor.corba.rmi;

import com.fensalor.corba.ORBFactory;
import com.fensalor.corba.plugin.sun.orb15.ORBFactoryImpl;
import com.fensalor.corba.rmi.generator.StubGenerator;
import com.fensalor.ejb.container.EJBObjectProxy;
import com.fensalor.ejb.container.MarshalledEJBObjectProxy;
import com.fensalor.util.DynamicClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.UtilDelegate;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class Util implements UtilDelegate {
	//~ Instance fields ========================================================
	
	private UtilDelegate utilDelegate;
	/**
	 * Set when the ORB factory is one of the two ORBFactoryImpl types; when set, isLocal always
	 * answers false without asking the delegate.
	 */
	private boolean NoLocalInvocation;
	
	
	//~ Static fields/initializers =============================================
	
	private static Util singleton;
	
    public static final String STUB_PREFIX = "_";
    public static final String STUB_SUFFIX = "_Stub";
    public static final String IDL_STUB_SUFFIX = "Stub";
    public static final String TIE_SUFFIX = "_Tie";
    /**
     * Names in the java or javax packages get this extra prefix; for example, javax.ejb.EJBHome
     * gives org.omg.stub.javax.ejb._EJBHome_Stub.
     */
    public static final String STUB_PACKAGE_PREFIX = "org.omg.stub.";


	//~ Constructors ===========================================================
	
	private Util(UtilDelegate delegate, boolean noLocalInvocation) {
		utilDelegate = delegate;
		this.NoLocalInvocation = noLocalInvocation;
	}

	/**
	 * Builds the singleton once under the class lock, and later calls return it at once. If any
	 * step in the privileged block throws, the trace is printed and null is returned, so the next
	 * call tries again.
	 */
	public synchronized static Util getInstance() {
		if (singleton != null) {
			return singleton;
		}

		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				try {
					Class cls = Class.forName("javax.rmi.CORBA.Util");
					// Reads the static utilDelegate field of javax.rmi.CORBA.Util through
					// reflection, so this instance can keep the current delegate as a fallback and
					// then take its place.
					Field f = cls.getDeclaredField("utilDelegate");
					f.setAccessible(true);
					
					//
					// Get default RMI-IIOP implementation.
                    //
					ORBFactory factory = ORBFactory.getInstance();
					UtilDelegate delegate = factory.getUtilDelegate();

                    // Fall back to the delegate currently installed in
                    // javax.rmi.CORBA.Util.
                    if (delegate == null) 
                        delegate = (UtilDelegate)f.get(null);
                    
                    // Local invocation is disabled for the Fensalor ORB factories.
                    boolean noLLI = false;
                    if (factory instanceof ORBFactoryImpl ||
                        factory instanceof com.fensalor.corba.plugin.ee.ORBFactoryImpl)
                    	noLLI = true;
                    
					singleton = new Util(delegate, noLLI);
					// From here on, static calls on javax.rmi.CORBA.Util reach this object, which
					// forwards them to the saved delegate.
					f.set(null, singleton);
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}
		});

		return singleton;
	}


	//~ Methods ================================================================
	
	public static String stubName(String className) {
        // For example, a.b.Foo gives a.b._Foo_Stub; the org.omg.stub. prefix is added only for
        // java and javax names.
        String s = getStubNameFor(className);
        if (hasOffendingPrefix(s)) {
            s = STUB_PACKAGE_PREFIX + s;
        }
        return s;
    }
	
    public static String getStubNameFor(String className) {
        return prefix(className) + STUB_PREFIX +
            suffix(className) + STUB_SUFFIX;
    }

    public static String tieName(String implName) {
        String s = getTieNameFor(implName);
        if (hasOffendingPrefix(s)) {
            s = STUB_PACKAGE_PREFIX + s;
        }
        return s;
    }
    
    public static String getTieNameFor(String className) {
        return prefix(className) + STUB_PREFIX +
            suffix(className) + TIE_SUFFIX;
    }

    /**
     * Same shape, but with Stub instead of _Stub: a.b.Foo gives a.b._FooStub. No package prefix is
     * added here.
     */
    public static String idlStubName(String className) {
        return prefix(className) + STUB_PREFIX +
            suffix(className) + IDL_STUB_SUFFIX;
    }

    /**
     * Reverses stubName and tieName. It drops a leading org.omg.stub., then the underscore and the
     * _Stub or _Tie ending of the simple name, so a.b._Foo_Stub gives a.b.Foo. Any other shape
     * gives null, which loadClass reads as "not a generated class".
     */
    public static String implName(String className) {
        if (className.startsWith(STUB_PACKAGE_PREFIX)) {
            className = className.substring(STUB_PACKAGE_PREFIX.length());
        }
        String prefix = prefix(className);
        String suffix = suffix(className);
        if (suffix.startsWith(STUB_PREFIX)) {
            if (suffix.endsWith(STUB_SUFFIX)) {
                return prefix +
                    suffix.substring(STUB_PREFIX.length(),
                                     suffix.length() - STUB_SUFFIX.length());
            } else if (suffix.endsWith(TIE_SUFFIX)) {
                return prefix +
                    suffix.substring(STUB_PREFIX.length(),
                                     suffix.length() - TIE_SUFFIX.length());
            }
        }
        return null;
    }

    public static boolean hasOffendingPrefix(String className) {
        return (className.startsWith("java.") ||
                className.equals("java")      ||
                className.startsWith("javax.")||
                className.equals("javax"));
    }

    /**
     * Splits at the first $ if there is one, otherwise at the last dot, and keeps the separator:
     * a.b.Foo gives a.b. and a.b.Outer$Inner gives a.b.Outer$. With neither character the index is
     * -1 and the prefix is empty.
     */
    public static String prefix(String className) {
        int index = className.indexOf('$');
        if (index < 0) {
            index = className.lastIndexOf('.');
        }
        return className.substring(0, index + 1);
    }
    
    /**
     * The part after the split point chosen as in prefix, or the whole name when there is no
     * separator.
     */
    public static String suffix(String className) {
        int index = className.indexOf('$');
        if (index < 0) {
            index = className.lastIndexOf('.');
        }
        return className.substring(index + 1);
    }

    /**
     * Plain names are checked against the primitive type names and then passed to the delegate.
     * Stub and tie names are first tried in the DynamicClassLoader on the current thread. Only if
     * that fails is the implementation class loaded and a stub or tie generated for it.
     */
    public Class loadClass(final String className, String remoteCodebase,
                           ClassLoader loader) throws ClassNotFoundException
    {
        final String implClassName = implName(className);
        if (implClassName == null) {
            // not a generated stub
            Class cl = loadPrimitiveClass(className);
            if (cl != null) {
                return cl;
            }
            return utilDelegate.loadClass(className, remoteCodebase, loader);
        }

        DynamicClassLoader dcl = (DynamicClassLoader)
            AccessController.doPrivileged(new GetContextLoaderAction());
        try {
            return dcl.loadClass(className);
        } catch (ClassNotFoundException ex) {
            final Class implClass =
                utilDelegate.loadClass(implClassName, remoteCodebase, loader);
            // No stub or tie is generated for subclasses of java.rmi.server.RemoteObject; the name
            // is reported as not found instead.
            if (RemoteObject.class.isAssignableFrom(implClass)) {
                throw new ClassNotFoundException(className);
            }
            // A final copy of the loader so the anonymous action can use it.
            final DynamicClassLoader dcl2 = dcl;
            Class gen = (Class) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {

					byte[] def;
					// Since implName returned non-null, a name not ending in _Stub must end in
					// _Tie, so it gets a tie.
					if (className.endsWith(Util.STUB_SUFFIX)) {
						def = StubGenerator.generateStub(implClass, className);
					} else {
						def = StubGenerator.generateTie(implClass, className);
					}

					if (def == null) {
						return null;
					}
					// Defines the generated bytes under the requested name, using the
					// implementation class's protection domain.
					return dcl2.addClass(
						className, def, implClass.getProtectionDomain());
                }
            });
            if (gen == null) {
                throw new ClassNotFoundException(className + ": class generation failed");
            }
            return gen;
        }
    }

    /**
     * Resolves the eight primitive type names other than void to their Class objects; any other
     * name gives null.
     */
    private Class loadPrimitiveClass(String className) {
        if ("int".equals(className)) {
            return Integer.TYPE;
        } else if ("short".equals(className)) {
            return Short.TYPE;
        } else if ("long".equals(className)) {
            return Long.TYPE;
        } else if ("byte".equals(className)) {
            return Byte.TYPE;
        } else if ("float".equals(className)) {
            return Float.TYPE;
        } else if ("double".equals(className)) {
            return Double.TYPE;
        } else if ("char".equals(className)) {
            return Character.TYPE;
        } else if ("boolean".equals(className)) {
            return Boolean.TYPE;
        }
        return null;
    }

    /**
     * Layout: a CORBA long byte count, then the Java-serialised bytes of the value. readValueOpt
     * reads the same layout, and I/O failures on either side become MARSHAL exceptions.
     */
    public static void writeValueOpt(OutputStream out, Serializable value) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            new ObjectOutputStream(bout).writeObject(value);
            byte[] bytes = bout.toByteArray();
            out.write_long(bytes.length);
            out.write_octet_array(bytes, 0, bytes.length);
        } catch (IOException ex) {
            throw new MARSHAL(ex.toString());
        }
    }

    public static Serializable readValueOpt(InputStream in) {
        try {
            int len = in.read_long();
            // The length comes straight from the stream, so a negative count makes this allocation
            // throw before anything is read.
            byte[] bytes = new byte[len];
            in.read_octet_array(bytes, 0, len);
            ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
            // ValueInputStream retries classes that the default resolution cannot find through
            // javax.rmi.CORBA.Util.loadClass, and it connects any stubs to this stream's ORB.
            return (Serializable)
                new ValueInputStream(bin, in.orb()).readObject();
        } catch (IOException ex) {
            throw new MARSHAL(ex.toString());
        } catch (ClassNotFoundException ex) {
            throw new MARSHAL(ex.toString());
        }
    }

    /**
	Used to unexport (deactivate) a target from the ORB.
    */
    public void unexportObject(Remote target) throws NoSuchObjectException {
        utilDelegate.unexportObject(target);
    }

    /**
	Return true if the server is executing in the same VM as the client.
	Always false when local invocation is disabled.
    */
    public boolean isLocal(Stub stub) throws RemoteException {
    	if (NoLocalInvocation) {
    		return false;
    	}
    	
        return utilDelegate.isLocal(stub);
    }

    /**
        Creates an object that implements the ValueHandler interface.
    */
    public ValueHandler createValueHandler() {
        return utilDelegate.createValueHandler();
    }

    public Object readAny(InputStream in) {
    	Object obj = utilDelegate.readAny(in);
    	// Reverses writeAny: a marshalled EJB proxy read from the stream is turned back into its
    	// live proxy.
    	if (obj instanceof MarshalledEJBObjectProxy) {
    		obj = ((MarshalledEJBObjectProxy) obj).getProxy();
    	}
    	return obj;
    }

    public void writeAny(OutputStream out, Object obj) {
        if (obj instanceof EJBObjectProxy) {
            // EJB proxies are replaced by the result of _marshal before the delegate writes them,
            // and readAny undoes this.
            obj = ((EJBObjectProxy) obj)._marshal();
        }
        utilDelegate.writeAny(out, obj);
    }
    
    public void writeAbstractObject(OutputStream out, Object obj) {
    	utilDelegate.writeAbstractObject(out, obj);
    }
    
    public void writeRemoteObject(OutputStream out, Object obj) {
    	utilDelegate.writeRemoteObject(out, obj);
    }
    
    public String getCodebase(Class clz) {
    	return utilDelegate.getCodebase(clz);
    }
    
    /**
	Registers a Tie with a target on the ORB so that requests can be
	processed for that target.
    */
    public void registerTarget(Tie tie, Remote target) {
        utilDelegate.registerTarget(tie, target);
    }
    
    /**
	Maps a Throwable to a RemoteException for throwing to clients.
    */
    public RemoteException wrapException(Throwable obj) {
        return utilDelegate.wrapException(obj);
    }

    public RemoteException mapSystemException(SystemException ex) {
        return utilDelegate.mapSystemException(ex);
    }

    /**
	Get the corresponding Tie for the given target.
    */
    public Tie getTie(Remote target) {
        return utilDelegate.getTie(target);
    }

    /**
	Used for copying a single object.
    */
    public Object copyObject(Object object, ORB orb)
        throws RemoteException
    {
        return utilDelegate.copyObject(object, orb);
    }
    
    public Object[] copyObjects(Object[] objects, ORB orb)
        throws RemoteException
    {
        return utilDelegate.copyObjects(objects, orb);
    }

	//~ Inner Classes ==========================================================
	
    private static class ValueInputStream extends ObjectInputStream {
        private ORB orb;

        public ValueInputStream(java.io.InputStream in, ORB orb)
            throws IOException
        {
            super(in);
            this.orb = orb;
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    // resolveObject is only called after this is enabled; it runs privileged
                    // because under a security manager it needs the enableSubstitution
                    // serialisation permission.
                    enableResolveObject(true);
                    return null;
                }
            });
        }

        protected Class resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException
        {
            try {
                return super.resolveClass(desc);
            } catch (ClassNotFoundException ex) {
                // This goes through the installed delegate, which is this class once getInstance
                // has run, so stub and tie names can be generated here too.
                return javax.rmi.CORBA.Util.loadClass(
                    desc.getName(), null, null);
            }
        }

        protected Object resolveObject(Object obj) throws IOException {
            // Stubs arrive from serialisation unconnected; connecting them to the ORB of the
            // source stream makes them usable for calls.
            if (obj instanceof Stub) {
                ((Stub) obj).connect(orb);
            }
            return obj;
        }
    }

    /**
     * Returns the nearest DynamicClassLoader in the context loader's parent chain. If there is
     * none, it wraps the context loader in a new one and sets it as the thread's context loader,
     * so later calls on the same thread reuse it.
     */
    private static class GetContextLoaderAction implements PrivilegedAction {
        public Object run() {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            for (ClassLoader cl = loader; cl != null; cl = cl.getParent()) {
                if (cl instanceof DynamicClassLoader) {
                    return cl;
                }
            }
            DynamicClassLoader dcl = new DynamicClassLoader(loader);
            Thread.currentThread().setContextClassLoader(dcl);
            return dcl;
        }
    }
}
