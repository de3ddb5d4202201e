/*
 * Describes one security realm: its name, a provider type, class names for the authentication and
 * authorization providers, and free-form provider properties. `readXml` consumes one `realm`
 * element and fills in a default provider class for each of those two roles that the element
 * leaves out, choosing it by provider type. `writeXml` emits the same structure back. The
 * no-argument constructor builds a realm named "default" backed by the file-store providers, which
 * is the realm `SecurityConfig` creates when it has no file.
 */
package com.fensalor.security.config;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

public class RealmConfig {

    private String realmName;
    private String providerType;
    private String authenticationProvider;
    private String authorizationProvider;
    /**
     * Name/value pairs from the realm's `attribute` elements.
     */
    private Properties providerProps;
    
    /**
     * Class names used by `readXml` when the XML gives no provider for a supported type.
     */
    private static final String DEFAULT_LDAP_PROVIDER = 
        "com.fensalor.security.LdapAuthenticationProviderImpl";
    private static final String DEFAULT_RDBMS_PROVIDER = 
        "com.fensalor.security.RDBMSAuthenticationProviderImpl";
    private static final String DEFAULT_FILE_PROVIDER = 
        "com.fensalor.security.FileAuthenticationProviderImpl";
    private static final String DEFAULT_LDAP_AUTHORIZA_PROVIDER = 
        "com.fensalor.security.LdapAuthorizationProviderImpl";
    private static final String DEFAULT_RDBMS_AUTHORIZA_PROVIDER = 
        "com.fensalor.security.RDBMSAuthorizationProviderImpl";
    private static final String DEFAULT_FILE_AUTHORIZA_PROVIDER = 
        "com.fensalor.security.FileAuthorizationProviderImpl";

    public RealmConfig(XmlReader reader) throws ScanException, IOException {
        super();
        
        // Must exist before `readXml`, because its attribute loop writes into it.
        providerProps = new Properties();
        readXml(reader);
    }
    
    public RealmConfig() {
        realmName = "default";
        providerType = "FileStore";
        authenticationProvider = DEFAULT_FILE_PROVIDER;
        authorizationProvider = DEFAULT_FILE_AUTHORIZA_PROVIDER;
        providerProps = new Properties();
    }

    public void readXml(XmlReader reader) throws IOException, ScanException {
        // Expected order inside `realm`: `realm-name` and `provider-type`, which are required,
        // then the two optional provider elements, then any number of `attribute` elements.
        reader.takeStart(Tags.REALM);
        
        realmName = reader.takeLeaf(Tags.REALM_NAME);
        
        providerType = reader.takeLeaf(Tags.PROVIDER_TYPE);
        
        // A null result is treated as an absent element, which triggers the default below.
        authenticationProvider = reader.peekLeaf(Tags.AUTHENTICATION_PROVIDER);
        if(authenticationProvider == null) {
            // Matching ignores case, so "ldap" selects the LDAP default. When a provider class is
            // given explicitly, the type is never checked, so any type string is accepted.
            if (providerType.equalsIgnoreCase("FileStore")) {
                authenticationProvider = DEFAULT_FILE_PROVIDER;
            } else if (providerType.equalsIgnoreCase("Ldap")) {
                authenticationProvider = DEFAULT_LDAP_PROVIDER;
            } else if (providerType.equalsIgnoreCase("RDBMS")) {
                authenticationProvider = DEFAULT_RDBMS_PROVIDER;
            } else if (providerType.equalsIgnoreCase("IdentityServer")) {
                // IdentityServer has no default class, so a realm of that type must name both
                // providers.
                throw new ScanException("Identity Server authentication provider must define");
            } else {
                throw new ScanException("Not Supported Provider Type: " + providerType);
            }
        }

        authorizationProvider = reader.peekLeaf(Tags.AUTHORIZATION_PROVIDER);
        if(authorizationProvider == null) {
            if (providerType.equalsIgnoreCase("FileStore")) {
                authorizationProvider = DEFAULT_FILE_AUTHORIZA_PROVIDER;
            } else if (providerType.equalsIgnoreCase("Ldap")) {
                authorizationProvider = DEFAULT_LDAP_AUTHORIZA_PROVIDER;
            } else if (providerType.equalsIgnoreCase("RDBMS")) {
                authorizationProvider = DEFAULT_RDBMS_AUTHORIZA_PROVIDER;
            } else if (providerType.equalsIgnoreCase("IdentityServer")) {
                throw new ScanException("Identity Server authorization provider must define");
            } else {
                throw new ScanException("Not Supported Provider Type" + providerType);
            }
        }
        
        // Each `attribute` element carries its name and value as XML attributes; a repeated name
        // overwrites the earlier value.
        while(reader.atStart(Tags.ATTRIBUTE)) {
            reader.takeStart();
            String name = reader.takeAttribute(Tags.NAME);
            String value = reader.takeAttribute(Tags.VALUE);
            setProviderProperty(name, value);
            reader.takeEnd();
        }
        
        reader.takeEnd(Tags.REALM);
    }

    public void writeXml(XmlWriter writer) throws IOException {
        writer.writeStartTag(Tags.REALM);

        writer.writeTaggedText(Tags.REALM_NAME, realmName);
        writer.writeTaggedText(Tags.PROVIDER_TYPE, providerType);
        // Values read by `readXml` are never null here, but the setters can store null, and then
        // the element is omitted.
        if (authenticationProvider != null) {
            writer.writeTaggedText(Tags.AUTHENTICATION_PROVIDER, authenticationProvider);
        }
        if (authorizationProvider != null) {
            writer.writeTaggedText(Tags.AUTHORIZATION_PROVIDER, authorizationProvider);
        }
        
        // Each property is written as an `attribute` element with name and value attributes, the
        // same form the loop in `readXml` reads.
        Iterator iter_name = providerProps.keySet().iterator();
        Iterator iter_value = providerProps.values().iterator();
        while(iter_name.hasNext() && iter_value.hasNext()) {
            writer.writeStartTag(Tags.ATTRIBUTE);
            writer.writeAttribute(Tags.NAME, (String)iter_name.next());
            writer.writeAttribute(Tags.VALUE, (String)iter_value.next());
            writer.writeEndTag(Tags.ATTRIBUTE);
        }
        
        writer.writeEndTag(Tags.REALM);
    }

    public String getRealmName() {
        return realmName;
    }

    public String getProviderType() {
        return providerType;
    }

    public String getAuthenticationProvider() {
        return authenticationProvider;
    }
    
    public void setAuthenticationProvider(String authenticationProvider) {
        this.authenticationProvider = authenticationProvider;
    }
    
    public String getAuthorizationProvider() {
        return authorizationProvider;
    }
    
    public void setAuthorizationProvider(String authorizationProvider) {
        this.authorizationProvider = authorizationProvider;
    }
    
    public void setProviderType(String type) {
        providerType = type;
    }
    
    public void setRealmName(String name) {
        realmName = name;
    }
    
    public void setProviderProperty(String name, String value) {
        providerProps.setProperty(name, value);
    }
    
    public String getProviderProperty(String name) {
        return providerProps.getProperty(name);
    }
    
    public Properties getProviderProperties() {
        // Returns a copy, so callers can't change this realm's properties through it.
        return (Properties)providerProps.clone();
    }
}
