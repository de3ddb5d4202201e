package com.fensalor.jmx.remote.jmxmp.auth.plain.client;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;

public class PlainSaslClientFactory implements SaslClientFactory {
    public PlainSaslClientFactory(){ }

    /**
     * create a Plain SASL Client Mechanism.
     *
     * @param    authorizationId     The possibly null protocol-dependent identification to be used for authorization.
     *
     * @param    callbackHandler     The callback handler to use to obtain authentication information.
     *                               The authentication handler will be used to obtain the client's username and password
     *
     * @param    info                Additional properties for configuring SASL for this client. Ignored.
     *
     */
    @Override
    public SaslClient createSaslClient(String[] mechs, String authorizationId,
                               String protocol, String serverName,
                               Map<String,?> info, CallbackHandler cbh)
            throws SaslException {
        for (int i = 0; i < mechs.length; i++) {
            if (mechs[i].equals("PLAIN")) {
                return new PlainSaslClient(authorizationId, cbh);
            }
        }
        return null;
    }

    /**
     * @return {PLAIN}
     */
    @Override
    public String [] getMechanismNames(Map<String,?> props) {
        return (new String [] {"PLAIN"});
    }
}
