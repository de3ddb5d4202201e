/*
 * Builds and holds the deployment model of one session bean from its XML descriptor and answers
 * runtime questions about it. readXml reads the common bean parts first, then the session-specific
 * elements gated by the module's EJB version, then the transaction type, and finally the remaining
 * common parts. Remove-method and concurrent-method entries are merged by bean method as they are
 * added. Lookups pick the entry whose match weight against a reflected method is highest.
 * Monitoring counts come from the object returned by getStats, cast to the session stats types.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.ejb.container.SessionBeanStats;
import com.fensalor.ejb.container.StatefulSessionBeanStats;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;

/**
 * Session Bean 的部署描述符
 */
public class SessionBeanModel extends EJBModel implements SessionBeanModelMBean {

    /**
     * Null until readXml reads a session-type element.
     */
    SessionType sessionType = null;
    boolean isBMT;
    boolean initOnStartup;
    boolean isBMC;
    /**
     * Keeps depends-on entries in insertion order and drops ones that DependsOnDesc equality
     * treats as the same.
     */
    LinkedHashSet<DependsOnDesc> dependsOnEjbList = new LinkedHashSet<DependsOnDesc>();
    RemoveMethod[] removeMethods = new RemoveMethod[0];
    ConcurrentMethod[] concurrentMethods = new ConcurrentMethod[0];
    private Timeout statefulTimeout;

    private static StringManager sm = StringManager.getManager();

    /**
     * Constructs a <code>SessionBeanModel</code> object.
     *
     * @param module 该 Session Bean 所属的 EJB 模块
     */
    public SessionBeanModel(EJBModule module) {
        super(module);
    }

    /**
     * Constructs a <code>SessionBeanModel</code> object.
     *
     * @param module 该 Session Bean 所属的 EJB 模块
     * @param xml 包含该 Session Bean 配置信息的 XML 输入流
     */
    public SessionBeanModel(EJBModule module, XmlReader xml)
            throws IOException, ScanException {
        super(module);
        readXml(xml);
    }

    @Override
    public String getJ2eeType() {
        // Needs sessionType to be set: Stateful gives "StatefulSessionBean", while a null
        // sessionType throws NullPointerException.
        return sessionType.toString() + "SessionBean";
    }

    @Override
    public String getType() {
        return "Session";
    }

    /**
     * Returns the session type for this session bean.
     */
    public SessionType getSessionType() {
        return sessionType;
    }

    public boolean isStateless() {
        return sessionType == SessionType.Stateless;
    }

    public boolean isStateful() {
        return sessionType == SessionType.Stateful;
    }

    public boolean isSingleton() {
        return sessionType == SessionType.Singleton;
    }

    @Override
    public boolean isBeanManagedTx() {
        return isBMT;
    }

    public boolean isBeanManagedConcurrency() {
        return isBMC;
    }

    public void setStatefulTimeout(Timeout timeout) {
        this.statefulTimeout = timeout;
    }

    public Timeout getStatefulTimeout() {
        return statefulTimeout;
    }

    public RemoveMethod[] getRemoveMethods() {
        return removeMethods;
    }

    public void addRemoveMethod(RemoveMethod rm) {
        // Null means the new entry leaves retain-if-exception unspecified, so existing values are
        // left untouched.
        Boolean retain = rm.getRetainIfException();
        // An entry for an equal bean method is updated in place rather than duplicated.
        for (RemoveMethod r : removeMethods) {
            if (rm.getBeanMethod().equals(r.getBeanMethod())) {
                if (retain != null)
                    r.setRetainIfException(retain);
                return;
            }
        }
        // Otherwise a specified retain value is also copied onto existing entries that the new
        // bean method matches, and then the new entry is appended.
        if (retain != null) {
            for (RemoveMethod r : removeMethods) {
                if (rm.getBeanMethod().match(r.getBeanMethod()))
                    r.setRetainIfException(retain);
            }
        }
        removeMethods = Utils.addToList(removeMethods, rm);
    }

