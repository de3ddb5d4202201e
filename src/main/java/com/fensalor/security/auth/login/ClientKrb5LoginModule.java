/*
 * Extends the JDK Kerberos login module so that a JAAS login also binds to a remote security
 * server. `login` first picks a server URL: the JNDI provider-URL system property, then the `url`
 * option, then a `URLCallback` answered by the callback handler. It then runs the Kerberos login
 * and looks up a `SecurityController` through an ORB for the URL's host and port. `commit` creates
 * a GSS initiator credential as the subject and exchanges it with that controller for an access
 * token. It puts both the token and the controller into the subject's private credentials. `abort`
 * and `logout` remove them again, so the calls must run in the order `initialize`, `login`,
 * `commit`.
 */
package com.fensalor.security.auth.login;

import com.fensalor.corba.ORBManager;
import com.fensalor.security.AuthenticationException;
import com.fensalor.security.SecurityController;
import com.fensalor.security.auth.callback.URLCallback;
import com.fensalor.util.StringManager;
import com.sun.security.auth.module.Krb5LoginModule;

import java.io.IOException;
import java.net.URI;
import java.rmi.RemoteException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.naming.Context;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

public class ClientKrb5LoginModule extends Krb5LoginModule {

    private Subject subject;
    private CallbackHandler callbackHandler;
    private Map sharedState;
    /**
     * Kept here because `login` reads the `url` option from it.
     */
    private Map options;

    /**
     * Set only once `commit` has added the token and controller, so `cleanState` removes
     * credentials only when they were really added.
     */
    private boolean succeeded;
    /**
     * Token returned by the controller's `logonUser`, held until `abort` or `logout`.
     */
    private Object accessToken;
    /**
     * Looked up in `login` and used by `commit`, so `commit` depends on a `login` that got past
     * the lookup.
     */
    private SecurityController controller;

    private static StringManager sm = StringManager.getManager();

    public void initialize(Subject subject, CallbackHandler callbackHandler,
                           Map sharedState, Map options) {
        super.initialize (subject, callbackHandler, sharedState, options);
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;
    }

    public boolean login() throws LoginException {
        // A non-empty system property overrides the module's `url` option; an empty string counts
        // the same as an absent value.
        String url = System.getProperty(Context.PROVIDER_URL);
        if ((url == null) || (url.length() == 0))
            url = (String) options.get("url");

        if ((url == null) || (url.length() == 0)) {
            // The user is asked only when neither source gave a URL, and asking needs a handler.
            if (callbackHandler == null)
                throw new LoginException("No callback handler available to garner authentication information from the user");

            Callback[] callbacks = new Callback[1];
            callbacks[0] = new URLCallback(sm.get("login.server"), "localhost");

            try {
                callbackHandler.handle(callbacks);
                // Whatever the handler set is used as is; a null or malformed URL shows up later
                // as a `LoginException` from the URI parse or ORB lookup.
                url = ((URLCallback)callbacks[0]).getURL();
            } catch (IOException ioe) {
                throw new LoginException(ioe.toString());
            } catch (UnsupportedCallbackException uce) {
                throw new LoginException(
                    "Callback not available to garner authentication information from user");
            }
        }

        // Kerberos authentication runs before any remote call, so a false result skips the
        // controller lookup entirely.
        if (!super.login())
            return false;

        try {
            // Only host and port are taken from the URL; a URL without a port gives -1 from
            // `getPort`, and any parse or lookup failure becomes a `LoginException`.
            URI endpoint = new URI(url);
            org.omg.CORBA.ORB orb = ORBManager.getORB(endpoint.getHost(), endpoint.getPort());
            org.omg.CORBA.Object object = orb.resolve_initial_references("SecurityController");
            controller = (SecurityController) object;
            return true;
        } catch (Exception e) {
            throw new LoginException(e.toString());
        }
    }

    public boolean commit() throws LoginException {
        // The credential below is created as the subject, so it relies on the Kerberos ticket that
        // the superclass commit has put into that subject.
        if (!super.commit())
            return false;

        GSSCredential cred;
        try {
            // A null access-control context is passed, so only the subject's permissions apply
            // while the credential is created.
            cred = (GSSCredential) Subject.doAsPrivileged(subject, new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        GSSManager manager = GSSManager.getInstance();
                        return manager.createCredential(GSSCredential.INITIATE_ONLY);
                    }
                }, null);
        } catch (PrivilegedActionException e) {
            throw new LoginException("Cannot obtain Kerberos credentials: " + e);
        }

        try {
            accessToken = controller.logonUser(null, cred).getAccessToken();
        }  catch (RemoteException re) {
            throw new LoginException(re.toString());
        } catch (AuthenticationException ae) {
            // Rejected credentials surface as `FailedLoginException`, while transport errors stay
            // a plain `LoginException`, so callers can tell them apart.
            throw new FailedLoginException(ae.toString());
        }

        if (!subject.getPrivateCredentials().contains(accessToken))
            subject.getPrivateCredentials().add(accessToken);

        if (!subject.getPrivateCredentials().contains(controller))
            subject.getPrivateCredentials().add(controller);

        succeeded = true;
        return true;
    }

    public boolean abort() throws LoginException {
        // Credentials are cleared before the superclass resets its own Kerberos state.
        cleanState();
        return super.abort();
    }

    public boolean logout() throws LoginException {
        cleanState();
        return super.logout();
    }

    private void cleanState() {
        // Without this guard, an abort after a failed commit would try to remove a token that was
        // never added.
        if (succeeded) {
            subject.getPrivateCredentials().remove(accessToken);
            subject.getPrivateCredentials().remove(controller);
        }

        succeeded = false;
        accessToken = null;
        controller = null;
    }
}
