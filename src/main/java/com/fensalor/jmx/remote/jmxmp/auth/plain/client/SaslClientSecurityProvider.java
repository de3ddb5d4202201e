/*
 * Registers a JCA provider that maps the SASL client mechanism PLAIN to PlainSaslClientFactory, so
 * SASL client lookup can find it once install has added the provider.
 */
package com.fensalor.jmx.remote.jmxmp.auth.plain.client;

import java.security.Provider;
import java.security.Security;

public final class SaslClientSecurityProvider extends Provider {
    private static final long serialVersionUID = -1285606454093056445L;

    protected SaslClientSecurityProvider() {
        super("SaslClientFactory", 1.0, "SASL PLAIN CLIENT MECHANISM");
        put("SaslClientFactory.PLAIN", PlainSaslClientFactory.class.getName());
    }

    public static SaslClientSecurityProvider install() {
       SaslClientSecurityProvider provider = new SaslClientSecurityProvider();
       // addProvider returns -1 when a provider with the same name is already installed, so a
       // repeated install yields null.
       return (Security.addProvider(provider) == -1)? null: provider;
    }

}
