/*
 * Authenticates users against a remote authenticator, keeps the resulting security contexts and
 * forwards user and group administration to a MasterSecurityController that factory() resolves on
 * first use. logonUser normalizes the credential, and authenticate opens a MuxSocket to the
 * authenticator host and port obtained from the master, choosing an authenticator by credential
 * type; the returned token is wrapped in a SecurityContext. Contexts live in one process-wide
 * field, set by login and cleared by logout, and in a per-thread stack that impersonate pushes and
 * revertToSelf pops. getSecurityContext prefers the stack top. After postInit marks the instance
 * as server side, impersonated tokens are verified.
 */
package com.fensalor.security;

import com.fensalor.logging.Logger;
import com.fensalor.net.MuxSocket;
import com.fensalor.security.auth.login.PasswordCredential;
import com.fensalor.security.realm.PasswordCredential2;
import com.fensalor.security.sso.SSOCredential;
import com.fensalor.server.VMOptions;
import com.fensalor.util.Utils;

import java.io.IOException;
import java.net.BindException;
import java.net.Socket;
import java.rmi.RemoteException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.acl.Group;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import javax.rmi.PortableRemoteObject;

import org.ietf.jgss.GSSCredential;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;

/**
 * The SecurityControllerImpl implements the local proxy for
 * SecurityController.
 *
 */
