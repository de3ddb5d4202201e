/*
 * Loads the kdc service properties and skips the class when the KDC port is not listening. It
 * starts a server whose security attributes enable Kerberos with the service principal, then
 * writes a JAAS file whose "client" entry names ClientKrb5LoginModule with the server's URL. This
 * JVM's krb5.conf and login-config properties are pointed at those files. Both tests log in
 * through that entry with DefaultCallbackHandler: one expects exactly one AccessToken named
 * user@realm that logout removes, and the other expects a LoginException. The login-config
 * property is restored after the class.
 */
package com.fensalor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.fensalor.security.auth.callback.DefaultCallbackHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A client logs in with Kerberos (ClientKrb5LoginModule, then Krb5ClientAuthenticator
 * over the server's "auth" protocol) against the KDC of .ci/security-services.sh; the server
 * accepts with its service principal (Krb5Enabled) and returns an access token for the user.
 */
public class KerberosLoginTest {
    private static ServerProcess server;
    private static Properties kdc;
    private static String savedLoginConfig;

    @BeforeClass
    public static void startServer() throws Exception {
        kdc = SecurityServices.need("kdc");
        SecurityServices.assumeListening("127.0.0.1", Integer.parseInt(kdc.getProperty("kdc.port")));
        Properties props = new Properties();
        // The server gets the same krb5.conf as this JVM, so both sides talk to the same KDC and
        // realm.
        props.setProperty("java.security.krb5.conf", kdc.getProperty("kdc.conf"));
        server = new ServerProcess(props);
        server.securityAttributes(new String[][] {
            {"Krb5Enabled", "true"},
            {"Krb5Principal", kdc.getProperty("kdc.server")},
            {"Krb5Password", kdc.getProperty("kdc.serverPassword")}});
        server.start();

        // The JAAS file lives in the server's domain directory, so it goes away with that domain
        // rather than in a shared location.
        File jaas = new File(server.domain, "client-auth.cfg");
        String text = "client {\n  com.fensalor.security.auth.login.ClientKrb5LoginModule required url=\""
            + server.url() + "\";\n};\n";
        Files.write(jaas.toPath(), text.getBytes(StandardCharsets.UTF_8));
        System.setProperty("java.security.krb5.conf", kdc.getProperty("kdc.conf"));
        // The earlier value is kept so stopServer can put it back, or clear the property when
        // there was none.
        savedLoginConfig = System.getProperty("java.security.auth.login.config");
        System.setProperty("java.security.auth.login.config", jaas.getPath());
        // refresh makes JAAS re-read its configuration; one loaded earlier in this JVM would
        // otherwise still use the old file and lack the "client" entry.
        javax.security.auth.login.Configuration.getConfiguration().refresh();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (savedLoginConfig == null)
            System.clearProperty("java.security.auth.login.config");
        else
            System.setProperty("java.security.auth.login.config", savedLoginConfig);
        if (server != null)
            server.shutdown();
    }

    @Test
    public void kerberosUserGetsAnAccessToken() throws Exception {
        LoginContext lc = new LoginContext("client", new DefaultCallbackHandler(
            kdc.getProperty("kdc.user"), kdc.getProperty("kdc.userPassword").toCharArray()));
        lc.login();
        Set<AccessToken> tokens = lc.getSubject().getPrivateCredentials(AccessToken.class);
        assertEquals(1, tokens.size());
        assertEquals(kdc.getProperty("kdc.user") + "@" + kdc.getProperty("kdc.realm"),
            tokens.iterator().next().getPrincipalName());
        lc.logout();
        // The same token object must be gone from the Subject's private credentials once logout
        // has run.
        assertFalse(lc.getSubject().getPrivateCredentials().contains(tokens.iterator().next()));
    }

    @Test
    public void wrongKerberosPasswordIsRefused() throws Exception {
        LoginContext lc = new LoginContext("client", new DefaultCallbackHandler(
            kdc.getProperty("kdc.user"), "wrong".toCharArray()));
        // Any LoginException passes through the empty catch, while reaching fail means the KDC
        // accepted the wrong password.
        try {
            lc.login();
            fail("logged in with a wrong password");
        } catch (LoginException e) {
        }
    }
}
