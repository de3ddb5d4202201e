/*
 * Registers a JCA provider that maps the SASL server mechanism PLAIN to PlainSaslServerFactory,
 * and defines the system property that PropertiesCallbackHandler reads for its password file path.
 */
package com.fensalor.jmx.remote.jmxmp.auth.plain.server;

import java.security.Provider;
import java.security.Security;

public class SaslServerSecurityProvider extends Provider {
    private static final long serialVersionUID = 3583455952622454792L;

    public static final String PASSWORD_PROPERTIES_FILE="com.fensalor.jmx.remote.jmxmp.auth.plain.psw.properties";
    
    protected SaslServerSecurityProvider() {
        super("SaslServerFactory", 1.0, "SASL PLAIN SERVER MECHANISM");
        put("SaslServerFactory.PLAIN",PlainSaslServerFactory.class.getName());
    }

    public static SaslServerSecurityProvider install() {
        SaslServerSecurityProvider provider = new SaslServerSecurityProvider();
        // addProvider returns -1 when a provider named SaslServerFactory is already installed, so
        // install then returns null.
        return (Security.addProvider(provider) == -1)? null: provider;
    }
}
