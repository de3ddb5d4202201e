/*
 * Represents an application client module: it sets up a class loader, parses the client deployment
 * descriptor into version info, environment entries, references, lifecycle callbacks and message
 * destinations, and reads or writes the server-specific config that assigns JNDI names. The main
 * class name comes from the jar manifest's Main-Class attribute, and the class is loaded lazily
 * through the module loader, so a loader must be set, by load or by the two-argument constructor,
 * before any class lookup. For version 5 or later descriptors without metadata-complete, the main
 * class is scanned for annotated dependencies and callbacks, and the XML entries are then merged
 * into the same env and callback target.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * fensalor-client.xml & application-client.xml
 */
public class AppClientModule extends com.fensalor.deploy.runtime.J2EEModule implements AppClientModuleMBean {

    // The version of the application-client.xml file.
    // 0 indicates that metadata has not been loaded.
    private int majorVersion;
    private int minorVersion;
    /**
     * Set to true for descriptors below version 5, which have nothing to scan; from version 5 on
     * it is true only when the root element carries metadata-complete="true".
     */
    private boolean metadataComplete;

    /**
     * Either the owning application's loader, a fresh one made by load, or the one given to the
     * two-argument constructor; every class lookup in this module goes through it.
     */
    private DynamicClassLoader loader;
    private String mainClassName;
    /**
     * Cache filled by getMainClass; it stays null while the class cannot be found, so each later
     * call tries the load again.
     */
    private Class mainClass;
    /**
     * Created on first need by either annotation discovery or an XML callback entry and then
     * shared, so callbacks from both sources end up in one target.
     */
    private CallbackTarget mainClassCallbackTarget;
    private String callbackHandler;
    private EnvContext env = new EnvContext();

    /**
     * Creates a new empty app client module.
     */
    public AppClientModule() {
    }

    /**
     * discoverModule skips the manifest read when a name is already set here, but readXml always
     * overwrites the name with the manifest value.
     */
    public AppClientModule(DynamicClassLoader loader, String mainClassName) {
        this.loader = loader;
        this.mainClassName = mainClassName;
        this.callbackHandler = null;
    }

    /**
     * Used for a client inside an application; load then reuses that application's class loader
     * instead of creating one.
     */
    AppClientModule(J2EEApplication app, String name, String path) {
        super(app, name, path);
    }

    /**
     * Opens and loads a app client module file.
     *
     *
     * @param clientFile
     *            a .car file.
     * @exception IOException
     *                I/O 错误
     * @exception InvalidModuleException
     *                无效格式的客户端文件
     */
    public static AppClientModule open(File clientFile) throws IOException, ScanException, InvalidModuleException {

        // No application is attached, so load gives this module its own new loader for the file.
        AppClientModule client = new AppClientModule();
        client.load(clientFile, null);
        return client;
    }

    public String getJ2eeType() {
        return "AppClientModule";
    }

    public ModuleType getModuleType() {
        return (ModuleType.CAR);
    }

    /**
     * 发布描述符application-client.xml的版本信息。
     */
    public int getMajorVersion() {
        return (majorVersion);
    }

    /**
     * 发布描述符application-client.xml的版本信息。
     */
    public int getMinorVersion() {
        return (minorVersion);
    }

    /**
     * If <em>true</em>, all metadata are defined in XML, and we don't have to scan any annotations.
     * 
     * @return <em>true</em> if the metadata-complete attribute is specified; otherwise, <em>false</em>
     */
    public boolean metadataComplete() {
        return (metadataComplete);
    }

    /**
     * 返回客户端模块的类加载器。
     */
    public ClassLoader getClassLoader() {
        return (loader);
    }

    public String getMainClassName() {
        return (mainClassName);
    }

    public Class getMainClass() {
        if (mainClass == null) {
            if (mainClassName == null)
                return (null);
            try {
                // A missing class is ignored and null is returned; because the cache stays null,
                // the next call retries.
                mainClass = loader.loadClass(mainClassName);
            } catch (ClassNotFoundException e) {
            }
        }
        return (mainClass);
    }

