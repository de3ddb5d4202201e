/*
 * Models one EJB module: it reads the ejb-jar descriptor and the server-specific configuration
 * into bean models, interceptors, CMP relations, security roles, method permissions, transaction
 * attributes and application exceptions, and can also find annotated beans by scanning class file
 * bytes. Loading sets up a module class loader, hands the file to the superclass load, and then
 * attaches a web service module unless a system property turns that off. readXml consumes
 * descriptor elements in schema order, and annotation discovery runs before the bean list is read
 * so that descriptor entries can overlay discovered beans. Lifecycle calls are forwarded to the
 * EJB service instance, and an owning web module, when set, supplies the URI, module name and
 * module context.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.ejb.EJBService;
import com.fensalor.ejb.container.EJBClassLoader;
import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.CMPException;
import com.fensalor.ejb.persistence.CMPExceptionListener;
import com.fensalor.ejb.persistence.CMRJoin;
import com.fensalor.ejb.persistence.PersistenceManagerFactory;
import com.fensalor.security.Role;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.FileUtil;
import com.fensalor.util.FileVisitor;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.Doctype;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;
import com.fensalor.xml.ws.deploy.runtime.WebServiceModule;
import com.fensalor.xml.ws.deploy.runtime.WebServiceModuleType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.interceptor.InvocationContext;
import javax.management.JMException;

/**
 * Holds the module's parsed state in arrays that start empty and grow by replacement through
 * Utils.addToList, so readers and lookups never need a null check on them.
 */
public class EJBModule extends J2EEModule implements EJBModuleMBean, EJBModelContainer {
    /**
     * Zero means no version has been set yet; initVersion and discoverModule test for zero before
     * filling in defaults, while readVersionInfo overwrites it from the descriptor.
     */
    private int              majorVersion;
    private int              minorVersion;
    /**
     * Starts true; readXml sets it from the metadata-complete attribute for version 3 and later,
     * and discoverModule clears it when no version is set. While false, interceptor reading also
     * looks at annotations.
     */
    private boolean	     metadataComplete = true;

    /**
     * Set by load(File, URL), initiazlieDynamic or setClassLoader, and used to load bean,
     * interceptor and callback classes named in the descriptor.
     */
    private DynamicClassLoader loader = null;
    /**
     * Bean names in this array are unique because addEjb refuses a second model with the same
     * name.
     */
    private EJBModel[]       ejbs = new EJBModel[0];
    private Interceptor[]    interceptors = new Interceptor[0];
    /**
     * Filled by interceptor bindings whose ejb-name is "*"; readInterceptorBindings later copies
     * these onto each bean that does not exclude defaults.
     */
    private Interceptor[]    defaultInterceptors = new Interceptor[0];
    private EJBRelation[]    relations = new EJBRelation[0];
    /**
     * Read from the cmp-resource element in readConfig; writeConfig writes it back only when it is
     * non-null.
     */
    private String           cmpResourceJndiName = null;
    private PersistenceManagerFactory pmf = null;
    private Role[]     	     securityRoles = new Role[0];
    private MethodTran[]     methodTrans = new MethodTran[0];
    private MethodPerm[]     methodPerms = new MethodPerm[0];
    private EJBMethod[]      excludeList = new EJBMethod[0];
    /**
     * Keys are exception class names and values are the rollback flag; isApplicationException
     * consults this map before any annotation.
     */
    private Map<String,Boolean> applicationExceptions = new HashMap<String,Boolean>();
    /**
     * Maps a web service description name to its WSDL publish location, filled only from
     * readConfig.
     */
    private Map<String,String>  serviceDescs = Utils.newMap();
    /**
     * When set, the URI, module name and module context come from this web module, and readXml
     * skips annotation discovery.
     */
    private WebModule	     warOwner = null;
    /**
     * Stays null when the fensalor.disable.webservice property is true.
     */
    private WebServiceModule wsModule;

    // Constants used in maybeEjbClass method.
    private static final byte[] PREFIX = "Ljavax/ejb/".getBytes();
    /**
     * Together with PREFIX these pieces spell "Ljavax/ejb/Stateless;", "Ljavax/ejb/Stateful;",
     * "Ljavax/ejb/Singleton;" and "Ljavax/ejb/MessageDriven;"; each piece begins with the byte
     * that selected it, because that byte is matched again as the piece's first character.
     */
    private static final byte[] S_PREFIX = "S".getBytes();
    private static final byte[] STATE_PREFIX = "tate".getBytes();
    private static final byte[] STATELESS = "less;".getBytes();
    private static final byte[] STATEFUL = "ful;".getBytes();
    private static final byte[] SINGLETON = "ingleton;".getBytes();
    private static final byte[] MESSAGEDRIVEN = "MessageDriven;".getBytes();

    /**
     * Forces version 3 and reuses the application's class loader instead of building an
     * EJBClassLoader, so app must already be set.
     */
    public void initiazlieDynamic() {
        majorVersion = 3;
        loader = app.getClassLoader();
    }

    /**
     *  Constructs a legacy EJB module not associated with any application.
     */
    public EJBModule() {}

    /**
     *  Creates an EJB module object.
     */
    public EJBModule(J2EEApplication app, String name, String uri) {
        super(app, name, uri);
    }

    /**
     * Open an EJB Module from from a JAR file or EJB directory.
     *
     * @param file The file is a directory containing the EJB module
     *			classes files.
     */
    public static EJBModule open(File file)
    throws IOException, ScanException, InvalidModuleException {
        // The module has no application, so load(File, URL) builds a standalone EJBClassLoader; no
        // second descriptor URL is passed.
        EJBModule m = new EJBModule();

        m.load(file, null);
        return m;
    }

    public String getJ2eeType() {
        return "EJBModule";
    }