public final class SecurityControllerImpl extends LocalObject
    implements SecurityController, SecurityAdmin {

    /**
     * Set by orb(ORB); factory() resolves the SecurityService through it whenever msc is still
     * null.
     */
    private ORB orb;

    /**
     * Supplied by postInit on the server side; otherwise resolved by the first factory() call and
     * reused afterwards.
     */
    private MasterSecurityController msc;

    /**
     * Becomes true only in postInit; it makes login refuse and turns on token verification in
     * verifyAccessToken.
     */
    private boolean isServer;

    /**
     * Host of the authenticator.
     */
    private volatile String authHost;

    /**
     * Port of the authenticator.
     */
    private int authPort;

    /**
     * Fetched from the master on first need; it stays null after a failed fetch, so the next
     * getVerifyKey call tries again.
     */
    private PublicKey verifyKey;

    /* 进程的安全上下文. thread-unsafe
     * 在用户登陆后, 赋予有效值;
     * 用户登出后, 该字段被置成空, 但线程堆栈的安全上下文仍旧存在.
     */
    private SecurityContext processContext = null;

    /**
     * 线程的安全上下文堆栈.
     */
    private ThreadLocal<Stack<SecurityContext>> threadContext = new ThreadLocal<Stack<SecurityContext>>();

    /**
     * Access tokens cache.
     */
    private Map<Object, AccessToken> tokenCache = new WeakHashMap<Object, AccessToken>(101);

    /**
     * Server access token. For impersonation.
     */
    private Object serverToken;

    /**
     * Created only in postInit; it is used only on paths that run when isServer is true.
     */
    private Logger log;


    /**
     * Package-private; SecurityInitializer creates instances through it.
     */
    SecurityControllerImpl() {
    }

    /**
     * {@inheritDoc}
     */
    public ORB orb() {
        return orb;
    }

    /**
     * {@inheritDoc}.
     */
    public void orb(ORB orb) {
        // The first non-null ORB wins and later calls are ignored; a null passed first leaves the
        // field open to a later call.
        if (this.orb == null)
            this.orb = orb;
    }

    /**
     * Installs this instance as Security.primary, so Security.getSecurityController and
     * getCurrentUser use it directly instead of the JAAS Subject.
     */
    void postInit(MasterSecurityController msc) {
        this.msc   = msc;
        isServer   = true;
        log        = Logger.getLogger("service.Security");
        Security.primary = this;
    }

    /**
     * {@inheritDoc}
     */
    public MasterSecurityController factory() {
        if (msc == null) try {
            msc = (MasterSecurityController) PortableRemoteObject.narrow(
                orb.resolve_initial_references("SecurityService"),
                MasterSecurityController.class);
        } catch (Exception e) {
            // Resolution failures surface as a CORBA INTERNAL exception carrying the original
            // cause.
            RuntimeException ex = new INTERNAL("Unable to resolve SecurityService");
            ex.initCause(e);
            throw ex;
        }

        return msc;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void login(String userid, Object credential)
    throws RemoteException, AuthenticationException {
        // A server instance never logs in this way, and a client keeps one process login until
        // logout clears it.
        if (isServer)
            throw new AlreadyAuthenticatedException();
        if (getProcessSecurityContext() != null)
            throw new AlreadyAuthenticatedException();

        // Authentication runs while the instance lock is held, so two concurrent logins cannot
        // both pass the null check.
        setProcessSecurityContext(logonUser(userid, credential));
    }

    /**
     * {@inheritDoc}
     */
    public SecurityContext logonUser(String userid, Object credential)
    throws RemoteException, AuthenticationException {
        // isCredentialRequired always returns true here, so an empty password is rejected before
        // any network traffic.
        credential = normalizeCredential(userid, credential, isCredentialRequired());
        Object accessToken = authenticate(userid, credential);
        return new SecurityContext(accessToken, credential);
    }

    private Object authenticate(String userid, Object credential)
    throws RemoteException, AuthenticationException {
        // Host and port are asked from the master once; authHost is volatile and written after
        // authPort, so a thread that reads a non-null host also sees the port.
        if (authHost == null) {
            String host = factory().getAuthenticatorHost();
            authPort = factory().getAuthenticatorPort();
            authHost = host;
        }

        Socket s = null;
        // Up to three attempts on BindException: i goes 3 to 2 to 1 on failures and the third
        // failure throws; any other IOException fails at once.
        for (int i = 3;;) {
            try {
                s = new MuxSocket(authHost, authPort, "auth");
                break;
            } catch (BindException e) {
                if (--i == 0)
                    throw new RemoteException("communication error", e);
            } catch (IOException e) {
                throw new RemoteException("communication error", e);
            }
        }

        // The thread's current realm is appended, so user "alice" with realm "corp" is sent as
        // "alice@corp".
        String realm = Security.getCurrentRealm();
        if (realm != null)
            userid += "@" + realm;

        try {
            // Each branch matches one of the types normalizeCredential can return and uses the
            // matching authenticator over the same socket.
            if (credential instanceof PasswordCredential) {
                return new ClientAuthenticator(s).authenticate(
                    userid, (PasswordCredential) credential);
            }
            if (credential instanceof PasswordCredential2) {
                return new ClientAuthenticator2(s).authenticate(
                    userid, (PasswordCredential2) credential);
            }
            if (credential instanceof CertPath) {
                return new ClientCertificateAuthenticator(s).authenticate(
                    (CertPath) credential);
            }
            if (credential instanceof GSSCredential) {
                return new Krb5ClientAuthenticator(s).authenticate(
                    (GSSCredential) credential);
            }
            if (credential instanceof SSOCredential) {
                // The server vouches for the user with its own token; elsewhere there is none.
                if (serverToken == null && msc instanceof MasterSecurityControllerImpl)
                    serverToken = ((MasterSecurityControllerImpl) msc).createServerAccessToken();
                return new SSOAuthenticator(s).authenticate(userid, serverToken);
            }
            throw new AuthenticationException("Unsupported credential");
        } catch (IOException e) {
            throw new RemoteException("communication error", e);
        } finally {
            // The socket is closed on every path, including a successful return; errors while
            // closing are ignored.
            try {
                s.close();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void logout() {
        // Only the process context is cleared; impersonation contexts already on thread stacks
        // stay in place.
        setProcessSecurityContext(null);
    }

    /**
     * {@inheritDoc}
     */
    public void impersonate(Object accessToken) {
        impersonate(accessToken, null);
    }

    /**
     * {@inheritDoc}
     */
    public void impersonate(Object accessToken, Object credential) {
        // A null token is allowed and pushes a context with no token.
        if (accessToken != null)
            verifyAccessToken(accessToken);

        SecurityContext sc = new SecurityContext(accessToken, credential);
        // The flag lets revertToSelf pop only contexts pushed by impersonate.
        sc.setImpersonation();
        pushSecurityContext(sc);
    }

    /**
     * {@inheritDoc}
     */
    public void revertToSelf() {
        // Throws when this thread's stack is empty or its top was not pushed by impersonate.
        SecurityContext sc = getThreadSecurityContext();
        if (sc == null)
            throw new RuntimeException("null security context");
        if (!sc.isImpersonation())
            throw new RuntimeException("Not in impersonation state");
        popSecurityContext();
    }

    /**
     * {@inheritDoc}
     */
    public Object getImpersonateToken(String userid) throws RemoteException {
        // The server token is created lazily and only when the master is the local implementation.
        if (serverToken == null) {
            if (!(msc instanceof MasterSecurityControllerImpl))
                throw new SecurityException("Impersonation is disabled");
            serverToken = ((MasterSecurityControllerImpl) msc).createServerAccessToken();
        }
        try {
            // The server token is pushed so the remote impersonate call runs under it; the finally
            // block pops it even when the call throws.
            pushSecurityContext(new SecurityContext(serverToken, null));
            return factory().impersonate(userid);
        } finally {
            popSecurityContext();
        }
    }

    /**
     * {@inheritDoc}
     */
    public Object getAccessToken() {
        // An AccessToken credential on the JAAS Subject takes precedence over this object's stored
        // contexts.
        Object accessToken;
        // check subject
        if ((accessToken = Security.getSubjectCredential(AccessToken.class)) != null)
            return accessToken;
        SecurityContext sc = getSecurityContext();
        if (sc != null)
            return sc.getAccessToken();
        return null;
    }

    /**
     * Returns the credential of the current security context.
     */
    public Object getCredential() {
        SecurityContext sc = getSecurityContext();
        if (sc != null)
            return sc.getCredential();
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Principal getCurrentUser() {
        AccessToken at = (AccessToken) getAccessToken();
        return (at != null ? at.getPrincipal() : null);
    }

    /**
     * {@inheritDoc}
     */
    public Principal getLogonUser() {
        // Reads only the process context, so it reports the logged-in user even while the thread
        // is impersonating someone else.
        SecurityContext process = getProcessSecurityContext();
        if (process != null) {
            AccessToken at = (AccessToken) process.getAccessToken();
            return at != null ? at.getPrincipal() : null;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Principal getPrincipal(String userid) throws RemoteException {
        checkUserid(userid);
        return factory().getPrincipal(userid);
    }

    /**
     * {@inheritDoc}
     */
    public Principal getUser(String userid) throws RemoteException {
        checkUserid(userid);
        return factory().getUser(userid);
    }

    /**
     * {@inheritDoc}
     */
    public Group getGroup(String group) throws RemoteException {
        checkGroupName(group);
        return factory().getGroup(group);
    }

    /**
     * {@inheritDoc}
     */
    public Collection<Principal> getUsers() throws RemoteException {
        return factory().getUsers();
    }

    /**
     * {@inheritDoc}
     */
    public Principal editUser(String userid, String password)
    throws RemoteException, SecurityAdminException {
        // The user is deleted first and then added with the new password, so a failure in addUser
        // leaves the user deleted.
        checkUserid(userid);
        checkPasswordComplexity(password);
        factory().deleteUser(userid);
        return factory().addUser(userid, new Password(password));
    }

    /**
     * {@inheritDoc}
     */
    public Principal addUser(String userid, String password)
    throws RemoteException, SecurityAdminException {
        checkUserid(userid);
        checkPasswordComplexity(password);
        return factory().addUser(userid, new Password(password));
    }

    /**
     * {@inheritDoc}
     */
    public void deleteUser(String userid)
    throws RemoteException, SecurityAdminException {
        checkUserid(userid);
        factory().deleteUser(userid);
    }

    /**
     * {@inheritDoc}
     */
    public void disableUser(String userid)
    throws RemoteException, SecurityAdminException {
        checkUserid(userid);
        factory().setUserDisabled(userid, true);
    }

    /**
     * {@inheritDoc}
     */
    public void enableUser(String userid)
    throws RemoteException, SecurityAdminException {
        checkUserid(userid);
        factory().setUserDisabled(userid, false);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isUserDisabled(String userid)
    throws RemoteException, SecurityAdminException {
        checkUserid(userid);
        return factory().isUserDisabled(userid);
    }

    /**
     * {@inheritDoc}
     */
    public void changePassword(String userid, String oldPass, String newPass)
    throws RemoteException, SecurityAdminException {
        checkUserid(userid);
        // Only the new password is checked for length and complexity; the old one is passed
        // through as given.
        checkPasswordComplexity(newPass);
        factory().changePassword(userid, new Password(oldPass),
                                 new Password(newPass));
    }

    /**
     * {@inheritDoc}
     */
    public Collection<Group> getGroups() throws RemoteException {
        return factory().getGroups();
    }

    /**
     * {@inheritDoc}
     */
    public Group addGroup(String group)
    throws RemoteException, SecurityAdminException {
        checkGroupName(group);
        return factory().addGroup(group);
    }

    /**
     * {@inheritDoc}
     */
    public void deleteGroup(String group)
    throws RemoteException, SecurityAdminException {
        checkGroupName(group);
        factory().deleteGroup(group);
    }

    /**
     * {@inheritDoc}
     */
    public boolean addUserToGroup(String userid, String group)
    throws RemoteException, SecurityAdminException {
        checkUserid(userid);
        checkGroupName(group);
        return factory().addUserToGroup(userid, group);
    }

    /**
     * {@inheritDoc}
     */
    public boolean removeUserFromGroup(String userid, String group)
    throws RemoteException, SecurityAdminException {
        checkUserid(userid);
        checkGroupName(group);
        return factory().removeUserFromGroup(userid, group);
    }

    /**
     * Always true, which makes normalizeCredential reject empty passwords.
     */
    public boolean isCredentialRequired() {
        return true;
    }

    /**
     * Returns current security context.
     */
    public SecurityContext getSecurityContext() {
        Stack<SecurityContext> stack = threadContext.get();
        // With no stack or an empty stack the process context is returned, which may itself be
        // null.
        return (stack != null && !stack.empty()) ? stack.peek() : processContext;
    }
    
    private SecurityContext getProcessSecurityContext() {
        return processContext;
    }

    /**
     * {@inheritDoc}
     */
    public void setProcessSecurityContext(SecurityContext sc) {
        processContext = sc;
    }

    private SecurityContext getThreadSecurityContext() {
        Stack<SecurityContext> stack = threadContext.get();
        return (stack != null && !stack.empty()) ? stack.peek() : null;
    }

    private void pushSecurityContext(SecurityContext sc) {
        Stack<SecurityContext> stack = threadContext.get();
        if (stack == null) {
            stack = new Stack<SecurityContext>();
            threadContext.set(stack);
        }
        stack.push(sc);
    }

    private SecurityContext popSecurityContext() {
        Stack<SecurityContext> stack = threadContext.get();
        // A missing stack throws here, and an empty one throws from Stack.pop, so unbalanced pops
        // always fail.
        if (stack == null)
            throw new EmptyStackException();
        return stack.pop();
    }

    private void verifyAccessToken(Object accessToken) {
        // On a client only the type is checked; signature and cache checks run only on a server.
        if (!(accessToken instanceof AccessToken))
            throw new SecurityException("Bad access token");
        if (isServer) {
            AccessToken token = (AccessToken) accessToken;
            boolean verified = false;
            // access token cache
            AccessToken cached = getCachedAccessToken(token);
            if (cached != null) {
                // A token whose id is already cached must equal the cached one; an unseen id is
                // checked against the master's public key.
                verified = cached.equals(token);
            } else {
                PublicKey key = getVerifyKey();
                // If no key could be fetched, verification fails and the token is rejected.
                verified = key != null && token.verify(key);
            }
            if (!verified) {
                log.fatal("ACCESS TOKEN VERIFYING FAILED: " +
                    token.getPrincipalName() + " FROM " + token.getClientHost());
                throw new SecurityException("Bad access token");
            }
            // Verified tokens are remembered so later impersonations with the same id skip the
            // signature check.
            cacheAccessToken(token);
        }
    }

    private AccessToken getCachedAccessToken(AccessToken accessToken) {
        // WeakHashMap is not thread-safe, so every access to the cache locks on it.
        synchronized (tokenCache) {
            return tokenCache.get(accessToken.getId());
        }
    }

    private void cacheAccessToken(AccessToken accessToken) {
        // The map key is a clone of the token's id, not the id object the token holds.
        Object id = accessToken.getId().clone();
        synchronized (tokenCache) {
            tokenCache.put(id, accessToken);
        }
    }

    private PublicKey getVerifyKey() {
        if (verifyKey == null) try {
            // A RemoteException is logged and null is returned, which makes verifyAccessToken
            // reject the token.
            verifyKey = factory().getVerifyKey();
        } catch (RemoteException e) {
            log.warning("THROW", e);
        }
        return verifyKey;
    }

    private void checkUserid(String userid) {
        if (userid == null || userid.length() == 0)
            throw new IllegalArgumentException("User id is required");
    }

    private void checkGroupName(String group) {
        if (group == null || group.length() == 0)
            throw new IllegalArgumentException("Group name is required");
    }

    /**
     * GSS, SSO and CertPath credentials pass through unchanged; an X509Certificate array or a
     * single certificate becomes a CertPath; null, String and char[] become passwords. The user id
     * is checked only on the password path.
     */
    private Object normalizeCredential(String userid, Object credential,
        boolean required) {
        if (credential instanceof GSSCredential)
            return (GSSCredential) credential;

        if (credential instanceof SSOCredential)
            return credential; // may need normalize userid

        try {
            CertificateFactory cf;
            if (credential instanceof CertPath) {
                return (CertPath) credential;
            } else if (credential instanceof X509Certificate[]) {
                X509Certificate[] certs = (X509Certificate[]) credential;
                List<X509Certificate> list = Utils.newList();
                for (X509Certificate cert: certs)
                    list.add(cert);
                cf = CertificateFactory.getInstance("X.509");
                return cf.generateCertPath(list);
            } else if (credential instanceof X509Certificate) {
                X509Certificate cert = (X509Certificate) credential;
                List<X509Certificate> list = Utils.newList();
                list.add(cert);
                cf = CertificateFactory.getInstance("X.509");
                return cf.generateCertPath(list);
            }
        } catch (CertificateException e) {
            throw new IllegalArgumentException("Invalid X.509 Certificate");
        }

        char[] password;
        // A null credential becomes an empty password, which is rejected when a credential is
        // required.
        if (credential == null) {
            password = new char[0];
        } else if (credential instanceof String) {
            password = ((String) credential).toCharArray();
        } else if (credential instanceof char[]) {
            password = (char[]) credential;
        } else {
            throw new IllegalArgumentException("Unrecoginized credential");
        }

        // check uid
        checkUserid(userid);

        // check password if required
        if (password.length == 0 && required)
            throw new IllegalArgumentException("Credential required");

        // The per-thread flag defaults to true, giving a PasswordCredential; setting it false
        // yields a PasswordCredential2.
        return Security.getPwdTransEncrypted() ?
            (Object) new PasswordCredential(userid, password) :
            (Object) new PasswordCredential2(userid, password);
    }

    /**
     * The minimum length is always enforced; the optional complexity check needs at least three of
     * four character classes. "abcDEF12" has lower, upper and digit, counts 3 and passes;
     * "abcdef12" counts 2 and throws.
     */
    private static boolean checkPasswordComplexity(String password) throws SecurityAdminException {
        int lengthOfPassword=VMOptions.minLengthOfPassword();
        if(password.length()< lengthOfPassword){
            throw new SecurityAdminException("Invalid password,The min length of password is " + lengthOfPassword);
        }
        if(VMOptions.isCheckPasswordComplexity()){
            Pattern p_lower=Pattern.compile(".*[a-z]+.*");
            Pattern p_upper=Pattern.compile(".*[A-Z]+.*");
            Pattern p_Number=Pattern.compile(".*[0-9]+.*");
            // Counts any character that is not an ASCII letter or digit, including spaces and
            // non-ASCII letters.
            Pattern p_sign=Pattern.compile(".*[^a-zA-Z0-9]+.*");
            int counter=0;
            if(p_lower.matcher(password).matches()){
                counter++;
            }
            if(p_upper.matcher(password).matches()){
                counter++;
            }
            if(p_Number.matcher(password).matches()){
                counter++;
            }
            if(p_sign.matcher(password).matches()){
                counter++;
            }
            if(counter<3){
                throw new SecurityAdminException("Invalid password,The Complexity of password is not suitable,It must be the combination of capital letters,small letters,numbers and Special Characters!");
            }
        }
        return true;
    }
}