    public RemoveMethod getRemoveMethod(Method m, int intf) {
        RemoveMethod r = null;
        // Starts below any valid weight, and -1 from match means no match. The strict > keeps the
        // earliest entry on ties: weights -1, 2, 2 select the second entry. Returns null when
        // nothing matches.
        int max = -1;
        for (RemoveMethod rm : removeMethods) {
            int w = rm.getBeanMethod().match(m, intf);
            if (w != -1 && w > max) {
                max = w;
                r = rm;
            }
        }
        return r;
    }

    public void addConcurrentMethod(ConcurrentMethod method) {
        // Merges by equal bean method; only non-null read-lock and access-timeout values overwrite
        // the existing entry.
        for (ConcurrentMethod cm : concurrentMethods) {
            if (method.getBeanMethod().equals(cm.getBeanMethod())) {
                if (method.getReadLock() != null)
                    cm.setReadLock(method.getReadLock());
                if (method.getAccessTimeout() != null)
                    cm.setAccessTimeout(method.getAccessTimeout());
                return;
            }
        }
        concurrentMethods = Utils.addToList(concurrentMethods, method);
    }

    public ConcurrentMethod findConcurrentMethod(Method m) {
        int max = -1;
        ConcurrentMethod r = null;
        for (ConcurrentMethod c : concurrentMethods) {
            // Passes this bean's name and matches against any interface; selection follows the
            // same highest-weight rule as getRemoveMethod.
            int w = c.getBeanMethod().match(name, m, EJBMethod.ANY_INTF);
            if (w != -1 && w > max) {
                max = w;
                r = c;
            }
        }
        return r;
    }

    public long getMethodReadyCount() {
        SessionBeanStats stats = (SessionBeanStats)getStats();
        // Zero when no stats object is present.
        return stats == null ? 0 : stats.getMethodReadyCount().getCurrent();
    }

    public long getPassiveCount() {
        // Only stateful beans report passivated instances; the cast below relies on this check.
        if (sessionType != SessionType.Stateful)
            return 0;
        StatefulSessionBeanStats stats = (StatefulSessionBeanStats)getStats();
        return stats == null ? 0 : stats.getPassiveCount().getCurrent();    
    }

    @Override
    public void readXml(XmlReader xml)
            throws IOException, ScanException {
        readXml_1(xml);

        // The steps below read the descriptor in sequence, so their order mirrors the element
        // order. The session type is matched case-insensitively and also stored as a property, and
        // any other value fails with the reader's location.
        String iname = xml.peekLeaf("session-type");
        if (iname != null) {
            setProperty("session-type", iname);
            if (iname.equalsIgnoreCase("Stateless"))
                sessionType = SessionType.Stateless;
            else if (iname.equalsIgnoreCase("Stateful"))
                sessionType = SessionType.Stateful;
            else if (iname.equalsIgnoreCase("Singleton"))
                sessionType = SessionType.Singleton;
            else
                throw new ScanException(sm.get("INVALID_SESSION_TYPE"),
                        xml.getLocator());
        }

        // Stateful timeout, init-on-startup, concurrency management, concurrent methods and
        // depends-on are read only when the minor version is at least 1. Timeout, init and remove
        // methods are read for any major version of 3 or more.
        if (module.getMajorVersion() >= 3) {
            if (module.getMinorVersion() >= 1) {
                if (xml.atStart("stateful-timeout")) {
                    statefulTimeout = new Timeout();
                    statefulTimeout.readXml(xml);
                }
            }
            readTimeoutMethod(xml);
            if (module.getMinorVersion() >= 1) {
                iname = xml.peekLeaf("init-on-startup");
                if (iname != null) {
                    if (iname.equalsIgnoreCase("True"))
                        initOnStartup = true;
                    else if (iname.equalsIgnoreCase("False"))
                        initOnStartup = false;
                    else
                        throw new ScanException(sm.get("INVALID_INIT_ON_STARTUP"),
                            xml.getLocator());
                }
                // "Container" clears and "Bean" sets bean-managed concurrency; when the element is
                // absent, the false default stays.
                iname = xml.peekLeaf("concurrency-management-type");
                if (iname != null) {
                    if (iname.equalsIgnoreCase("Container"))
                        isBMC = false;
                    else if (iname.equalsIgnoreCase("Bean"))
                        isBMC = true;
                    else
                        throw new ScanException(sm.get("INVALID_TRANSACTION_TYPE"),
                            xml.getLocator());
                }
                readConcurrentMethod(xml);
                readDependsOn(xml);
            }
            readInitMethod(xml);
            readRemoveMethod(xml);
        }

        // Read for every module version, after the version-specific elements.
        iname = xml.peekLeaf("transaction-type");
        if (iname != null) {
            setProperty("transaction-type", iname);
            if (iname.equalsIgnoreCase("Container"))
                isBMT = false;
            else if (iname.equalsIgnoreCase("Bean"))
                isBMT = true;
            else
                throw new ScanException(sm.get("INVALID_TRANSACTION_TYPE"),
                    xml.getLocator());
        }

        readXml_2(xml);
    }