    public ModuleType getModuleType() {
        return ModuleType.EJB;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    /**
     * Fills in 3.1 only when no version has been recorded, leaving any version read from a
     * descriptor untouched.
     */
    void initVersion() {
        if (majorVersion == 0) {
            majorVersion = 3;
            minorVersion = 1;
        }
    }

    public boolean metadataComplete() {
        return metadataComplete;
    }

    public DynamicClassLoader getClassLoader() {
        return loader;
    }

    public EJBModel[] getEjbList() {
        return ejbs;
    }

    public EJBModel getEjb(String name) {
        // Linear search by name returning the first match or null; name must be non-null because
        // equals is called on it.
        for (EJBModel ejb : ejbs) {
            if (name.equals(ejb.getName()))
                return ejb;
        }
        return null;
    }

    /**
     * Add an EJB to the Module.
     *
     * @param	ejb The EJB to add.
     * @return	true if the EJB has been added.
     */
    public boolean addEjb(EJBModel ejb) {
        // A bean whose name matches one already present is rejected, returning false and leaving
        // the array as it was.
        for (int i = 0; i < ejbs.length; i++) {
            if (ejb.getName().equals(ejbs[i].getName())) {
                // Duplicate EJB.
                return false;
            }
        }
        // Appends by replacing the array reference with the result of Utils.addToList.
        ejbs = Utils.addToList(ejbs, ejb);
        return true;
    }

    public String[] getEjbs() {
        // Builds the object names in the same order as the ejbs array.
        String[] list = new String[ejbs.length];
        for (int i = 0; i < list.length; i++) {
            list[i] = ejbs[i].getObjectName();
        }

        return list;
    }

    public Interceptor[] getInterceptors() {
        return interceptors;
    }

    void addInterceptor(Interceptor interceptor) {
        // Unlike addEjb, no duplicate check is made here, so getInterceptor returns the first
        // interceptor added for a class name.
        interceptors = Utils.addToList(interceptors, interceptor);
    }

    public Interceptor getInterceptor(String className) {
        // Matches on the fully qualified class name as returned by Class.getName.
        for (Interceptor i : interceptors) {
            if (i.getInterceptorClass().getName().equals(className))
                return i;
        }
        return null;
    }

    public Interceptor[] getDefaultInterceptors() {
        return defaultInterceptors;
    }

    void addDefaultInterceptor(Interceptor interceptor) {
        // Appended without a duplicate check; bindings for "*" add here in the order they are
        // read.
        defaultInterceptors = Utils.addToList(defaultInterceptors, interceptor);
    }

    public EJBRelation[] getRelations() {
        return relations;
    }

    public EJBRelation getRelation(String name) {
        for (EJBRelation ejb : relations) {
            if (name.equals(ejb.getName()))
                return ejb;
        }
        return null;
    }

    public String getCMPResourceJndiName() {
        return cmpResourceJndiName;
    }

    /**
     * Populate the abstract schemas of all persistent beans in the module
     * and the relationships. The listener object is notified if exceptional
     * conditions are found in parsing; without a listener such errors are
     * rethrown.
     */
    public void populateAbstractSchemas(CMPExceptionListener cel)
    throws ClassNotFoundException, CMPException {
        // Uses the module's own class loader, so load or setClassLoader must have run first.
        populateAbstractSchemas(cel, getClassLoader());
    }

    public void populateAbstractSchemas(CMPExceptionListener cel, ClassLoader loader)
    throws ClassNotFoundException, CMPException {
        // A null listener is replaced by one that rethrows, so any description error aborts
        // population at that point.
        if (cel == null) {
            cel = new CMPExceptionListener() {
                public void descriptionErrorOccurred(CMPException e)
                throws CMPException {
                    throw e;
                }
            };
        }

        // Build each schema's CMP fields.
        for (EJBModel ejb : ejbs) {
            // First pass: each CMP entity gets a fresh schema with its CMP fields, and non-CMP
            // entities get a null schema; session and message-driven beans are left alone.
            if (ejb instanceof EntityBeanModel) {
                EntityBeanModel entity = (EntityBeanModel)ejb;

                if (entity.isCMP()) {
                    AbstractSchema as = new AbstractSchema(entity);
                    as.populateCMPFields(cel, loader);
                    entity.setAbstractSchema(as);
                } else
                    entity.setAbstractSchema(null);
            }
        }

        // Build each schema's CMR fields.
        for (EJBModel ejb : ejbs) {
            // Second pass runs only after every CMP entity has been given a schema in the first
            // pass, so getAbstractSchema here returns the schema just built.
            if (ejb instanceof EntityBeanModel) {
                EntityBeanModel entity = (EntityBeanModel)ejb;
                if (entity.isCMP())
                    entity.getAbstractSchema().populateCMRFields(cel, loader);
            }
        }

        // Build each relationship's join info.
        for (EJBRelation relation : relations) {
            // Relations that need joins get new join info and the others get null, so join info
            // from an earlier call does not remain.
            if (relation.needJoins()) {
                CMRJoin info = new CMRJoin(relation);
                relation.setJoinInfo(info);
            } else
                relation.setJoinInfo(null);
        }
    }

    /**
     * Populate the abstract schemas with runtime information such as accessor
     * methods for all persistent beans in the module.
     */
    public void populateRuntimeAbstractSchemas()
    throws ClassNotFoundException, NoSuchFieldException, CMPException {
        populateRuntimeAbstractSchemas(getClassLoader());
    }

    public void populateRuntimeAbstractSchemas(ClassLoader loader)
    throws ClassNotFoundException, NoSuchFieldException, CMPException {
        // Passing a null listener makes every CMPException propagate to the caller instead of
        // being reported.
        populateAbstractSchemas(null, loader);

        // Build each schema's CMP field types and accessor methods.
        for (EJBModel ejb : ejbs) {
            // Third pass adds field types and accessor methods, relying on the schemas created by
            // populateAbstractSchemas just above.
            if (ejb instanceof EntityBeanModel) {
                EntityBeanModel entity = (EntityBeanModel)ejb;
                if (entity.isCMP())
                    entity.getAbstractSchema().populateRuntimeInformation(loader);
            }
        }
    }

    /**
     * Initialize the PersistenceManagerFactory.
     */
    public void setPersistenceManagerFactory(PersistenceManagerFactory pmf) {
        this.pmf = pmf;
    }

    public PersistenceManagerFactory getPersistenceManagerFactory() {
        return pmf;
    }

    public Role[] getSecurityRoles() {
        return securityRoles;
    }

    public Role getSecurityRole(String roleName) {
        for (Role role : securityRoles) {
            if (roleName.equals(role.getName()))
                return role;
        }
        return null;
    }

    /**
     * A role name already present is ignored, so each name appears once in securityRoles.
     */
    void addSecurityRole(String roleName) {
        for (Role role : securityRoles) {
            if (roleName.equals(role.getName()))
                return;
        }
        securityRoles = Utils.addToList(securityRoles, new Role(roleName));
    }

    /**
     * Container Transaction Demarcation information. Specifies if an EJB
     * home/remote interface method is to be called in the context of a
     * transaction.
     */
    public MethodTran[] getContainerTransactions() {
        return methodTrans;
    }

    /**
     * A later entry for an equal method replaces the earlier one in place; for example Required
     * and then Never for the same method leaves Never at the first entry's position.
     */
    void addContainerTransaction(MethodTran methodTran) {
        for (int i = 0; i < methodTrans.length; i++) {
            if (methodTrans[i].getMethod().equals(methodTran.getMethod())) {
                methodTrans[i] = methodTran;
                return;
            }
        }
        methodTrans = Utils.addToList(methodTrans, methodTran);
    }

    /**
     * Method Permissions information. Specifies if an EJB is executed under
     * one or more specified security roles, or under the roles of the caller.
     */
    public MethodPerm[] getMethodPermissions() {
        return methodPerms;
    }

    /**
     * An entry for an equal method has the new roles merged into it; two method-permission blocks
     * granting roles A and B to the same method leave one entry allowing both.
     */
    void addMethodPermission(MethodPerm methodPerm) {
        for (int i = 0; i < methodPerms.length; i++) {
            if (methodPerms[i].getMethod().equals(methodPerm.getMethod())) {
                methodPerms[i].addAllowedRoles(methodPerm.getAllowedRoles());
                return;
            }
        }
        methodPerms = Utils.addToList(methodPerms, methodPerm);
    }

    /**
     * Excluded Methods.
     */
    public EJBMethod[] getExcludeList() {
        return excludeList;
    }

    /**
     * An equal method already in the list is skipped, so each excluded method is stored once.
     */
    void addExcludeList(EJBMethod method) {
        for (EJBMethod m : excludeList) {
            if (m.equals(method)) 
                return;
                }
        excludeList = Utils.addToList(excludeList, method);
    }

    /**
     * Walks the class and its superclasses looking for a descriptor entry, and the first hit wins;
     * with IOException listed as rollback true, a query for FileNotFoundException misses on itself
     * and then returns TRUE from IOException.
     */
    public Boolean isApplicationException(Class clazz) {
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            Boolean v = applicationExceptions.get(c.getName());
            if (v != null)
                return v;
        }

        // Without a descriptor entry the annotation on the class passed in decides, giving its
        // rollback value; null means neither source names the class.
        if (Utils.isAnnotationPresent(clazz, Annotations.ApplicationExceptionClass))
            return Utils.getAnnotation(clazz, Annotations.ApplicationExceptionClass).rollback();
        else {
            return null;
        }
    }

