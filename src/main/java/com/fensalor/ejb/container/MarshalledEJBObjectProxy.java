/*
 * Serializable handle that stands for a remote EJB object proxy, holding only class names, an IOR
 * string and a container name. On deserialization readResolve replaces it with a live proxy built
 * by getProxy. getProxy runs with privileges: it finds or installs a DynamicClassLoader, then
 * loads the remote interfaces. It loads or generates the adapter and proxy classes, creates the
 * proxy, and targets it at the CORBA object decoded from the IOR and narrowed to the adapter
 * class. The deployment class loader is looked up lazily by container name and cached.
 */
package com.fensalor.ejb.container;

import com.fensalor.corba.ORBManager;
import com.fensalor.ejb.EJBService;
import com.fensalor.ejb.generator.EJBProxyGenerator;
import com.fensalor.util.DynamicClassLoader;

import java.io.Serializable;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.ejb.EJBException;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.ORB;

public class MarshalledEJBObjectProxy implements Serializable {
    private String proxyName;
    private String adapterName;
    private String[] remoteInterfaces;
    private String remoteIOR;
    private String containerName;
    /**
     * Transient and filled lazily by getEjbClassLoader, so after deserialization it is looked up
     * again from the container name.
     */
    private transient ClassLoader ejbCL;

    public MarshalledEJBObjectProxy(String proxyName, String adapterName, String[] remoteInterfaces, String remoteIOR, String containerName) {
        this.proxyName = proxyName;
        this.adapterName = adapterName;
        this.remoteInterfaces = remoteInterfaces;
        this.remoteIOR = remoteIOR;
        this.containerName = containerName;
    }

    public Object getProxy() {
        try {
            // Checked exceptions thrown inside run arrive wrapped in PrivilegedActionException and
            // are rethrown below as EJBException carrying the original cause.
            return AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    DynamicClassLoader cl = getClassLoader();
                    Class[] ifClz = loadInterfaces(cl, remoteInterfaces);
                    Class adapterClz = loadAdapterClass(cl, adapterName, ifClz);
                    Class proxyClz = loadProxyClass(cl, proxyName, adapterClz,
                      ifClz);
                    EJBObjectProxy proxy = (EJBObjectProxy)proxyClz.newInstance();
                    proxy._setTarget(loadTarget(adapterClz, remoteIOR));
                    return proxy;
                }
            });
        } catch( PrivilegedActionException ex ) {
            throw new EJBException(ex.getException());
        }
    }

    /**
     * Serialization calls this on the deserialized handle and uses the live proxy in its place.
     */
    private Object readResolve() {
        return getProxy();
    }

    private DynamicClassLoader getClassLoader() {
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        ClassLoader cl = parent;

        // Walks from the thread's context loader up through its parents and reuses the first
        // DynamicClassLoader found.
        while( cl != null ) {
            if( cl instanceof DynamicClassLoader )
                return (DynamicClassLoader)cl;

            cl = cl.getParent();
        }

        cl = new DynamicClassLoader(parent);
        // With none found, a new one becomes the thread's context loader, and it stays installed
        // after this call.
        Thread.currentThread().setContextClassLoader(cl);
        return (DynamicClassLoader)cl;
    }

    /**
     * Load the given interfaces using the default classloader first,
     * then using the classloader of the EJB deployment.
     */
    private Class[] loadInterfaces(ClassLoader defCL, String[] remoteInterfaces) throws ClassNotFoundException {
        Class[] ifClz = new Class[remoteInterfaces.length];

        for( int i = 0; i < remoteInterfaces.length; i++ ) {
            try {
                ifClz[i] = defCL.loadClass(remoteInterfaces[i]);
            } catch( ClassNotFoundException ex ) {
                ClassLoader ejbCL = getEjbClassLoader();
                // With no deployment loader the class cannot be found.
                if( ejbCL == null )
                    throw ex;
                // A ClassNotFoundException from the deployment loader propagates to the caller.
                ifClz[i] = ejbCL.loadClass(remoteInterfaces[i]);
            }
        }

        return ifClz;
    }

    /**
     * Order: the default loader, then the deployment loader, and only if both fail, a class
     * generated from the interfaces and defined in the default loader.
     */
    private Class loadAdapterClass(DynamicClassLoader defCL, String adapterName, Class[] ifClz) throws ClassNotFoundException {
        // Try to load from the default classloader.
        try {
            return defCL.loadClass(adapterName);
        } catch( ClassNotFoundException ex ) { }

        // Try to load from the deployed classloader.
        try {
            ClassLoader ejbCL = getEjbClassLoader();
            if( ejbCL != null )
                return ejbCL.loadClass(adapterName);
        } catch( ClassNotFoundException ex ) { }

        // (re)create the adapter class using the default classloader.
        byte[] code = EJBProxyGenerator.generateAdapter(adapterName, ifClz);
        return defCL.addClass(adapterName, code);
    }

    private Class loadProxyClass(DynamicClassLoader defCL, String proxyName, Class adapterClz, Class[] ifClz) throws ClassNotFoundException {
        // Try to load from the default classloader.
        try {
            return defCL.loadClass(proxyName);
        } catch( ClassNotFoundException ex ) { }

        // Try to load from the deployed classloader.
        try {
            ClassLoader ejbCL = getEjbClassLoader();
            if( ejbCL != null )
                return ejbCL.loadClass(proxyName);
        } catch( ClassNotFoundException ex ) { }

        // (re)create the proxy class using the default classloader.
        byte[] code = EJBProxyGenerator.generateProxy(proxyName, adapterClz, ifClz);
        return defCL.addClass(proxyName, code);
    }

    private EJBObjectAdapter loadTarget(Class<?> adapterClz, String remoteIOR) {
        try {
            ORB orb = ORBManager.getORB(null, -1);
            ClassLoader ejbCL = getEjbClassLoader();
            org.omg.CORBA.Object ejbObj = null;

            if( ejbCL != null ) {
                // The deployment loader is made the context loader while decoding and narrowing,
                // and the finally block restores the previous one.
                ClassLoader tcl = Thread.currentThread().getContextClassLoader();
                try {
                    Thread.currentThread().setContextClassLoader(ejbCL);
                    ejbObj = orb.string_to_object(remoteIOR);
                    return (EJBObjectAdapter)PortableRemoteObject.narrow(ejbObj, adapterClz);
                } catch( java.lang.NoClassDefFoundError ex ) {
                    // Retry below with the original context classloader.
                } finally {
                    Thread.currentThread().setContextClassLoader(tcl);
                }
            }

            // If decoding succeeded but narrow threw NoClassDefFoundError, the decoded object is
            // reused and only the narrow is retried.
            if( ejbObj == null )
                ejbObj = orb.string_to_object(remoteIOR);

            return (EJBObjectAdapter)PortableRemoteObject.narrow(ejbObj, adapterClz);
        } catch( UnknownHostException ex ) {
            throw new EJBException(ex);
        }
    }

    private ClassLoader getEjbClassLoader() {
        // If the service or the container is not available, the field stays null and the lookup is
        // tried again on the next call.
        if( ejbCL == null && containerName != null ) {
            EJBManager ejbManager = EJBService.getEJBManager();
            if( ejbManager != null ) {
                Container container = ejbManager.getContainer(containerName);
                if( container != null )
                    ejbCL = container.getClassLoader();
            }
        }

        return ejbCL;
    }
}
