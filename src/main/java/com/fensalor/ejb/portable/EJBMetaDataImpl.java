/*
 * Keeps the home and the class and kind facts of one enterprise bean, all set once by the
 * constructor, and hands them back on request. The home is stored as a plain Object and is
 * narrowed to a home type only when it is asked for.
 */
package com.fensalor.ejb.portable;

import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.rmi.PortableRemoteObject;

/**
 * The meta-data of an enterprise bean, as its home gives it to clients.
 */
public class EJBMetaDataImpl implements EJBMetaData, Serializable {
    private static final long serialVersionUID = 1L;

    private Object home;
    private Class homeClass;
    private Class remoteClass;
    private Class primaryKeyClass;
    private boolean session;
    private boolean statelessSession;

    public EJBMetaDataImpl(EJBHome home, Class homeClass, Class remoteClass,
                           Class primaryKeyClass, boolean session, boolean statelessSession) {
        this.home = home;
        this.homeClass = homeClass;
        this.remoteClass = remoteClass;
        this.primaryKeyClass = primaryKeyClass;
        this.session = session;
        this.statelessSession = statelessSession;
    }

    public EJBHome getEJBHome() {
        // With no home class given, the stub is narrowed to EJBHome itself, so a caller still gets
        // a generic home.
        return (EJBHome)PortableRemoteObject.narrow(home, homeClass != null ? homeClass : EJBHome.class);
    }

    public Class getHomeInterfaceClass() {
        return homeClass;
    }

    public Class getRemoteInterfaceClass() {
        return remoteClass;
    }

    /**
     * A session bean has no primary key.
     */
    public Class getPrimaryKeyClass() {
        // The check reads only the session flag, so session metadata built with a key class still
        // throws here.
        if (session)
            throw new RuntimeException("A session bean has no primary key class");
        return primaryKeyClass;
    }

    public boolean isSession() {
        return session;
    }

    public boolean isStatelessSession() {
        return statelessSession;
    }
}