    /**
     * Register MBeans contained in this module in the MBeanServer if the
     * registration attribute is true.
     *
     * @param	registration Pass in <code>true</code> to register.
     */
    public void postRegister(Boolean registration) {
        // The superclass handles this module's own registration before the beans are registered.
        super.postRegister(registration);

        if (registration) {
            try {
                // Each bean model is registered as its own MBean; a JMException ends the loop
                // without being propagated, so beans after the failing one stay unregistered.
                for (EJBModel ejb : ejbs)
                    getMBeanServer().registerMBean(ejb, null);
            } catch (JMException jme) {
            }
        }
    }

    /**
     * Unregisters the MBeans of the EJBs in this module.
     */
    public void destroy() {
        try {
            // Mirrors postRegister by object name; a JMException ends the loop and is not
            // propagated.
            for (EJBModel ejb : ejbs)
                getMBeanServer().unregisterMBean(ejb.objectName());
        } catch (JMException jme) {
        }
    }

    protected void load() throws Exception {
        // Each lifecycle method forwards to the EJB service instance and does nothing when no
        // instance exists.
        EJBService e = EJBService.getInstance();
        if (e != null)
            e.loadEJBModule(this);
    }

    protected void unload() throws Exception {
        EJBService e = EJBService.getInstance();
        if (e != null)
            e.unloadEJBModule(this);
    }

    protected void start() throws Exception {
        EJBService e = EJBService.getInstance();
        if (e != null)
            e.startEJBModule(this);
    }

    protected void stop() throws Exception {
        EJBService e = EJBService.getInstance();
        if (e != null)
            e.stopEJBModule(this);
    }

    protected void undeploy() throws Exception {
        EJBService e = EJBService.getInstance();
        if (e != null)
            e.undeployEJBModule(this);
    }

    protected void load(File moduleFile, URL redFile)
    throws IOException, ScanException, InvalidModuleException {
        // Inside an application the module loader is a child of the application's loader; a
        // standalone module gets its own loader.
        if (app != null)
            loader = new EJBClassLoader(app.getClassLoader());
        else
            loader = new EJBClassLoader();
        // The module file is added first so that descriptor reading and discovery in super.load
        // can load its classes.
        loader.addFile(moduleFile);

        // Any failure reading the manifest class path is ignored and loading continues without
        // those entries.
        try {
            loadCPFromManifest(moduleFile, loader);
        } catch (Throwable t) {}

        // Runs after the loader is ready because descriptor reading loads classes through it.
        super.load(moduleFile, redFile);

        // Setting the system property fensalor.disable.webservice to true skips web service
        // processing, leaving wsModule null.
        boolean disabled = Boolean.getBoolean("fensalor.disable.webservice");
        if (!disabled) {
            wsModule = new WebServiceModule(moduleFile, WebServiceModuleType.EJB, this);
            wsModule.loadEjb(this);
        }
    }

    public void discoverModule() throws IOException {
        // With no version from a descriptor, assume 3.0 and treat metadata as incomplete so that
        // annotations are honoured.
        if (majorVersion == 0) {
            majorVersion = 3;
            minorVersion = 0;
            metadataComplete = false;
        }
        // Every file or jar entry of the module is visited; each visitor method returns false so
        // the walk continues past matches.
        FileUtil.browseFile(moduleFile, new FileVisitor() {
            public boolean accept(File file, String entryName) {
                if (entryName.endsWith(".class")) {
                    try {
                        // A cheap byte scan picks candidate classes before any class is loaded;
                        // maybeEjbClass closes the stream it is given.
                        if (maybeEjbClass(new FileInputStream(file))) {
                            // A path such as "com/acme/CartBean.class" becomes
                            // "com.acme.CartBean.class" and then loses its last 6 characters,
                            // ".class", giving "com.acme.CartBean".
                            String className = entryName.replace('/', '.').
                                    substring(0, entryName.length() - 6);
                            EJBModel ejb = discoverEJB(className);
                            if (ejb != null)
                                addEjb(ejb);
                        }
                    } catch (Throwable t) {}
                }

                return false; // continue search
            }

            public boolean accept(JarFile jar, JarEntry entry) {
                String entryName = entry.getName();

                if (entryName.endsWith(".class")) {
                    try {
                        // Same scan for jar entries; any failure for one entry is dropped and the
                        // walk moves on.
                        if (maybeEjbClass(jar.getInputStream(entry))) {
                            // Here the suffix is cut before slashes are replaced, which yields the
                            // same name since replace keeps the length.
                            String className = entryName.substring(0, entryName.length() - 6).
                                    replace('/', '.');
                            EJBModel ejb = discoverEJB(className);
                            if (ejb != null)
                                addEjb(ejb);
                        }
                    } catch (Throwable t) {}
                }

                return false; // continue search
            }
        });
    }

    private EJBModel discoverEJB(String className)
    throws ClassNotFoundException {
        // Any failure while loading or modelling the class is logged with the class name and
        // turned into null rather than propagated.
        try {
            return discoverEJB(loader.loadClass(className));
        } catch (Throwable t) {
            getApplication().getLogger().error(sm.get("EJB_DISCOVER_ERROR", className), t);
        }
        return null;
    }

