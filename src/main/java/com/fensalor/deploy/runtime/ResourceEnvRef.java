/*
 * Models a resource-env-ref, a named reference whose type decides how it is bound and injected.
 * Container-provided types are recognised both in the constructor and in readXml, and each is
 * given a fixed java:comp name. getObject turns a resolved reference into a JNDI Reference handled
 * by RefObjectFactory. getInjectedObject builds or selects the value from obj for the known types
 * and falls back to the superclass for the rest.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.ejb.container.Context;
import com.fensalor.ejb.container.SessionContextImpl;
import com.fensalor.ejb.container.UserTransactionImpl;
import com.fensalor.ejb.timer.TimerServiceImpl;
import com.fensalor.naming.jndi.factories.RefObjectFactory;
import com.fensalor.server.Config;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.ws.invocation.WebServiceContextImpl;

import java.io.IOException;

import javax.ejb.EJBContext;
import javax.ejb.MessageDrivenContext;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

public class ResourceEnvRef extends NamedObject
{
    ResourceEnvRef() {}

    public ResourceEnvRef(String name, String type) {
        super(name, type);
        checkResourceType(type);
    }

    /**
     * Returns null until the reference has been resolved; after that the JNDI name is carried as
     * the url address.
     */
    public Object getObject() {
        if (!isResolved()) {
            return null;
        } else {
            return new Reference(getType(),
                                 new StringRefAddr("url", getJndiName()),
                                 RefObjectFactory.class.getName(), null);
        }
    }

    /**
     * The three EJB context types pass obj through only when it implements the requested
     * interface; for example, a MessageDrivenContext asked for as a SessionContext yields null.
     */
    public Object getInjectedObject(Object obj) throws Exception {
        String type = getType();
        if (type.equals("javax.ejb.EJBContext")) {
            if (obj instanceof EJBContext) {
                return obj;
            } else {
                return null;
            }
        } else if (type.equals("javax.ejb.SessionContext")) {
            if (obj instanceof SessionContext) {
                return obj;
            } else {
                return null;
            }
        } else if (type.equals("javax.ejb.MessageDrivenContext")) {
            if (obj instanceof MessageDrivenContext) {
                return obj;
            } else {
                return null;
            }
        } else if (type.equals("javax.ejb.TimerService")) {
            if (obj instanceof Context) {
                return new TimerServiceImpl((Context) obj);
            } else {
                return null;
            }
        } else if (type.equals("javax.transaction.UserTransaction")) {
            // Sources are tried in order: a new transaction bound to obj when it is a container
            // Context, then the configured instance, then a JNDI lookup of the same java:comp name
            // that checkResourceType assigns.
            if (obj instanceof Context) {
                return new UserTransactionImpl((Context) obj, Config.getTransactionManager());
            } else if (Config.getUserTransaction() != null) {
                return Config.getUserTransaction();
            } else {
                return new InitialContext().lookup("java:comp/UserTransaction");
            }
        } else if (type.equals("javax.transaction.TransactionSynchronizationRegistry")) {
            return Config.getTransactionSynchronizationRegistry();
        } else if (type.equals("javax.xml.ws.WebServiceContext")) {
            // A session bean context yields the web service context held by its container's EJB
            // model, while an existing WebServiceContextImpl is returned as it is.
            if (obj instanceof SessionContextImpl) {
                return ((SessionContextImpl) obj).getContainer().getEJBModel().getWebServiceContext();
            } else if (obj instanceof WebServiceContextImpl) {
                return obj;
            } else {
                return null;
            }
        } else {
            return super.getInjectedObject(obj);
        }
    }

    public void readXml(XmlReader xr) throws IOException, ScanException
    {
        // <!ELEMENT resource-env-ref 
        //      (description?, resource-env-ref-name, resource-env-ref-type, injection-target*)>
        //
        // <!ELEMENT resource-env-ref-name (#PCDATA)>
        // <!ELEMENT resource-env-ref-type (#PCDATA)>
        xr.takeStart("resource-env-ref");
        Descriptor.skipDescription(xr);
        this.name = xr.takeLeaf("resource-env-ref-name");
        this.type = xr.takeLeaf("resource-env-ref-type");
        // Run after the type is read, so container resources get their fixed JNDI name; types not
        // listed here are left untouched.
        checkResourceType(this.type);
        readInjections(xr);
        xr.takeEnd("resource-env-ref");
    }

    /**
     * All three EJB context types share java:comp/EJBContext; which object is actually injected is
     * decided later by getInjectedObject.
     */
    private void checkResourceType(String type) {
        if (type.equals("javax.transaction.UserTransaction")) {
            // 这是容器自带的资源，生成名称然后进行关联
            setJndiName("java:comp/UserTransaction");
        } else if (type.equals("javax.transaction.TransactionSynchronizationRegistry")) {
            setJndiName("java:comp/TransactionSynchronizationRegistry");
        } else if (type.equals("javax.ejb.TimerService")) {
            setJndiName("java:comp/TimerService");
        } else if (type.equals("javax.ejb.EJBContext") ||
                   type.equals("javax.ejb.SessionContext") ||
                   type.equals("javax.ejb.MessageDrivenContext")) {
            setJndiName("java:comp/EJBContext");
        }
    }
}