    public List<Callback> getMainClassCallbacks() {
        // With no callbacks registered, the result is an empty list rather than null.
        if (mainClassCallbackTarget == null)
            return (Utils.emptyList());
        return (mainClassCallbackTarget.getCallbacks());
    }

    /**
     * Resolves the class named in a lifecycle callback element, or the main class when none is
     * named, and registers its no-argument method under the given type. Example: class null,
     * method "init", main class Foo registers Foo.init(). An unknown class or method throws
     * IllegalArgumentException, but a missing main class with no class name drops the entry
     * silently.
     */
    private void addCallbackMethod(String clazzName, String methodName, int type) {
        Class mainClass = getMainClass();
        Class clazz;
        if (clazzName != null) {
            try {
                clazz = loader.loadClass(clazzName);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Class not found: " + clazzName);
            }
        } else {
            if (mainClass == null) {
                return;
            }
            clazz = mainClass;
        }
        Method method;
        try {
            // Only a parameterless method declared directly on that class matches; inherited
            // methods and overloads with arguments are not found.
            method = clazz.getDeclaredMethod(methodName);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Method not found: " + methodName);
        }
        // The target is created for the main class, whichever class declared the registered
        // method.
        if (mainClassCallbackTarget == null)
            mainClassCallbackTarget = new CallbackTarget(mainClass, true);
        mainClassCallbackTarget.addCallback(type, method);
    }

    public String getCallbackHandler() {
        return (callbackHandler);
    }

    public EnvContext getEnvContext() {
        return (env);
    }

    protected void load(File file, URL url) throws IOException, ScanException, InvalidModuleException {

        loader = (app != null) ? app.getClassLoader() : new DynamicClassLoader();
        // The file is added to the loader before the superclass load runs, so the loader already
        // covers the module's contents during that step.
        loader.addFile(file);

        super.load(file, url);

    }

    public void discoverModule() throws IOException {
        // A zero major version means no descriptor set one, so version 5.0 without
        // metadata-complete is assumed, which keeps annotation scanning on.
        if (majorVersion == 0) {
            majorVersion = 5;
            minorVersion = 0;
            metadataComplete = false;
        }
        if (mainClassName == null)
            mainClassName = readMainClassName();
        Class mainClass = getMainClass();
        if (mainClass != null) {
            // Dependencies found on the main class go into the same env that the XML entries fill
            // later.
            EnvAnnotationProcessor.discoverDependencies(mainClass, env, true);
            if (mainClassCallbackTarget == null)
                mainClassCallbackTarget = new CallbackTarget(mainClass, true);
            EnvAnnotationProcessor.discoverCallbacks(mainClass, mainClassCallbackTarget);
        }
    }