    EJBModel discoverEJB(Class ejbClass) {
        // Yields the EJB annotation type found on the class, or null when there is none.
        Class ejbType = EJBModel.checkEjbTypeByAnnotation(ejbClass);
        if (ejbType == null)
            return null;

        EJBModel ejb = null;
        // The three session annotations map to a SessionBeanModel with the matching session type,
        // MessageDriven maps to a MessageDrivenBeanModel, and any other type leaves ejb null so
        // nothing is returned.
        if (ejbType == Annotations.StatelessClass
            || ejbType == Annotations.StatefulClass
            || ejbType == Annotations.SingletonClass) {
            ejb = new SessionBeanModel(this);
            SessionType type;
            if (ejbType == Annotations.StatelessClass)
            	type = SessionType.Stateless;
            else if (ejbType == Annotations.StatefulClass)
                type = SessionType.Stateful;
            else
                type = SessionType.Singleton;
            ((SessionBeanModel)ejb).sessionType = type;
        } else if (ejbType == Annotations.MessageDrivenClass)
            ejb = new MessageDrivenBeanModel(this);

        if (ejb != null) {
            // The discovered flag lets readEjbs merge a descriptor entry into this model instead
            // of rejecting it as a duplicate.
            ejb.discoverEJB(ejbClass);
            ejb.setDiscovered(true);
        }
        return ejb;
    }

    public static boolean maybeEjbModule(File file) {
        // The visitor answers true for a class file whose bytes contain one of the EJB annotation
        // descriptors; an IOException reading a class counts as no, and non-class entries count as
        // no.
        return FileUtil.searchFile(file, new FileVisitor() {
            public boolean accept(File file, String fileName) {
                if (fileName.endsWith(".class")) {
                    try {
                        return maybeEjbClass(new FileInputStream(file));
                    } catch (IOException e) {
                        return false;
                    }
                } else
                    return false;
            }

            public boolean accept(JarFile jar, JarEntry entry) {
                if (entry.getName().endsWith(".class")) {
                    try {
                        return maybeEjbClass(jar.getInputStream(entry));
                    } catch (IOException e) {
                        return false;
                    }
                } else
                    return false;
            }
        });
    }

    /**
     * Streams the class bytes once, matching the annotation descriptors as a small state machine:
     * keyword is the piece being matched and index the count of its bytes matched so far.
     */
    public static boolean maybeEjbClass(InputStream in) throws IOException {
        InputStream srcStream = new BufferedInputStream(in);
        InputStream dstStream = srcStream;
        // Matching always starts from "Ljavax/ejb/"; b holds the current byte, which is read ahead
        // and only consumed when it matches or cannot start the prefix.
        byte[] keyword = PREFIX;
        int index = 0;
        int b;

        try {
            b = dstStream.read();
            while (true) {
                boolean mismatch = false;
                // A fully matched piece lets the current byte choose the next piece; for
                // "Ljavax/ejb/Stateless;" the chain runs PREFIX, then S_PREFIX on 'S',
                // STATE_PREFIX on 't', and STATELESS on 'l', and the match of the final piece
                // returns true.
                if (index == keyword.length) {
                    // keyword fully matched, the current byte selects the next keyword
                    if (keyword == PREFIX) {
                        if (b == 'S') {
                            keyword = S_PREFIX;
                            index = 0;
                        } else if (b == 'M') {
                            keyword = MESSAGEDRIVEN;
                            index = 0;
                        } else
                            mismatch = true;
                    } else if (keyword == S_PREFIX) {
                        if (b == 't') {
                            keyword = STATE_PREFIX;
                            index = 0;
                        } else if (b == 'i') {
                            keyword = SINGLETON;
                            index = 0;
                        } else
                            mismatch = true;
                    } else if (keyword == STATE_PREFIX) {
                        if (b == 'l') {
                            keyword = STATELESS;
                            index = 0;
                        } else if (b == 'f') {
                            keyword = STATEFUL;
                            index = 0;
                        } else
                            mismatch = true;
                    } else // end of keywords
                        return true;
                } else {
                    // End of stream in the middle of any match means no descriptor was found.
                    if (b == -1)
                        return false;   // probably not really a Java class
                    if (b == keyword[index]) {
                        index++;
                        b = dstStream.read();
                    } else
                        mismatch = true;
                }

                // When the current byte fails at index 0 it cannot start the piece and is
                // consumed; otherwise the same byte is retried from the start of PREFIX, so in
                // "LjL..." the second 'L' starts a new attempt.
                if (mismatch) {
                    if (index == 0)
                        b = dstStream.read();
                    else
                        index = 0;
                    keyword = PREFIX;
                }
            }
        } finally {
            // Closing the buffered stream also closes the stream passed in, so callers do not
            // close it themselves.
            dstStream.close();
        }
    }

    public void readXml(XmlReader reader) throws ScanException, IOException {
        // Each step below reads only when its element is next, so the calls must stay in
        // descriptor element order.
        reader.takeStart("ejb-jar");
        readVersionInfo(reader);

        // Version 3 and later need annotation support on the running platform; without it the
        // descriptor is rejected.
        if (majorVersion >= 3) {
            if (!Utils.isAnnotationSupported)
                throw new ScanException("EJB 3.0 is not supported under current platform.",
                                        reader.getLocator());

            String  complete = reader.peekAttribute("metadata-complete");
            // Any value other than exactly "true", including a missing attribute, means metadata
            // is incomplete.
            metadataComplete = (complete != null && complete.equals("true"));

            // if metadata-complete is missing, then members annotated with
            // EJB annotations are included if their classes are included.
            if (!metadataComplete && warOwner == null)
                discoverModule();
        } else {
            // Before version 3 metadata-complete is ignored and assumed
            // to be "true"
            metadataComplete = true;
        }

        // Reads the optional module-name element, leaving moduleName null when it is absent.
        moduleName = reader.peekLeaf("module-name");
        Descriptor descr = Descriptor.readDescriptionGroup(reader);
        description = descr.getDescription();
        displayName = descr.getDisplayName();
        // Beans come first so that later interceptor bindings, relations and assembly entries can
        // look beans up by name.
        readEjbs(reader);
        readInterceptors(reader);
        readRelations(reader);
        // The assembly-descriptor children are read in schema order; each reader skips itself when
        // its element is absent.
        if (reader.atStart("assembly-descriptor")) {
            reader.takeStart("assembly-descriptor");
            readSecurityRoles(reader);
            readMethodPerms(reader);
            readMethodTrans(reader);
            readInterceptorBindings(reader);
            readMessageDestinations(reader);
            readExcludeList(reader);
            readApplicationExceptions(reader);
            reader.takeEnd("assembly-descriptor");
        }
        // An ejb-client-jar element is skipped whole so the closing ejb-jar tag can be taken.
        if (reader.atStart("ejb-client-jar")) // ignore for now
            reader.skipBranch();
        reader.takeEnd("ejb-jar");
    }

