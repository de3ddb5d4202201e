/*
 * Provides a read-only TransientContext that resolves what it returns. decodeObject passes each
 * object through NamingManager.getObjectInstance, so a Reference such as those built by
 * ComponentContextProvider becomes the real object from its factory. Any result that is a
 * ContextProvider is wrapped in another UnmodifiableContext under its own namespace, which keeps
 * whole subtrees read-only. Every binding, renaming and subcontext operation, in both Name and
 * String forms, throws OperationNotSupportedException.
 */
package com.fensalor.naming.jndi.url.java;

import com.fensalor.naming.jndi.ContextProvider;
import com.fensalor.naming.jndi.TransientContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.NamingManager;

public class UnmodifiableContext extends TransientContext {
    public UnmodifiableContext(String namespace, ContextProvider provider, Hashtable env) {
        super(namespace, provider, env);
    }

    protected Object decodeObject(Object object, Name name) throws NamingException {
        try {
            // If no factory applies, getObjectInstance returns the object unchanged. A Reference
            // naming TransactionManagerFactory comes back as the ORB's transaction manager.
            object = NamingManager.getObjectInstance(object, name, this, env);
        } catch (NamingException e) {
            // NamingException and runtime exceptions pass through unchanged. Other checked
            // exceptions from a factory, such as the ORB's InvalidName, are wrapped as the root
            // cause, because this method can declare only NamingException.
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            NamingException ne = new NamingException();
            ne.setRootCause(e);
            throw ne;
        }

        // Wrapping happens after decoding, so a ContextProvider returned by a factory is wrapped
        // too. For example, ComponentContextProvider's "env" entry comes back as an
        // UnmodifiableContext.
        if (object instanceof ContextProvider)
            object = new UnmodifiableContext(getNamespaceFor(name), (ContextProvider) object, env);

        return object;
    }

    /**
     * Both the Name and String overloads are overridden, so neither path reaches an inherited
     * modifying implementation.
     */
    public void bind(Name name, Object value) throws NamingException {
        throw new OperationNotSupportedException("bind not supported");
    }

    public void bind(String name, Object value) throws NamingException {
        throw new OperationNotSupportedException("bind not supported");
    }

    public void rebind(Name name, Object value) throws NamingException {
        throw new OperationNotSupportedException("rebind not supported");
    }

    public void rebind(String name, Object value) throws NamingException {
        throw new OperationNotSupportedException("rebind not supported");
    }

    public void unbind(Name name) throws NamingException {
        throw new OperationNotSupportedException("unbind not supported");
    }

    public void unbind(String name) throws NamingException {
        throw new OperationNotSupportedException("unbind not supported");
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        throw new OperationNotSupportedException("rename not supported");
    }

    public void rename(String oldName, String newName) throws NamingException {
        throw new OperationNotSupportedException("rename not supported");
    }

    public void destroySubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException("destroySubcontext not supported");
    }

    public void destroySubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException("destroySubcontext not supported");
    }

    public Context createSubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException("createSubcontext not supported");
    }

    public Context createSubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException("createSubcontext not supported");
    }
}
