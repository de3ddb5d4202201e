package com.fensalor.jmx.remote.jmxmp.auth.plain.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.SaslClient;

import org.junit.Test;

/**
 * The PLAIN client that the factory gives sends authz-id NUL authn-id NUL password, once.
 */
public class PlainSaslClientTest {
    private static final CallbackHandler ADMIN = new CallbackHandler() {
        public void handle(Callback[] callbacks) {
            ((NameCallback) callbacks[0]).setName("admin");
            ((PasswordCallback) callbacks[1]).setPassword("s\u00e9cret".toCharArray());
        }
    };

    @Test
    public void sendsIdsAndPasswordSeparatedByNul() throws Exception {
        SaslClient client = new PlainSaslClientFactory().createSaslClient(new String[] { "PLAIN" }, null,
            "jmxmp", "localhost", null, ADMIN);
        assertTrue(client.hasInitialResponse());
        assertArrayEquals("\u0000admin\u0000s\u00e9cret".getBytes("UTF-8"), client.evaluateChallenge(new byte[0]));
        assertTrue(client.isComplete());
        try {
            client.evaluateChallenge(new byte[0]);
            fail("PLAIN answered twice");
        } catch (IllegalStateException expected) {
        }

        client = new PlainSaslClientFactory().createSaslClient(new String[] { "PLAIN" }, "admin", "jmxmp",
            "localhost", null, ADMIN);
        assertArrayEquals("admin\u0000admin\u0000s\u00e9cret".getBytes("UTF-8"), client.evaluateChallenge(new byte[0]));
    }
}