    /**
     * A version attribute is parsed as major.minor, so "3.1" gives 3 and 1; "3" with no dot, or
     * text that fails to parse, falls back to 2.1.
     */
    private void readVersionInfo(XmlReader reader) {
        String version = reader.peekAttribute("version");
        if (version != null) {
            int dot = version.indexOf('.');
            if (dot > 0) {
                try {
                    majorVersion = Integer.parseInt(version.substring(0, dot));
                    minorVersion = Integer.parseInt(version.substring(dot + 1));
                    return;
                } catch (NumberFormatException e) {
                }
            }
            majorVersion = 2;
            minorVersion = 1;
            return;
        }

        // Without a version attribute, the J2EE namespace means 2.1 and any other namespace means
        // 3.0.
        version = reader.peekAttribute("xmlns");
        if (version != null) {
            if (version.equals("http://java.sun.com/xml/ns/j2ee")) {
                majorVersion = 2;
                minorVersion = 1;
            } else {
                majorVersion = 3;
                minorVersion = 0;
            }
            return;
        }

        // With neither attribute, the EJB 1.1 public DOCTYPE gives 1.1 and every other case gives
        // 2.0.
        Doctype dt = reader.getDoctype();
        if (dt != null
            && "-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN".equals(dt.getPublicID())) {
            majorVersion = 1;
            minorVersion = 1;
        } else {
            majorVersion = 2;
            minorVersion = 0;
        }
    }

    private void readEjbs(XmlReader reader) throws IOException, ScanException {
        if (reader.atStart("enterprise-beans")) {
            reader.takeStart("enterprise-beans");

            String type;
            while (reader.atStart()) {
                type = reader.peekStart();
                // The loop stops at the first element that is not session, entity or
                // message-driven.
                if (!(type.equals("session") || type.equals("entity")
                      || type.equals("message-driven")))
                    break;

                reader.takeStart();
                Descriptor descr = Descriptor.readDescriptionGroup(reader);
                String name = reader.takeLeaf("ejb-name");
                EJBModel ejb = getEjb(name);
                // A name already in the list is accepted only when that model came from annotation
                // discovery; otherwise the repeat is a descriptor error.
                if (ejb != null) {
                    if (!ejb.isDiscovered())
                        throw new ScanException("Duplicate EJB found: " + name, reader.getLocator());
                } else {
                    // The model class is chosen from the element name.
                    if (type.equals("session"))
                        ejb = new SessionBeanModel(this);
                    else if (type.equals("entity"))
                        ejb = new EntityBeanModel(this);
                    else
                        ejb = new MessageDrivenBeanModel(this);
                    ejb.name = name;
                    addEjb(ejb);
                }
                // Description and display name from the descriptor are set on discovered beans as
                // well as new ones.
                ejb.description = descr.getDescription();
                ejb.displayName = descr.getDisplayName();
                ejb.readXml(reader);
                reader.takeEnd();
            }
            reader.takeEnd("enterprise-beans");
        }
    }

    private void readInterceptors(XmlReader reader)
    throws IOException, ScanException {
        // Interceptor definitions are read only for version 3 and later.
        if (majorVersion >= 3 && reader.atStart("interceptors")) {
            reader.takeStart("interceptors");
            Descriptor.skipDescription(reader);

            while (reader.atStart("interceptor"))
                readInterceptor(reader);

            reader.takeEnd("interceptors");
        }
    }

    private void readInterceptor(XmlReader reader)
    throws IOException, ScanException {
        reader.takeStart("interceptor");
        Descriptor.skipDescription(reader);

        String className = reader.takeLeaf("interceptor-class");
        Class c;
        try {
            // An interceptor class that cannot be loaded is reported with the reader's location.
            c = loader.loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new ScanException("Class not found: " + className, reader.getLocator());
        }

        Interceptor inter = new Interceptor(c, Interceptor.DEFAULT_LEVEL);
        // Annotations are applied first when metadata is incomplete, then descriptor entries below
        // add to them.
        if (!metadataComplete) {
            EnvAnnotationProcessor.discoverCallbacks(inter);
            EnvAnnotationProcessor.discoverDependencies(c, inter.getEnvContext(true));
        }

        // see if there are any JNDI environment references or callbacks
        while (reader.atStart()) {
            // The loop keeps going while an element is taken as an environment reference or a
            // callback, and stops at the first element that is neither.
            if (!readInterceptorEnvRef(reader, inter) && !readInterceptorCallbackMethod(reader, inter))
                break;
        }

        addInterceptor(inter);
        reader.takeEnd("interceptor");
    }

    private boolean readInterceptorEnvRef(XmlReader reader, Interceptor inter)
    throws IOException, ScanException {
        // Each supported reference element is parsed by its own model and added to the
        // interceptor's environment; any other element returns false without consuming it.
        if (reader.atStart("env-entry")) {
            EnvEntry env = new EnvEntry();
            env.readXml(reader);
            inter.addEnvRef(env);
        } else if (reader.atStart("ejb-ref")) {
            EjbRef ref = new EjbRef();
            ref.readXml(reader);
            inter.addEnvRef(ref);
        } else if (reader.atStart("ejb-local-ref")) {
            // ejb-local-ref is read into the same EjbRef type as ejb-ref.
            EjbRef ref = new EjbRef();
            ref.readXml(reader);
            inter.addEnvRef(ref);
        } else if (reader.atStart("resource-ref")) {
            ResourceRef ref = new ResourceRef();
            ref.readXml(reader);
            inter.addEnvRef(ref);
        } else if (reader.atStart("resource-env-ref")) {
            ResourceEnvRef ref = new ResourceEnvRef();
            ref.readXml(reader);
            inter.addEnvRef(ref);
        } else if (reader.atStart("service-ref")) {
            ServiceRef ref = new ServiceRef();
            ref.readXml(reader);
            inter.addEnvRef(ref);
        } else if (reader.atStart("message-destination-ref")) {
            MessageDestinationRef ref = new MessageDestinationRef();
            ref.readXml(reader);
            inter.addEnvRef(ref);
        } else
            return false;
        return true;
    }