    private void readConcurrentMethod(XmlReader xml) throws IOException, ScanException {
        // Handles repeated elements; each is merged through addConcurrentMethod, so a later entry
        // for the same bean method updates the earlier one.
        while (xml.atStart("concurrent-method")) {
            ConcurrentMethod method = new ConcurrentMethod();
            method.readXml(xml);
            addConcurrentMethod(method);
        }
    }

    private void readDependsOn(XmlReader xml) throws IOException, ScanException {
        if (!xml.atStart("depends-on"))
            return;
        xml.takeStart("depends-on");
        // The do-while requires at least one ejb-name inside depends-on.
        do {
            addDependsOn(xml.takeLeaf("ejb-name"));
        }
        while (xml.atStart("ejb-name"));
        xml.takeEnd("depends-on");
    }

    void addDependsOn(String... ejbNames) {
        for (String ejbName : ejbNames)
            dependsOnEjbList.add(new DependsOnDesc(this, ejbName));
    }

    public LinkedHashSet<DependsOnDesc> getDependsOnEjbList() {
        return dependsOnEjbList;
    }

    private void readInitMethod(XmlReader xml)
            throws IOException, ScanException {
        // Each init-method must contain a create-method followed by a bean-method, and the reader
        // is advanced through both.
        while (xml.atStart("init-method")) {
            EJBMethod create = new EJBMethod();
            EJBMethod bmethod = new EJBMethod();
            xml.takeStart("init-method");
            xml.takeStart("create-method");
            create.readNamedMethod(xml);
            xml.takeEnd("create-method");
            xml.takeStart("bean-method");
            bmethod.readNamedMethod(xml);
            xml.takeEnd("bean-method");
            xml.takeEnd("init-method");
        }
    }

    private void readRemoveMethod(XmlReader xml)
            throws IOException, ScanException {
        // Each remove-method is merged through addRemoveMethod, with the same rules as
        // programmatic additions.
        while (xml.atStart("remove-method")) {
            RemoveMethod rm = new RemoveMethod();
            rm.readXml(xml);
            addRemoveMethod(rm);
        }
    }

    @Override
    public void readConfig(XmlReader xml)
            throws IOException, ScanException {
        readConfig_1(xml);
        readConfig_2(xml);
    }

    @Override
    public void writeConfig(XmlWriter xml) throws IOException {
        // Wraps the shared config parts in a session element; readConfig reads the same two parts
        // without a wrapper.
        xml.writeStartTag("session");
        writeConfig_1(xml);
        writeConfig_2(xml);
        xml.writeEndTag("session");
    }

}
