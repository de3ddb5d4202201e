/*
 * Turns a resource adapter archive into a deployable module: readXml parses the connector
 * descriptor into adapter metadata, outbound connection definitions, inbound message listeners,
 * admin objects and security permissions. readConfig then builds the configured outbound adapters
 * by copying settings from those definitions and applying deployment settings on top. Because
 * readConfig looks definitions up in outboundAdapterDefs, it depends on readXml having filled that
 * array first. load(File, URL) fills in defaults after the parent's parsing, initialize unpacks
 * the archive and builds the class loader, and load() hands the module to the JCA runtime.
 * postRegister and destroy register and unregister the configured outbound adapters with the MBean
 * server.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.connector.JCAService;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.FileUtil;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.management.JMException;
import javax.resource.spi.ResourceAdapter;

/**
 * A Connector module.
 */
public class ConnectorModule
    extends J2EEModule implements ConnectorModuleMBean
{
    /** The vender name of the adapter. */
    private String vendorName;

    /** The specification version of the adapter. */
    private String specVersion;

    /** Specify whether this adapter specification version is JCA 1.5. */
    private boolean isJCA15;

    /** The EIS type supported by the adapter. */
    private String eisType;

    /** The version of the adapter. */
    private String version;

    /** The resource adapter class name. */
    private String resourceAdapterClass;

    /** Resource adapter configuration properties. */
    private ConfigProperties configProperties;

    /** The resource adapter instance. */
    private ResourceAdapter resourceAdapterInstance;

    /** The outbound resource adapter definitions. */
    private OutboundResourceAdapterModel[] outboundAdapterDefs;

    /**
     * The outbound adapters.
     *
     * <p>
     * In JCA 1.0, there is an implicit one to one relation between the <code>
     * resourceadapter</code> and then <code>outbound-resourceadapter</code>.
     * So in JCA 1.0 <code>outboundAdapters</code> is the same as <code>
     * outboundAdapterDefs</code>. But in JCA 1.5, the
     * <code>outbound-resourceadapter</code> may have more than one <code>
     * connection-definition</code> which means that there need more than one
     * <code>outboundAdapters</code> to associate to the <code>
     * outboundAdapterDefs</code>.
     */
    private OutboundResourceAdapterModel[] outboundAdapters;

    /** The inbound adapters. */
    private InboundResourceAdapterModel[] inboundAdapters;

    /** The admin objects. */
    private AdminObject[] adminObjects;

    /** The security permissions. */
    private String[] securityPermissions;

    /**
     * The class loader of this module. It contains all jar files in this
     * module.
     */
    private DynamicClassLoader loader;

    /**
     * Constructor.
     */
    public ConnectorModule()
    {
        // Admin objects and permissions start as empty arrays so their getters never return null
        // before a descriptor is read; configProperties must exist because readXml fills it in
        // place.
        configProperties = new ConfigProperties();
        adminObjects = new AdminObject[0];
        securityPermissions = new String[0];
    }

    /**
     * Constructor.
     */
    ConnectorModule(J2EEApplication app, String uri, String filename)
    {
        // The owning application given here is used later to pick the class loader parent and to
        // build the default outbound adapter name.
        super(app, uri, filename);
        configProperties = new ConfigProperties();
        adminObjects = new AdminObject[0];
        securityPermissions = new String[0];
    }

    /**
     * Builds a module without passing an application and loads it with no deployment config URL,
     * so no readConfig input is supplied and load(File, URL) may create a default outbound
     * adapter.
     */
    static public ConnectorModule open(File moduleFile)
        throws IOException, ScanException, InvalidModuleException
    {
        ConnectorModule module = new ConnectorModule();
        module.load(moduleFile, null);
        return module;
    }

    // ConnectorModuleMBean methods ---------------------------------------

    public String getJ2eeType()
    {
        // Type string reported through the MBean interface for resource adapter modules.
        return "ResourceAdapterModule";
    }

    /** {@inheritDoc} */
    public ModuleType getModuleType()
    {
        return ModuleType.RAR;
    }

    /** {@inheritDoc} */
    public String getVendorName()
    {
        return vendorName;
    }

    /** {@inheritDoc} */
    public String getSpecVersion()
    {
        return specVersion;
    }

    /** {@inheritDoc} */
    public String getEISType()
    {
        return eisType;
    }

    /** {@inheritDoc} */
    public String getVersion()
    {
        return version;
    }

    /** {@inheritDoc} */
    public String getResourceAdapterClass()
    {
        return resourceAdapterClass;
    }

    public ResourceAdapter getResourceAdapterInstance()
    {
        return resourceAdapterInstance;
    }

    public void setResourceAdapterInstance(ResourceAdapter adapter)
    {
        resourceAdapterInstance = adapter;
    }

    public ConfigProperties getConfigProperties()
    {
        return configProperties;
    }

    public OutboundResourceAdapterModel[] getOutboundResourceAdapterDefs()
    {
        return outboundAdapterDefs;
    }

    /**
     * Linear search over the descriptor's definitions; the first one whose connection factory
     * interface equals the argument wins, and null means none matched.
     * readOutboundResourceAdapterConfig relies on this to resolve the config attribute.
     */
    public OutboundResourceAdapterModel getOutboundResourceAdapterDef(
        String connectionFactoryInterface)
    {
        for (OutboundResourceAdapterModel def : outboundAdapterDefs) {
            if (def.getConnectionFactoryInterface().
                    equals(connectionFactoryInterface)) {
                return def;
            }
        }
        return null;
    }

    public OutboundResourceAdapterModel[] getOutboundResourceAdapterModels()
    {
        return outboundAdapters;
    }

    public InboundResourceAdapterModel[] getInboundResourceAdapterDefs()
    {
        return inboundAdapters;
    }

    /**
     * Same first-match search as the outbound lookup, keyed on message listener type, returning
     * null when nothing matches.
     */
    public InboundResourceAdapterModel getInboundResourceAdapterDef(
        String messageListenerType)
    {
        for (InboundResourceAdapterModel def : inboundAdapters) {
            if (def.getMessageListenerType().equals(messageListenerType)) {
                return def;
            }
        }
        return null;
    }

    /**
     * Unlike getInboundResourceAdapterDefs, this never returns null: an empty array stands in when
     * inbound adapters were never set.
     */
    public InboundResourceAdapterModel[] getInboundResourceAdapterModels()
    {
        if (inboundAdapters == null) {
            return new InboundResourceAdapterModel[0];
        }
        return inboundAdapters;
    }

    public AdminObject[] getAdminObjects() {
        return adminObjects;
    }

    public String[] getSecurityPermissions() {
        return securityPermissions;
    }

    // overrides J2EEModulle methods -----------------------------------------

    /** {@inheritDoc} */
    public ClassLoader getClassLoader()
    {
        return loader;
    }

    /** {@inheritDoc} */
    public String[] getResourceAdapters()
    {
        // Reports one object name per configured outbound adapter, in array order; these are the
        // adapters built from config or the default one, not the raw descriptor definitions.
        String[] arr = new String[outboundAdapters.length];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = outboundAdapters[i].getObjectName();
        }
        return arr;
    }

    /** {@inheritDoc} */
    public void postRegister(Boolean registered)
    {
        // After the parent's registration, each configured outbound adapter is registered on the
        // same MBean server. A failure does not stop the loop, so the remaining adapters are still
        // attempted. Only the first JMException is kept and rethrown wrapped in an unchecked
        // exception, since postRegister cannot throw checked ones.
        super.postRegister(registered);
        if (registered) {
            JMException failure = null;
            for (OutboundResourceAdapterModel adapter : outboundAdapters) {
                try {
                    getMBeanServer().registerMBean(adapter, null);
                } catch (JMException ex) {
                    if (failure == null) {
                        failure = ex;
                    }
                }
            }
            if (failure != null) {
                throw new RuntimeException(failure);
            }
        }
    }

    /** {@inheritDoc} */
    public void destroy()
    {
        // unregiste the outbound adapter modle bean
        try {
            // Unregisters each outbound adapter by its object name; any JMException ends the loop
            // and is ignored, so destroy does not throw from this step.
            for (OutboundResourceAdapterModel adapter : outboundAdapters) {
                getMBeanServer().unregisterMBean(adapter.objectName());
            }
        } catch (JMException ex) {
        }
    }

    public void initialize()
        throws Exception
    {
        // An archive file is unpacked into the temp dir after that dir is emptied, so content from
        // an earlier deployment cannot mix in; a directory source is used where it stands.
        File deployed = getSourceFile();
        File realPath = null;
        if (deployed.isFile()) {
            realPath = getTempDir();
            FileUtil.removeDir(realPath);
            FileUtil.unpackJarFile(deployed, realPath);
        } else {
            realPath = deployed;
        }

        // construct the loader for the connector module
        ClassLoader parent = null;
        // Parent loader falls back in order: the application's loader, then the thread context
        // loader, then the system loader.
        if (app != null) {
            parent = app.getClassLoader();
        }
        if (parent == null) {
            parent = Thread.currentThread().getContextClassLoader();
        }
        if (parent == null) {
            parent = ClassLoader.getSystemClassLoader();
        }
        loader = new DynamicClassLoader(parent);

        // The module root goes on the class path first so top-level classes are visible, then
        // every jar found beneath it.
        loader.addFile(realPath);
        addJars(realPath, loader);
    }

    /** Add all jars under the given directory to the given classloader. */
    private void addJars(File dir, DynamicClassLoader loader)
        throws IOException
    {
        // File.list returns null when the path is not a readable directory; that case adds nothing
        // rather than failing.
        String[] files = dir.list();
        if (files == null) {
            return;
        }
        for (String file : files) {
            File f = new File(dir, file);
            if (f.isDirectory()) {
                // A directory named like a jar is treated as an exploded jar and added whole
                // instead of being searched: lib/a.jar/ is added as one entry, while lib/ext/ is
                // descended into.
                if (file.endsWith(".jar")) {
                    loader.addFile(f);
                } else {
                    addJars(f, loader);
                }
            } else if(file.endsWith(".jar")) {
                loader.addFile(f);
            }
        }
    }

    /** {@inheritDoc} */
    protected void load()
        throws Exception
    {
        // unpack the module and build its class loader, then load it in the JCA runtime
        initialize();
        // When no JCA service instance exists, the module is still unpacked and has a class loader
        // but is not handed to the runtime.
        JCAService jcaService = JCAService.getInstance();
        if (jcaService != null) {
            jcaService.loadConnectorModule(this);
        }
    }

    /** {@inheritDoc} */
    protected void unload()
        throws Exception
    {
        // Mirrors load(): unloading only happens through the JCA service, and nothing is done when
        // no instance exists.
        JCAService jcaService = JCAService.getInstance();
        if (jcaService != null) {
            jcaService.unloadConnectorModule(this);
        }
    }

    /** {@inheritDoc} */
    protected void load(File moduleFile, URL config)
        throws IOException, ScanException, InvalidModuleException
    {
        // After the parent's parsing, the outbound and inbound arrays are made non-null for every
        // later loop and lookup.
        super.load(moduleFile, config);

        // readConfig always assigns outboundAdapters when it completes, so null here means no
        // deployment config was read. An empty config with zero resourceadapter elements leaves an
        // empty array, which skips the default adapter.
        if (outboundAdapters == null) {
            if (outboundAdapterDefs != null && outboundAdapterDefs.length > 0) {
                // Only the first definition gets a default adapter; a JCA 1.5 descriptor with
                // three connection-definitions and no config yields one adapter, for the first.
                createDefaultOutboundAdapter(outboundAdapterDefs[0]);
            } else {
                // Keeps later loops and lookups over the definitions and adapters from meeting
                // null when the descriptor declared none.
                outboundAdapterDefs = new OutboundResourceAdapterModel[0];
                outboundAdapters = new OutboundResourceAdapterModel[0];
            }
        }

        if (inboundAdapters == null) {
            this.inboundAdapters = new InboundResourceAdapterModel[0];
        }
    }

    private void createDefaultOutboundAdapter(
        OutboundResourceAdapterModel outboundDef)
    {
        // Worked names: EAR application "shop" with module URI "crm.rar" gives "eis/shop_crm.rar";
        // any other application "shop" gives "eis/shop"; with no application, file crm.rar gives
        // "eis/crm.rar".
        String name = null;
        if (app != null && app.getModuleType() == ModuleType.EAR) {
            name = "eis/" + app.getName() + "_" + getURI();
        } else if (app != null) {
            name = "eis/" + app.getName();
        } else {
            name = "eis/" + moduleFile.getName();
        }

        // The adapter is constructed from the chosen definition, given the derived name, and
        // becomes the only configured outbound adapter.
        OutboundResourceAdapterModel outbound =
            new OutboundResourceAdapterModel(outboundDef);
        outbound.setName(name);

        outboundAdapters = new OutboundResourceAdapterModel[1];
        outboundAdapters[0] = outbound;
    }


    /** {@inheritDoc} */
    public void readXml(XmlReader reader)
        throws IOException, ScanException
    {
        // Descriptor elements are consumed in the fixed sequence below, so the reading order here
        // must match the order they appear in the file.
        reader.takeStart("connector");

        // It's JCA 1.5 spec if there is a version attribute in the <code>
        // connector</code>.
        specVersion = reader.peekAttribute("version");
        // Presence of the version attribute is the only test for JCA 1.5. specVersion then holds
        // that attribute; for 1.0 it is overwritten by the optional spec-version element in the
        // else branch.
        isJCA15 = (specVersion != null);

        moduleName = reader.peekLeaf("module-name");

        Descriptor desc = Descriptor.readDescriptionGroup(reader);
        displayName = desc.getDisplayName();
        description = desc.getDescription();

        // The 1.5 branch reads resourceadapter-version, while the 1.0 branch reads spec-version
        // between vendor-name and eis-type and then a plain version element.
        if (isJCA15) {
            vendorName = reader.takeLeaf("vendor-name");
            eisType = reader.takeLeaf("eis-type");
            version = reader.takeLeaf("resourceadapter-version");
        } else {
            vendorName = reader.takeLeaf("vendor-name");
            specVersion = reader.peekLeaf("spec-version");
            eisType = reader.takeLeaf("eis-type");
            version = reader.takeLeaf("version");
        }

        // The license element, when present, is consumed and its contents discarded so parsing can
        // continue past it.
        if (reader.atStart("license")) {
            // Ignore the license element
            reader.takeStart("license");
            Descriptor.skipDescription(reader);
            reader.takeLeaf("license-required");
            reader.takeEnd("license");
        }

        // In 1.5 the resourceadapter element wraps the class, config properties, optional outbound
        // and inbound sections, admin objects and permissions. In 1.0 readResourceAdapter produces
        // exactly one outbound definition.
        if (isJCA15) {
            reader.takeStart("resourceadapter");
            resourceAdapterClass = reader.peekLeaf("resourceadapter-class");

            configProperties.readXml(reader);
            if (reader.atStart("outbound-resourceadapter")) {
                readOutboundResourceAdapters(reader);
            }
            if (reader.atStart("inbound-resourceadapter")) {
                readInboundResourceAdapters(reader);
            }
            // These replace the constructor's empty arrays; both readers return empty arrays when
            // the elements are absent.
            adminObjects = readAdminObjects(reader);
            securityPermissions = readSecurityPermissions(reader);

            reader.takeEnd("resourceadapter");
        } else {
            readResourceAdapter(reader);
        }

        reader.takeEnd("connector");
    }

    private void readOutboundResourceAdapters(XmlReader reader)
        throws IOException, ScanException
    {
        // Each connection-definition becomes its own model, but transaction support,
        // authentication mechanisms and reauthentication appear only once after all of them. That
        // is why they are applied to every model after the section ends.
        List<OutboundResourceAdapterModel> adapters = Utils.newList();

        reader.takeStart("outbound-resourceadapter");
        while (reader.atStart("connection-definition")) {
            OutboundResourceAdapterModel adapter =
                new OutboundResourceAdapterModel(this);
            adapters.add(adapter);

            reader.takeStart("connection-definition");
            adapter.setManagedConnectionFactoryClass(
                reader.takeLeaf("managedconnectionfactory-class"));
            adapter.getConfigProperties().readXml(reader);
            adapter.setConnectionFactoryInterface(
                reader.takeLeaf("connectionfactory-interface"));
            adapter.setConnectionFactoryImplClass(
                reader.takeLeaf("connectionfactory-impl-class"));
            adapter.setConnectionInterface(
                reader.takeLeaf("connection-interface"));
            adapter.setConnectionImplClass(
                reader.takeLeaf("connection-impl-class"));
            reader.takeEnd("connection-definition");
        }

        // For example, two connection-definitions followed by transaction-support LocalTransaction
        // give both models LocalTransaction and the same mechanism array.
        String txSupport = reader.takeLeaf("transaction-support");
        AuthMechanism[] authMechs = readAuthenticationMechanisms(reader);
        boolean reauthSupport = reader.takeBoolean("reauthentication-support");
        reader.takeEnd("outbound-resourceadapter");

        for (OutboundResourceAdapterModel model : adapters) {
            model.setTransactionSupport(txSupport);
            model.setAuthenticationMechanisms(authMechs);
            model.setReauthenticationSupport(reauthSupport);
        }

        // Replaces the definitions wholesale; an outbound section with no connection-definition
        // yields an empty array.
        outboundAdapterDefs =
            adapters.toArray(
                    new OutboundResourceAdapterModel[0]);
    }

    private void readResourceAdapter(XmlReader reader)
        throws IOException, ScanException
    {
        // JCA 1.0 has one flat resourceadapter element. Here config properties follow
        // transaction-support, unlike 1.5 where they follow managedconnectionfactory-class, and
        // security permissions are read inside it too.
        OutboundResourceAdapterModel adapter =
            new OutboundResourceAdapterModel(this);

        reader.takeStart("resourceadapter");
        adapter.setManagedConnectionFactoryClass(
            reader.takeLeaf("managedconnectionfactory-class"));
        adapter.setConnectionFactoryInterface(
            reader.takeLeaf("connectionfactory-interface"));
        adapter.setConnectionFactoryImplClass(
            reader.takeLeaf("connectionfactory-impl-class"));
        adapter.setConnectionInterface(
            reader.takeLeaf("connection-interface"));
        adapter.setConnectionImplClass(
            reader.takeLeaf("connection-impl-class"));
        adapter.setTransactionSupport(reader.takeLeaf("transaction-support"));

        adapter.getConfigProperties().readXml(reader);
        adapter.setAuthenticationMechanisms(readAuthenticationMechanisms(reader));
        adapter.setReauthenticationSupport(
                reader.takeBoolean("reauthentication-support"));
        securityPermissions = readSecurityPermissions(reader);
        reader.takeEnd("resourceadapter");

        // A one-element array lets lookups treat 1.0 like 1.5, and it lets config omit the
        // connectionfactory-interface attribute.
        outboundAdapterDefs = new OutboundResourceAdapterModel[1];
        outboundAdapterDefs[0] = adapter;
    }

    /**
     * Reads the inbound resource adapter definition.
     */
    private void readInboundResourceAdapters(XmlReader reader)
        throws IOException, ScanException
    {
        // messageadapter is optional; without it the inbound section still produces an empty array
        // rather than null.
        List<InboundResourceAdapterModel> defs = Utils.newList();

        reader.takeStart("inbound-resourceadapter");
        if (reader.atStart("messageadapter")) {
            reader.takeStart("messageadapter");
            while (reader.atStart("messagelistener")) {
                InboundResourceAdapterModel def =
                    new InboundResourceAdapterModel();
                defs.add(def);

                reader.takeStart("messagelistener");
                def.setMessageListenerType(
                    reader.takeLeaf("messagelistener-type"));
                // Each messagelistener carries one activationspec; only its class and the names of
                // its required properties are kept.
                reader.takeStart("activationspec");
                def.setActivationSpecClass(
                    reader.takeLeaf("activationspec-class"));
                def.setRequiredConfigProperties(
                    readRequiredConfigProperties(reader));
                reader.takeEnd("activationspec");
                reader.takeEnd("messagelistener");
            }
            reader.takeEnd("messageadapter");
        }
        reader.takeEnd("inbound-resourceadapter");

        inboundAdapters =
            defs.toArray(
                    new InboundResourceAdapterModel[0]);
    }

    /**
     * Reads the administered objects.
     */
    private AdminObject[] readAdminObjects(XmlReader reader)
        throws IOException, ScanException
    {
        List<AdminObject> objects = Utils.newList();

        // Each AdminObject(reader) call is relied on to consume one adminobject element, otherwise
        // this loop would not advance.
        while (reader.atStart("adminobject")) {
            objects.add(new AdminObject(reader));
        }
        return objects.toArray(new AdminObject[0]);
    }

    /**
     * Reads the required config properities.
     */
    private String[] readRequiredConfigProperties(XmlReader reader)
        throws IOException, ScanException
    {
        List<String> props = Utils.newList();

        // Descriptions are skipped, so only property names are kept, in document order.
        while (reader.atStart("required-config-property")) {
            reader.takeStart("required-config-property");
            Descriptor.skipDescription(reader);
            props.add(reader.takeLeaf("config-property-name"));
            reader.takeEnd("required-config-property");
        }
        return props.toArray(new String[0]);
    }


    /**
     * Reads the authentication mechanisms.
     */
    private AuthMechanism[] readAuthenticationMechanisms(XmlReader reader)
        throws IOException, ScanException
    {
        List<AuthMechanism> authMechs = Utils.newList();

        // As with admin objects, each AuthMechanism(reader) must consume its element for the loop
        // to end.
        while (reader.atStart("authentication-mechanism")) {
            authMechs.add(new AuthMechanism(reader));
        }
        return authMechs.toArray(new AuthMechanism[0]);
    }

    /**
     * Reads the security permissions.
     */
    private String[] readSecurityPermissions(XmlReader reader)
        throws IOException, ScanException
    {
        List<String> permissions = Utils.newList();

        while (reader.atStart("security-permission")) {
            // Unnamed takeStart and takeEnd act on the current element, which atStart has just
            // confirmed is security-permission.
            reader.takeStart();
            Descriptor.skipDescription(reader);
            permissions.add(reader.takeLeaf("security-permission-spec"));
            reader.takeEnd();
        }
        return permissions.toArray(new String[0]);
    }

    /** {@inheritDoc} */
    public void readConfig(XmlReader reader)
        throws IOException, ScanException
    {
        // Reads the deployment config: module-level properties first, then one configured adapter
        // per resourceadapter element. The result replaces outboundAdapters entirely, and zero
        // elements leave an empty array.
        List<OutboundResourceAdapterModel> adapters = Utils.newList();

        reader.takeStart("connector");

        // The configurable properties
        configProperties.readConfig(reader);

        while (reader.atStart("resourceadapter")) {
            reader.takeStart("resourceadapter");

            // Create internal connection deployment model object
            OutboundResourceAdapterModel dep = readOutboundResourceAdapterConfig(reader);
            adapters.add(dep);

            reader.takeEnd("resourceadapter");
        }

        reader.takeEnd("connector");

        outboundAdapters =
            adapters.toArray(new OutboundResourceAdapterModel[0]);
    }

    private OutboundResourceAdapterModel readOutboundResourceAdapterConfig(XmlReader reader)
        throws IOException, ScanException
    {
        // The connection factory interface
        String cfInterface =
            reader.peekAttribute("connectionfactory-interface");

        OutboundResourceAdapterModel definition = null;
        if (cfInterface != null) {
            // Gets the outbound resource adapter definition from parsing
            // ra.xml.
            definition = getOutboundResourceAdapterDef(cfInterface);
            if (definition == null) {
                throw new ScanException("Outbound resource adapter not found for the " +
                        "given connection factory interface: " + cfInterface,
                        reader.getLocator());
            }
        } else {
            // The attribute may only be omitted when there is exactly one
            // outbound resource adapter definition.
            if (outboundAdapterDefs.length == 1) {
                definition = outboundAdapterDefs[0];
            } else {
                throw new ScanException("Must use connectionfactory-interface " +
                        "attribute to identify an outbound resource adapter.",
                        reader.getLocator());
            }
        }

        // Clones the resource adapter configuration from the outbound
        // resource adapater definition.
        OutboundResourceAdapterModel dep =
            new OutboundResourceAdapterModel(definition);
        dep.readConfig(reader);

        return dep;
    }

    /** {@inheritDoc} */
    public void writeConfig(XmlWriter writer)
        throws IOException
    {
        // Inverse of readConfig: each adapter is written with its connectionfactory-interface
        // attribute, so reading back selects the same definition even when several exist.
        writer.writeStartTag("connector");

        // Writes the configurable properties
        configProperties.writeConfig(writer);

        // Writes the resource adapter configuration
        for (OutboundResourceAdapterModel out : outboundAdapters) {
            writer.writeStartTag("resourceadapter");
            writer.writeAttribute(
                    "connectionfactory-interface", out.getConnectionFactoryInterface());
            out.writeConfig(writer);
            writer.writeEndTag("resourceadapter");
        }

        writer.writeEndTag("connector");
    }

    /**
     * Connector modules have no external references to resolve, so this is a no-op.
     */
    protected void resolveExternalReferences()
    {
        // NOTE, nothing reference in ConnectorModule
        return;
    }

    /** {@inheritDoc} */
    public void readModuleConfig(XmlReader reader)
        throws IOException, ScanException
    {
        // The module config wraps the connector element in fensalor-ra. The reader is closed in
        // the finally block even when parsing fails, so callers must not reuse it.
        try {
            reader.takeStart("fensalor-ra");
            readConfig(reader);
            reader.takeEnd("fensalor-ra");
        } finally {
            reader.close();
        }
    }
}
