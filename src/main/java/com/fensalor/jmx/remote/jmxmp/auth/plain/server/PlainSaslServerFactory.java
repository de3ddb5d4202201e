/*
 * Supplies a new PlainSaslServer for the PLAIN mechanism; protocol, server name, properties and
 * callback handler are ignored.
 */
package com.fensalor.jmx.remote.jmxmp.auth.plain.server;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

public class PlainSaslServerFactory implements SaslServerFactory {

    @Override
    public SaslServer createSaslServer(String mechanism, String protocol, String serverName, Map<String, ?> props,
            CallbackHandler cbh) throws SaslException {
        // Any other mechanism name gives null, so SASL lookup moves on to other factories; a null
        // mechanism throws NullPointerException here.
        if (mechanism.equals("PLAIN")) {
            return new PlainSaslServer();
        }
        return null;
    }

    /**
     * @return {PLAIN}
     */
    @Override
    public String[] getMechanismNames(Map<String, ?> props) {
        return (new String[] { "PLAIN" });
    }
}