    private boolean readInterceptorCallbackMethod(XmlReader reader, Interceptor inter)
    throws IOException, ScanException {
        String className, methodName;
        int callbackType;
        // around-invoke uses the tags class and method-name, while the lifecycle callbacks use
        // lifecycle-callback-class and lifecycle-callback-method.
        if (reader.atStart("around-invoke")) {
            reader.takeStart("around-invoke");
            className = reader.peekLeaf("class");
            methodName = reader.takeLeaf("method-name");
            callbackType = Callback.AROUND_INVOKE;
            reader.takeEnd("around-invoke");
        } else if (reader.atStart("post-construct")) {
            reader.takeStart("post-construct");
            className = reader.peekLeaf("lifecycle-callback-class");
            methodName = reader.takeLeaf("lifecycle-callback-method");
            callbackType = Callback.POST_CONSTRUCT;
            reader.takeEnd("post-construct");
        } else if (reader.atStart("pre-destroy")) {
            reader.takeStart("pre-destroy");
            className = reader.peekLeaf("lifecycle-callback-class");
            methodName = reader.takeLeaf("lifecycle-callback-method");
            callbackType = Callback.PRE_DESTROY;
            reader.takeEnd("pre-destroy");
        } else if (reader.atStart("post-activate")) {
            reader.takeStart("post-activate");
            className = reader.peekLeaf("lifecycle-callback-class");
            methodName = reader.takeLeaf("lifecycle-callback-method");
            callbackType = Callback.POST_ACTIVATE;
            reader.takeEnd("post-activate");
        } else if (reader.atStart("pre-passivate")) {
            reader.takeStart("pre-passivate");
            className = reader.peekLeaf("lifecycle-callback-class");
            methodName = reader.takeLeaf("lifecycle-callback-method");
            callbackType = Callback.PRE_PASSIVATE;
            reader.takeEnd("pre-passivate");
        } else
            return false;

        Class c;
        // The optional class element names where the method lives; without it the interceptor
        // class itself is used.
        if (className != null) {
            try {
                c = loader.loadClass(className);
            } catch (ClassNotFoundException e) {
                throw new ScanException("Class not found: " + className, reader.getLocator());
            }
        } else
            c = inter.getInterceptorClass();

        Method m;
        try {
            // getDeclaredMethod needs a method declared directly on that class with exactly one
            // InvocationContext parameter, for lifecycle callbacks as well as around-invoke.
            m = c.getDeclaredMethod(methodName, InvocationContext.class);
        } catch (NoSuchMethodException e) {
            throw new ScanException("Method not found: " + methodName, reader.getLocator());
        }

        // The callback is added with false as its third argument, the value used for every
        // descriptor-declared callback here.
        inter.addCallback(callbackType, m, false);
        return true;
    }

    private void readRelations(XmlReader reader)
    throws IOException, ScanException {
        if (reader.atStart("relationships")) {
            reader.takeStart("relationships");
            Descriptor.skipDescription(reader);

            // Each EJBRelation constructor consumes one ejb-relation element from the reader.
            while (reader.atStart("ejb-relation"))
                relations =
                        Utils.addToList(relations, new EJBRelation(this, reader));
            reader.takeEnd("relationships");
        }
    }

    private void readSecurityRoles(XmlReader reader)
    throws IOException, ScanException {
        // A role named twice is kept once, with the description from the last occurrence.
        while (reader.atStart("security-role")) {
            reader.takeStart("security-role");
            String d = Descriptor.readDescription(reader);
            String n = reader.takeLeaf("role-name");
            reader.takeEnd("security-role");
            addSecurityRole(n);
            getSecurityRole(n).setDescription(d);
        }
    }

    private void readMethodPerms(XmlReader reader)
    throws IOException, ScanException {
        while (reader.atStart("method-permission")) {
            // Roles stay null for an unchecked permission.
            String[] roles = null;
            reader.takeStart("method-permission");
            Descriptor.skipDescription(reader);
            if (reader.atStart("unchecked"))
                reader.takeEmpty("unchecked");
            else {
                // Role names are gathered up to the first element that is not role-name.
                List<String> list = Utils.newList();
                while (reader.atStart("role-name"))
                    list.add(reader.takeLeaf("role-name"));
                roles = list.toArray(new String[list.size()]);
            }

            // Each method element becomes its own permission with the same roles, merged into any
            // earlier entry for that method.
            while (reader.atStart("method"))
                addMethodPermission(new MethodPerm(new EJBMethod(reader), roles));
            reader.takeEnd("method-permission");
        }
    }

    private void readMethodTrans(XmlReader reader)
    throws IOException, ScanException {
        while (reader.atStart("container-transaction")) {
            // Methods are collected first because trans-attribute follows all of them in the
            // element.
            List<EJBMethod> methods = Utils.newList();
            reader.takeStart("container-transaction");
            Descriptor.skipDescription(reader);
            while (reader.atStart("method"))
                methods.add(new EJBMethod(reader));
            
            int transAttr;
            String s = reader.takeLeaf("trans-attribute");
            // Matching ignores case and maps NotSupported to 0, Supports to 2, Required to 3,
            // RequiresNew to 4, Mandatory to 5 and Never to 6; any other text is rejected.
            if (s.equalsIgnoreCase("NotSupported"))
                transAttr = 0;
            else if (s.equalsIgnoreCase("Supports"))
                transAttr = 2;
            else if (s.equalsIgnoreCase("Required"))
                transAttr = 3;
            else if (s.equalsIgnoreCase("RequiresNew"))
                transAttr = 4;
            else if (s.equalsIgnoreCase("Mandatory"))
                transAttr = 5;
            else if (s.equalsIgnoreCase("Never"))
                transAttr = 6;
            else
                throw new ScanException(sm.get("INVALID_TX_ATTR"), reader.getLocator());

            // The one attribute applies to every method in the block, replacing earlier entries
            // for equal methods.
            for (EJBMethod m : methods) {
                addContainerTransaction(new MethodTran(m, transAttr));
            }
            reader.takeEnd("container-transaction");
        }
    }

