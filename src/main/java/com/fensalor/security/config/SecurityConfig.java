/*
 * Holds the server's security configuration: an optional description, the realms keyed by name,
 * and the name of the default realm. It can be built with a single "default" file-store realm or
 * read from a file through `XmlReader`. `writeXml` writes it back with a document type
 * declaration. Every path that sets the default realm also passes it to
 * `Security.setDefaultRealm`.
 */
package com.fensalor.security.config;

import com.fensalor.security.Security;
import com.fensalor.util.Utils;
import com.fensalor.xml.parser.Resolver;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.IOException;
import java.util.SortedMap;

public class SecurityConfig {

    /**
     * The public ID is registered with the resolver against the class-path resource
     * `CONFIG_LOCAL_ID`; the system ID is only written into the doctype by `writeXml`.
     */
    final static String CONFIG_PUBLIC_ID = "-//Fensalor//DTD Fensalor Security Configuration 1.0//EN";
    final static String CONFIG_SYSTEM_ID = "http://www.fensalor.com/dtds/security-config_1_0.dtd";
    final static String CONFIG_LOCAL_ID = "com/fensalor/security/config/security-config_1_0.dtd";

    private String description;
    /**
     * Keyed by realm name, so `writeXml` emits realms in the map's key order and a later realm
     * with the same name replaces the earlier one.
     */
    private SortedMap<String, RealmConfig> realms = Utils.newSortedMap();
    private String defaultRealm;

    public SecurityConfig() {
        description = "One or more realms used by javaee security aware applications";
        addRealm(new RealmConfig());
        // Matches the name of the realm that the no-argument `RealmConfig` constructor creates.
        defaultRealm = "default";
        Security.setDefaultRealm(defaultRealm);
    }

    public SecurityConfig(File file) throws IOException, ScanException {
        Resolver resolver = new Resolver();
        resolver.registerCatalogEntry(CONFIG_PUBLIC_ID, CONFIG_LOCAL_ID, getClass().getClassLoader());
        XmlReader reader = XmlReader.open(file, resolver);
        // The reader is closed even when parsing throws.
        try {
            readXml(reader);
        } finally {
            reader.close();
        }
    }

    public String getDefaultRealm() {
        return defaultRealm;
    }

    /**
     * Unlike `readXml`, no check is made that this realm exists.
     */
    public void setDefaultRealm(String defaultRealm) {
        Security.setDefaultRealm(defaultRealm);
        this.defaultRealm = defaultRealm;
    }

    public void readXml(XmlReader reader) throws IOException, ScanException {
        reader.takeStart(Tags.SECURITY_CONFIG);
        // Description is optional; null means the file had none.
        description = reader.peekLeaf(Tags.DESCRIPTION);

        reader.takeStart(Tags.REALMS);
        while (reader.atStart(Tags.REALM)) {
            // Each `RealmConfig` consumes one whole `realm` element, so the loop ends at the
            // closing `realms` tag.
            addRealm(new RealmConfig(reader));
        }
        reader.takeEnd(Tags.REALMS);

        defaultRealm = reader.takeLeaf(Tags.DEFAULT_REALM);
        // Checked before the global default is set, so a file naming an unknown realm fails
        // without changing `Security`'s default.
        if (realms.get(defaultRealm) == null) {
            throw new ScanException("Default Realm is " + defaultRealm + ". But this realm does not exist");
        }
        Security.setDefaultRealm(defaultRealm);
        reader.takeEnd(Tags.SECURITY_CONFIG);
    }

    public void writeXml(XmlWriter writer) throws IOException {
        writer.writeDocType(Tags.SECURITY_CONFIG, CONFIG_PUBLIC_ID, CONFIG_SYSTEM_ID);
        writer.writeln();

        writer.writeStartTag(Tags.SECURITY_CONFIG);
        if (description != null) { 
            writer.writeTaggedText(Tags.DESCRIPTION, description);
        }
        
        writer.writeStartTag(Tags.REALMS);
        for (RealmConfig realm : realms.values()) {
            realm.writeXml(writer);
        }
        writer.writeEndTag(Tags.REALMS);
        
        writer.writeTaggedText(Tags.DEFAULT_REALM, defaultRealm);
        
        writer.writeEndTag(Tags.SECURITY_CONFIG);
    }

    public void addRealm(RealmConfig realm) {
        realms.put(realm.getRealmName(), realm);
    }

    public void delRealm(String name) {
        realms.remove(name);
    }

    public RealmConfig[] getRealmConfigs() {
        // A new array each call, so changing it doesn't alter the stored realms.
        RealmConfig[] rc = new RealmConfig[realms.size()];
        realms.values().toArray(rc);
        return rc;
    }
}
