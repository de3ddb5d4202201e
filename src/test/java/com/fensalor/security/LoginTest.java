/*
 * Starts one server for the class with account lockout on and a threshold of 2. login performs a
 * login by building a JNDI InitialContext through CNContextFactory. controller returns the
 * SecurityController of the ORB for the same URL, where the tests read the resulting token and log
 * out. tryLogin combines the two and always logs out. It returns either the principal name or the
 * root cause of the failure, so each test checks only a class or a string. RdbmsRealmTest reuses
 * login and controller.
 */
package com.fensalor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.corba.ORBManager;
import com.fensalor.security.sso.SSOCredential;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A client JVM (this one) logs in to a server through JNDI, over the server's "auth"
 * protocol, and gets a signed access token; a wrong password and a locked-out account are
 * refused.
 */
public class LoginTest {
    private static ServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        Properties props = new Properties();
        props.setProperty("fensalor.security.LockoutEnable", "true");
        props.setProperty("fensalor.security.LockoutThreshold", "2");
        server = new ServerProcess(props);
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null)
            server.shutdown();
    }

    static Context login(String url, String user, String password) throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_PRINCIPAL, user);
        env.put(Context.SECURITY_CREDENTIALS, password);
        // Callers ignore the returned context; they use this only for the login it performs, then
        // read the token from controller(url).
        return new InitialContext(env);
    }

    static SecurityController controller(String url) throws Exception {
        return ORBManager.getSecurityController(ORBManager.getORB(url));
    }

    /** Logs in and out again, giving the user of the token; the failure of the login otherwise. */
    private static Object tryLogin(String user, String password) throws Exception {
        // The controller is obtained before the login so the finally block can log out whether the
        // login worked or failed.
        SecurityController sc = controller(server.url());
        try {
            login(server.url(), user, password);
            AccessToken token = (AccessToken) sc.getAccessToken();
            return token.getPrincipalName();
        } catch (javax.naming.AuthenticationException e) {
            // Only a JNDI AuthenticationException is turned into a return value; any other
            // exception propagates and fails the test.
            return e.getRootCause();
        } finally {
            sc.logout();
        }
    }

    @Test
    public void adminLogsInAndGetsAToken() throws Exception {
        login(server.url(), "admin", "admin");
        SecurityController sc = controller(server.url());
        try {
            AccessToken token = (AccessToken) sc.getAccessToken();
            assertEquals("admin", token.getPrincipalName());
            // The token must carry a signature that checks against the verify key of the
            // controller's factory.
            assertTrue(token.verify(sc.factory().getVerifyKey()));
        } finally {
            sc.logout();
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Object r = tryLogin("admin", "not-the-password");
        assertTrue(String.valueOf(r), r instanceof FailedAuthenticationException);
    }

    @Test
    public void unknownUserIsRefused() throws Exception {
        Object r = tryLogin("nobody", "whatever");
        assertTrue(String.valueOf(r), r instanceof FailedAuthenticationException);
    }

    @Test
    public void repeatedFailuresLockTheAccount() throws Exception {
        // A correct login comes first to show the account works; the threshold of 2 then takes
        // exactly two wrong attempts.
        assertEquals("j2ee", tryLogin("j2ee", "j2ee"));
        for (int i = 0; i < 2; i++) {
            Object r = tryLogin("j2ee", "wrong");
            // The loop accepts any AuthenticationException, while the final check below demands
            // FailedAuthenticationException.
            assertTrue(String.valueOf(r), r instanceof AuthenticationException);
        }
        // the right password no longer helps
        Object r = tryLogin("j2ee", "j2ee");
        // On success tryLogin returns the user name string, which then appears in the failure
        // message.
        if (!(r instanceof FailedAuthenticationException))
            fail("locked account logged in: " + r);
    }

    /** Only the server vouches for a signed-on user: a client, holding no server token, is refused. */
    @Test
    public void singleSignOnFromAClientIsRefused() throws Exception {
        try {
            // The SSOCredential is empty and the call comes from this client JVM, so
            // FailedAuthenticationException is the only passing outcome.
            controller(server.url()).logonUser("admin@default", new SSOCredential());
            fail("signed on with no credential");
        } catch (FailedAuthenticationException expected) {
        }
    }
}