    private void readInterceptorBindings(XmlReader reader)
    throws IOException, ScanException {
        // Bindings and default interceptors apply only to version 3 and later.
        if (majorVersion >= 3) {
            while (reader.atStart("interceptor-binding")) {
                reader.takeStart("interceptor-binding");
                readInterceptorBinding(reader);
                reader.takeEnd("interceptor-binding");
            }

    	    // default interceptor binding
    	    for (EJBModel ejb : ejbs) {
                // no exclude-default-interceptors
                if (!ejb.isExcludeDefaultInterceptors()) {
                    // Defaults are copied after all bindings are read, since "*" bindings may
                    // appear anywhere among them.
                    for (Interceptor inter : getDefaultInterceptors()) {
                        ejb.addDefaultInterceptor(inter);
                    }
                }

                // Names in a bean's default order that are not yet its class interceptors are
                // added as class interceptors when the module defines them; unknown names are
                // skipped.
                String[] order = ejb.getDefaultInterceptorOrder();
                if (order != null) {
                    for (String name : order) {
                        if (ejb.getClassInterceptor(name) == null) {
                            Interceptor inter = getInterceptor(name);
                            if (inter != null)
                                ejb.addClassInterceptor(inter);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads one binding body, which holds either a plain interceptor-class list or an
     * interceptor-order list, then optional exclude flags and an optional method.
     */
    private void readInterceptorBinding(XmlReader reader)
    throws IOException, ScanException {
        EJBModel ejb;
        EJBMethod ejbMethod = null;
        List<Interceptor> classes = null;
        List<Interceptor> order = null;
        String name = reader.takeLeaf("ejb-name");

        // Only one of order and classes is filled, which decides the branch taken below.
        if (reader.atStart("interceptor-order")) {
            reader.takeStart("interceptor-order");
            order = readInterceptorClasses(reader);
            reader.takeEnd("interceptor-order");
        } else {
            classes = readInterceptorClasses(reader);
        }

        // The two exclude elements set bits in flags only when their value reads as true.
        int flags = 0;
        if (reader.atStart("exclude-default-interceptors")) {
            if (reader.takeBoolean("exclude-default-interceptors"))
                flags |= Interceptor.EXCLUDE_DEFAULT_INTERCEPTORS;
        }
        if (reader.atStart("exclude-class-interceptors")) {
            if (reader.takeBoolean("exclude-class-interceptors"))
                flags |= Interceptor.EXCLUDE_CLASS_INTERCEPTORS;
        }

        // The method is read with readNamedMethod, so no ejb-name is expected inside it.
        if (reader.atStart("method")) {
            ejbMethod = new EJBMethod();
            reader.takeStart("method");
            ejbMethod.readNamedMethod(reader);
            reader.takeEnd("method");
        }

        if (classes != null) { // interceptor binding
            // A "*" binding adds the interceptors to the module defaults; flags and method are not
            // used in that case.
            if (name.equals("*")) {
                for (Interceptor inter : classes)
                    addDefaultInterceptor(inter);
                return;
        	}

        	// A binding for a bean the module does not define is rejected.
        	ejb = getEjb(name);
                if (ejb == null) {
                    throw new ScanException("EJB not found: " + name, reader.getLocator());
                }
        	// A binding with no method, or a default method, applies to the whole bean. Only here
        	// does EXCLUDE_DEFAULT_INTERCEPTORS mark the bean as excluding default interceptors.
        	// Method-level bindings pass the flags on per method instead.
        	if (ejbMethod == null || ejbMethod.isDefault()) {
                    if ((flags & Interceptor.EXCLUDE_DEFAULT_INTERCEPTORS) != 0) {
                        ejb.setExcludeDefaultInterceptors(true);
                    }
                    for (Interceptor inter : classes) 
                        ejb.addClassInterceptor(inter);
                }else{
                    // The method element is resolved against the bean class, which can match
                    // several overloads; matching none is an error.
                    Method[] methods = ejbMethod.getEjbMethods(ejb.getEjbClass());
                    if (methods == null || methods.length == 0)
                        throw new ScanException("EJB method not found: " + ejbMethod.getName(),
                                                reader.getLocator());
                    // Each interceptor is bound to each matched method with the flags, so two
                    // interceptors and three overloads give six calls; with no interceptors but
                    // some flags, each method gets only the flags.
                    if(!classes.isEmpty()){
                        for (Interceptor inter : classes)
                            for(Method m : methods)
                                ejb.addMethodInterceptor(inter, m, flags);
                    }else
                         if(flags!=0){
                             //filter by exclude experss
                             for(Method m : methods)
                                ejb.addMethodInterceptor((Class)null, m, flags);
                         }
                    }
        } else { // interceptor order
            assert (order != null);
            // A "*" order appends its interceptors to the module defaults in the listed order.
            if (name.equals("*")) {
                for (Interceptor inter : order)
                    addDefaultInterceptor(inter);
                return;
        	}

        	ejb = getEjb(name);
                if (ejb == null) {
                    throw new ScanException("EJB not found: " + name, reader.getLocator());
                }

                // The order is kept as class names taken from the resolved interceptors.
                String[] orderNames = new String[order.size()];
                for (int i = 0; i < orderNames.length; i++)
                    orderNames[i] = order.get(i).getInterceptorClass().getName();

        	// Without a method, or with a default method, the order applies to the whole bean;
        	// otherwise to each matched method with the flags.
        	if (ejbMethod == null || ejbMethod.isDefault())
                    ejb.setDefaultInterceptorOrder(orderNames);
        	else {
                    Method[] methods = ejbMethod.getEjbMethods(ejb.getEjbClass());
                    if (methods == null || methods.length == 0)
                        throw new ScanException("EJB method not found: " + ejbMethod.getName(),
                                                reader.getLocator());
                    for (Method m : methods)
                        ejb.setMethodInterceptorOrder(m, flags, orderNames);
                }
        }
    }

    private List<Interceptor> readInterceptorClasses(XmlReader reader)
    throws IOException, ScanException {
        // Reads consecutive interceptor-class names, resolving each to an interceptor defined in
        // the module.
        List<Interceptor> classes = Utils.newList();
        while (reader.atStart("interceptor-class")) {
            String name = reader.takeLeaf("interceptor-class");
            Interceptor inter = getInterceptor(name);
            // An undeclared class is tried only when metadata is incomplete, and is kept and
            // registered only if discoverCallbacks returns true, so later lookups find it.
            if (inter == null && !metadataComplete) {
                try {
                    Class c = loader.loadClass(name);
                    inter = new Interceptor(c, Interceptor.DEFAULT_LEVEL);
                    if (EnvAnnotationProcessor.discoverCallbacks(inter)) {
                        EnvAnnotationProcessor.discoverDependencies(c, inter.getEnvContext(true));
                        addInterceptor(inter);
                    } else
                        inter = null;
                } catch (ClassNotFoundException e) {
                    throw new ScanException("Interceptor class not found: " + name,
                                            reader.getLocator());
                }
            }
            // An undeclared class under complete metadata, or one without callbacks, is rejected.
            if (inter == null)
                throw new ScanException("Undefined interceptor class : " + name,
                                        reader.getLocator());
            classes.add(inter); 
        }
        return classes;
    }

    private void readMessageDestinations(XmlReader reader)
    throws IOException, ScanException {
        // Each MessageDestination constructor consumes one message-destination element.
        while (reader.atStart("message-destination"))
            addMessageDestination(new MessageDestination(reader));
    }

    private void readExcludeList(XmlReader reader)
    throws IOException, ScanException {
        // Excluded methods are added once each, with equal methods skipped.
        if (reader.atStart("exclude-list")) {
            reader.takeStart("exclude-list");
            Descriptor.skipDescription(reader);
            while (reader.atStart("method"))
                addExcludeList(new EJBMethod(reader));
            reader.takeEnd("exclude-list");
        }
    }

    private void readApplicationExceptions(XmlReader reader)
    throws IOException, ScanException {
        // Application exceptions are read only for version 3 and later.
        if (majorVersion >= 3) {
            while (reader.atStart("application-exception")) {
                reader.takeStart("application-exception");
                String exceptionClass = reader.takeLeaf("exception-class");
                // Rollback is optional; anything other than "true" ignoring case stores FALSE, and
                // a class listed twice keeps the last value.
                String s = reader.peekLeaf("rollback");
                reader.takeEnd("application-exception");

                if (s != null && s.equalsIgnoreCase("true"))
                    applicationExceptions.put(exceptionClass, Boolean.TRUE);
                else
                    applicationExceptions.put(exceptionClass, Boolean.FALSE);
            }
        }
    }

    /**
     * Reads server-specific settings, each section matched to objects already built from the
     * ejb-jar descriptor, so readXml must have run first.
     */
    public void readConfig(XmlReader reader) throws IOException,
    ScanException {
        // Read the tags that contain <ejb-name> for each the descriptors.
        reader.takeStart("ejb");
        // Bean sections may come in any order; the loop ends at the first element that is not
        // entity, session or message-driven.
        for (;;) {
            if (reader.atStart("entity")) {
                reader.takeStart("entity");
                // The bean is named by attribute and must exist and be of the element's kind,
                // otherwise the config is rejected.
                String name = reader.takeAttribute("ejb-name");
                EJBModel ejb = getEjb(name);
                if (ejb == null)
                    throw new ScanException(sm.get("EJB_NOT_FOUND",
                                                   name, getURI()), reader.getLocator());
                if (!ejb.isEntity())
                    throw new ScanException(sm.get("EJB_NOT_ENTITY", name),
                                            reader.getLocator());
                ejb.readConfig(reader);
                reader.takeEnd("entity");
            } else if (reader.atStart("session")) {
                reader.takeStart("session");
                String name = reader.takeAttribute("ejb-name");
                EJBModel ejb = getEjb(name);
                if (ejb == null)
                    throw new ScanException(sm.get("EJB_NOT_FOUND",
                                                   name, getURI()), reader.getLocator());
                if (!ejb.isSession())
                    throw new ScanException(sm.get("EJB_NOT_SESSION", name),
                                            reader.getLocator());
                ejb.readConfig(reader);
                reader.takeEnd("session");
            } else if (reader.atStart("message-driven")) {
                reader.takeStart();
                String name = reader.takeAttribute("ejb-name");
                EJBModel ejb = getEjb(name);
                if (ejb == null)
                    throw new ScanException(sm.get("EJB_NOT_FOUND",
                                                   name, getURI()), reader.getLocator());
                if (!ejb.isMessageDriven())
                    throw new ScanException(sm.get("EJB_NOT_MESSAGE_DRIVEN", name),
                                            reader.getLocator());
                ejb.readConfig(reader);
                reader.takeEnd("message-driven");
            } else
                break;
        }

        // Each mapping must name a relation defined in the descriptor.
        while (reader.atStart("relationship-mapping")) {
            reader.takeStart("relationship-mapping");
            String relationName = reader.takeLeaf("ejb-relation-name");
            EJBRelation relation = getRelation(relationName);
            if (relation == null)
                throw new ScanException(sm.get("RELATION_NOT_FOUND", relationName, uri),
                                        reader.getLocator());
            relation.readConfig(reader);
            reader.takeEnd("relationship-mapping");
        }

        // Only destinations defined in the descriptor can be given a JNDI name here.
        while (reader.atStart("message-destination")) {
            reader.takeStart("message-destination");
            String name = reader.takeLeaf("message-destination-name");
            String jndiName = reader.takeLeaf("jndi-name");
            reader.takeEnd("message-destination");
            MessageDestination md = getMessageDestination(name);
            if (md == null)
                throw new ScanException("Undefined message destination: " + name,
                                        reader.getLocator());
            md.setJndiName(jndiName);
        }

        // The cmp-resource element is optional; its JNDI name is kept for writeConfig.
        if (reader.atStart("cmp-resource")) {
            reader.takeStart();
            cmpResourceJndiName = reader.takeLeaf("jndi-name");
            reader.takeEnd();
        }

        while (reader.atStart("webservice-description")) {
            reader.takeStart("webservice-description");
            String name = reader.takeLeaf("webservice-description-name");
            String location = reader.takeLeaf("wsdl-publish-location");
            // A description is recorded only when a publish location is present.
            if (location != null)
                serviceDescs.put(name, location);
            reader.takeEnd("webservice-description");
        }

        reader.takeEnd("ejb");
    }

    /**
     * Writes bean, relation, message destination and CMP resource settings in the same section
     * order readConfig accepts.
     */
    public void writeConfig(XmlWriter writer) throws IOException {
        writer.writeStartTag("ejb");
        for (EJBModel ejb : ejbs)
            ejb.writeConfig(writer);

        for (EJBRelation er : relations)
            er.writeConfig(writer);

        for (MessageDestination md : getMessageDestinations()) {
            writer.writeStartTag("message-destination");
            writer.writeTaggedText("message-destination-name", md.getName());
            writer.writeTaggedText("jndi-name", md.getJndiName());
            writer.writeEndTag("message-destination");
        }

        if (cmpResourceJndiName != null) {
            writer.writeStartTag("cmp-resource");
            writer.writeTaggedText("jndi-name", cmpResourceJndiName);
            writer.writeEndTag("cmp-resource");
        }

        writer.writeEndTag("ejb");
    }

    /**
     * Resolves each bean's resolvable environment references, the bean itself when it is
     * resolvable, and the depends-on entries of singleton session beans.
     */
    protected void resolveExternalReferences() {
        for (EJBModel ejb : ejbs) {
            for (NamedObject ref : ejb.getEnvContext().getNamedObjects()) {
                if (ref instanceof Resolveable)
                    resolveExternalReference((Resolveable)ref);
            }
            if (ejb instanceof Resolveable)
                resolveExternalReference((Resolveable)ejb);

            if (ejb instanceof SessionBeanModel && ((SessionBeanModel)ejb).isSingleton()) {
                for (DependsOnDesc depEjb : ((SessionBeanModel)ejb).getDependsOnEjbList())
                    resolveExternalReference(depEjb); 
            }
        }
    }

    /**
     *  Returns wsdl publish location for web service.
     */
    public String getWSDLPublishLocation(String name) {
        // Returns null for a description name with no recorded location.
        return serviceDescs.get(name);
    }

    public void readModuleConfig(XmlReader reader)
    throws IOException, ScanException {
        // Wraps readConfig in the fensalor-ejb-jar root element and closes the reader even when
        // reading fails.
        try {
            reader.takeStart("fensalor-ejb-jar");
            readConfig(reader);
            reader.takeEnd("fensalor-ejb-jar");
        } finally {
            reader.close();
        }
    }

    /**
     * Replaces the loader used for every later class lookup in this module.
     */
    void setClassLoader(DynamicClassLoader loader) {
        this.loader = loader;
    }

    public WebModule getWarOwner() {
        return warOwner;
    }

    void setWarOwner(WebModule warOwner) {
        this.warOwner = warOwner;
    }

    public ModuleContext getModuleContext() {
        // A module inside a web module shares that module's context, URI and module name instead
        // of its own.
        if (warOwner != null)
            return warOwner.getModuleContext();
        else
            return super.getModuleContext();
    }

    public String getURI() {
        if (warOwner != null)
            return warOwner.getURI();
        else
            return super.getURI();
    }

    public String getModuleName() {
        if (warOwner != null)
            return warOwner.getModuleName();
        else
            return moduleName;
    }
}