    /**
     * Reads the metadata for this client module.
     */
    public void readXml(XmlReader in) throws IOException, ScanException {
        // The manifest is read before parsing, so the main class is known when discoverModule runs
        // inside the version 5 branch below.
        mainClassName = readMainClassName();

        in.takeStart("application-client");
        readVersionInfo(in);
        if (majorVersion >= 5) { // Java EE 5.0
            // Version 5 descriptors depend on annotations, so a platform without annotation
            // support rejects them at this point.
            if (!Utils.isAnnotationSupported) // 检查此版类路径上是否包含了标注
                throw new ScanException("Java EE 5 is not supported under current platform.", in.getLocator());

            // peek only
            String mcAttr = in.peekAttribute("metadata-complete");
            // Only the exact text "true" counts; a missing attribute or any other spelling leaves
            // metadata incomplete.
            metadataComplete = mcAttr != null && mcAttr.equals("true");
            // Discovery runs before the entries below are read, so references found through
            // annotations are added to env first and the XML entries after them.
            if (!metadataComplete)
                discoverModule();
        } else {
            metadataComplete = true;
        }

        // Peeked, so an absent module-name element leaves the name null without consuming
        // anything.
        moduleName = in.peekLeaf("module-name");
        Descriptor description = Descriptor.readDescriptionGroup(in);
        this.description = description.getDescription();
        this.displayName = description.getDisplayName();

        // Child elements may come in any order and may repeat; each is dispatched by its name
        // until the root's end is reached.
        for (; !in.atEnd();) {
            String etype = in.peekStart();
            if (etype.equals("env-entry")) {
                EnvEntry entry = new EnvEntry();
                entry.readXml(in);
                env.addNamedObject(entry);
            } else if (etype.equals("ejb-ref")) {
                EjbRef ejbRef = new EjbRef();
                ejbRef.readXml(in);
                env.addNamedObject(ejbRef);
            } else if (etype.equals("service-ref")) {
                ServiceRef ref = new ServiceRef();
                ref.readXml(in);
                env.addNamedObject(ref);
            } else if (etype.equals("resource-ref")) {
                ResourceRef ref = new ResourceRef();
                ref.readXml(in);
                env.addNamedObject(ref);
            } else if (etype.equals("resource-env-ref")) {
                ResourceEnvRef ref = new ResourceEnvRef();
                ref.readXml(in);
                env.addNamedObject(ref);
            } else if (etype.equals("message-destination-ref")) {
                MessageDestinationRef ref = new MessageDestinationRef();
                ref.readXml(in);
                env.addNamedObject(ref);
            } else if (etype.equals("persistence-context-ref")) {
                PersistenceContextRef ref = new PersistenceContextRef();
                ref.readXml(in);
                env.addNamedObject(ref);
            } else if (etype.equals("persistence-unit-ref")) {
                PersistenceUnitRef ref = new PersistenceUnitRef();
                ref.readXml(in);
                env.addNamedObject(ref);
            } else if (etype.equals("post-construct")) {
                in.takeStart("post-construct");
                // The callback class element is optional and may be null, in which case
                // addCallbackMethod falls back to the main class.
                String clazz = in.peekLeaf("lifecycle-callback-class");
                String method = in.takeLeaf("lifecycle-callback-method");
                in.takeEnd("post-construct");
                addCallbackMethod(clazz, method, Callback.POST_CONSTRUCT); // post-construct callback type
            } else if (etype.equals("pre-destroy")) {
                in.takeStart("pre-destroy");
                String clazz = in.peekLeaf("lifecycle-callback-class");
                String method = in.takeLeaf("lifecycle-callback-method");
                in.takeEnd("pre-destroy");
                addCallbackMethod(clazz, method, Callback.PRE_DESTROY); // pre-destroy callback type
            } else if (etype.equals("callback-handler")) {
                callbackHandler = in.takeLeaf("callback-handler");
            } else if (etype.equals("message-destination")) {
                MessageDestination msgDest = new MessageDestination(in);
                addMessageDestination(msgDest);
            } else {
                // Elements not handled here are skipped whole, so unknown or unsupported entries
                // do not stop parsing.
                in.skipBranch();
            }
        }

        in.takeEnd("application-client");
    }

