/*
 * JNDI object factory that turns a reference to a stateful container into a proxy, made directly
 * by the local container when present, otherwise through the remote factory found by IOR.
 */
package com.fensalor.ejb.container;

import com.fensalor.ejb.EJBService;
import com.fensalor.naming.jndi.factories.ORBObjectFactory;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.ORB;

public class EJBObjectProxyFactory extends ORBObjectFactory {
    public Object getObjectInstance(Object obj, Name name, javax.naming.Context nameCtx,
            Hashtable env) throws Exception {
        
        try {
            // The reference carries the container name and, optionally, the factory IOR and a
            // localBean marker.
            Reference ref = (Reference)obj;
            RefAddr containerAddr = ref.get("container");
            RefAddr factoryIorAddr = ref.get("factoryIOR");
            RefAddr localBeanAddr = ref.get("localBean");
            String containerName = (String)containerAddr.getContent();

            // if we are on the same server as the containerName, we can get the
            // container object directly.
            EJBService ejbService = EJBService.getInstance();
            if (ejbService != null) {
                Container container = ejbService.getContainer(containerName);
                // When the container is local: with no factory IOR, the localBean marker picks a
                // local bean object over a business local proxy; with an IOR, the remote proxy is
                // still made here without an ORB round trip.
                if (container != null && container instanceof StatefulContainer) {
                    if (factoryIorAddr == null) {
                        if (localBeanAddr == null) {
                            return ((StatefulContainer)container).createBusinessLocalObjectProxy();
                        } else {
                            return ((StatefulContainer)container).createLocalBeanProxy().getLocalBeanObject();
                        }
                    } else {
                        return ((StatefulContainer)container).createBusinessRemoteObjectProxy();
                    }
                }
            }

            // With no factory IOR and no local stateful container there is no way to reach the
            // bean, so the name counts as not found.
            if (factoryIorAddr == null) {
                throw new NameNotFoundException(name == null ? null : name.toString());
            }

            String factoryIOR = (String)factoryIorAddr.getContent();
            // The stringified factory IOR is turned into a CORBA object through the ORB and
            // narrowed to EJBObjectFactory before the remote create call.
            ORB orb = getORB(ref, env);
            org.omg.CORBA.Object corbaObj = orb.string_to_object(factoryIOR);
            EJBObjectFactory factory = (EJBObjectFactory)PortableRemoteObject.narrow(
                    corbaObj, EJBObjectFactory.class);
            return factory.createEJBObject(containerName);
        } catch (Exception e) {
            throw e;
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            NamingException en = new NamingException(t.getMessage());
            en.initCause(t);
            throw en;
        }
    }
}
