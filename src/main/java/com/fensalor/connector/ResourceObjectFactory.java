package com.fensalor.connector;

import com.fensalor.server.Config;

import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Resolves the Reference that a JCAResource binds: its "name" address is the object name of the
 * resource, whose connection factory object is returned.
 */
public class ResourceObjectFactory implements ObjectFactory {

    public ResourceObjectFactory() {
    }

    public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env)
        throws Exception
    {
        if (!(obj instanceof Reference))
            return null;
        RefAddr addr = ((Reference) obj).get("name");
        if (addr == null)
            return null;
        MBeanServer server = Config.getMBeanServer();
        return server.getAttribute(new ObjectName((String) addr.getContent()),
                                   "ConnectionFactoryObject");
    }
}
