/*
 * Resolves a JNDI reference against the calling thread's current invocation: the reference's name
 * address selects a NamedObject from that invocation's environment, and that object's injected
 * value for the invoking component is returned.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * 对象工厂，提供注入对象的创建
 */
public class InjectedObjectFactory implements ObjectFactory {
    public InjectedObjectFactory() { }

    public Object getObjectInstance(Object reference, Name jndiName,
				    Context context, Hashtable env)
        throws Exception {

	Invocation inv = InvocationContext.currentInvocation();
	// Outside an invocation there is no environment to search, so the lookup fails.
	if (inv == null)
	    throw new NamingException("Name out of environment scope.");

	String name = (String)((Reference)reference).get("name").getContent();
	NamedObject no = inv.getEnvContext().getNamedObject(name);
	if (no == null)
	    throw new NameNotFoundException(name);

	return no.getInjectedObject(inv.getComponent());
    }
}