    /**
     * Derives the descriptor version from the version attribute, otherwise from the namespace,
     * otherwise from the DOCTYPE. Examples: "2.5" gives 2.5, "6" gives 6.0, "x.y" and ".5" fall
     * back to 1.4; with no version, the j2ee namespace gives 1.4 and any other namespace 5.0; with
     * neither attribute, a DOCTYPE gives 1.3 and no DOCTYPE gives 1.4.
     */
    private void readVersionInfo(XmlReader in) {
        String version = in.peekAttribute("version");
        if (version != null) {
            // DTD version / Java EE 1.4 none-namespace version
            int dot = version.indexOf('.');
            // Requiring dot > 0 sends a leading dot such as ".5" to the whole-number branch, where
            // parsing fails and the 1.4 fallback applies.
            if (dot > 0) {
                try {
                    majorVersion = Integer.parseInt(version.substring(0, dot));
                    // A three-part value such as "2.5.1" leaves "5.1" unparsable, so the major
                    // value already set is overwritten by the 1.4 fallback below.
                    minorVersion = Integer.parseInt(version.substring(dot + 1));
                    return;
                } catch (NumberFormatException e) {
                }
            } else {
                try {
                    majorVersion = Integer.parseInt(version);
                    minorVersion = 0;
                    return;
                } catch (NumberFormatException e) {
                }
            }
            majorVersion = 1;
            minorVersion = 4;
        } else {
            // Java EE 1.4+ namespace version
            String namespace = in.peekAttribute("xmlns");
            if (namespace != null) {
                if (namespace.equals("http://java.sun.com/xml/ns/j2ee")) {
                    majorVersion = 1;
                    minorVersion = 4;
                } else {
                    majorVersion = 5;
                    minorVersion = 0;
                }
                return;
            }

            // DTD version
            if (in.getDoctype() != null) {
                majorVersion = 1;
                minorVersion = 3;
            } else {
                majorVersion = 1;
                minorVersion = 4;
            }
        }
    }

    private static final String MANIFEST_ENTRY = "META-INF/MANIFEST.MF";

    /**
     * Reads Main-Class from the module's manifest; an IOException while reading yields null
     * instead of propagating.
     */
    private String readMainClassName() {
        try {
            Manifest mf = new Manifest();
            InputStream in = getResource(MANIFEST_ENTRY).openStream();
            try {
                mf.read(in);
            } finally {
                // Closed in finally so the stream is released even when parsing the manifest
                // throws.
                in.close();
            }
            Attributes atts = mf.getMainAttributes();
            if (atts == null)
                return (null);
            return ((String) atts.get(Attributes.Name.MAIN_CLASS));
        } catch (IOException e) {
            return (null);
        }
    }

    /**
     * Reads the server config: env bindings first, then any number of message destination entries,
     * each giving a JNDI name to a destination declared by the descriptor; an undeclared name
     * throws ScanException, so the descriptor has to be read first.
     */
    public void readConfig(XmlReader in) throws IOException, ScanException {
        in.takeStart("java");
        env.readConfig(in);
        while (in.atStart("message-destination")) {
            in.takeStart("message-destination");
            String msgDestName = in.takeLeaf("message-destination-name");
            String jndiName = in.takeLeaf("jndi-name");
            in.takeEnd("message-destination");

            MessageDestination msgDest = getMessageDestination(msgDestName);
            if (msgDest == null)
                throw new ScanException("Undefined message destination: " + msgDestName, in.getLocator());
            msgDest.setJndiName(jndiName);
        }
        in.takeEnd("java");
    }

    /**
     * Writes the same elements in the same order that readConfig expects, so the output can be
     * read back by it.
     */
    public void writeConfig(XmlWriter out) throws IOException {
        out.writeStartTag("java");
        env.writeConfig(out);
        for (MessageDestination msgDest : getMessageDestinations()) {
            out.writeStartTag("message-destination");
            out.writeTaggedText("message-destination-name", msgDest.getName());
            out.writeTaggedText("jndi-name", msgDest.getJndiName());
            out.writeEndTag("message-destination");
        }
        out.writeEndTag("java");
    }

    /**
     * Only env entries that implement Resolveable are passed on; the others need no external
     * lookup.
     */
    protected void resolveExternalReferences() {
        for (NamedObject ref : env.getNamedObjects()) {
            if (ref instanceof Resolveable)
                resolveExternalReference((Resolveable) ref);
        }
    }

    /**
     * The reader is closed in every case, including parse failures, so callers must not use it
     * afterwards.
     */
    public void readModuleConfig(XmlReader in) throws IOException, ScanException {
        try {
            in.takeStart("fensalor-client");
            readConfig(in);
            in.takeEnd("fensalor-client");
        } finally {
            in.close();
        }
    }

}
