/*
 * Deserializes objects whose classes and proxy interfaces are looked up in a given class loader,
 * so classes visible only to that loader can be read.
 */
package com.fensalor.ejb.container;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Proxy;

/**
 * Reads what EJBObjectOutputStream wrote, resolving classes with the container's class loader.
 * The replaced CORBA objects, references and naming contexts resolve themselves.
 */
public final
class EJBObjectInputStream extends ObjectInputStream
{
    private final ClassLoader loader;

    public EJBObjectInputStream(InputStream in, ClassLoader loader) throws IOException {
        super(in);
        this.loader = loader;
    }

    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        try {
            // The class is found without initializing it. If the loader lacks it, the default
            // lookup is tried.
            return Class.forName(desc.getName(), false, loader);
        } catch (ClassNotFoundException ex) {
            return super.resolveClass(desc);
        }
    }

    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        // Every proxy interface must come from the loader: there is no fallback here, so a missing
        // interface throws ClassNotFoundException.
        Class<?>[] classes = new Class<?>[interfaces.length];
        for (int i = 0; i < interfaces.length; i++)
            classes[i] = Class.forName(interfaces[i], false, loader);
        return Proxy.getProxyClass(loader, classes);
    }
}
