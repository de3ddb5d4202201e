package com.fensalor.naming.jndi;

import javax.naming.NameClassPair;
import javax.naming.NamingException;

/**
 * Backend of a TransientContext: a flat table of single-atom names. A subcontext is itself a
 * ContextProvider, which TransientContext wraps when it is looked up.
 */
public interface ContextProvider {

    /**
     * Returns the object bound to the atom name; NameNotFoundException when none is bound.
     */
    Object lookup(String name) throws NamingException;

    NameClassPair[] list() throws NamingException;

    boolean isEmpty() throws NamingException;

    void bind(String name, Object obj) throws NamingException;

    void rebind(String name, Object obj) throws NamingException;

    void unbind(String name) throws NamingException;

    ContextProvider createSubcontext(String name) throws NamingException;

    void destroySubcontext(String name) throws NamingException;

    void close();
}
