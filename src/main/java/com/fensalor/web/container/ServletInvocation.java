/*
 * Carries one servlet call through the web container. preInvoke points the thread's context class
 * loader at the container's loader, or at its classes loader when delegate loading is off, and
 * lets the response prepare; postInvoke restores the saved loader, runs the response's cleanup and
 * releases the component's resources. Around each HTTP request, preRequest enforces the module's
 * security constraints, applies any run-as role and records the current transaction, and
 * postRequest reverts those identities and rolls back a transaction the request left open. A
 * successful logon is stored in the HTTP session as security_context and auth_type, so later
 * requests impersonate it again. Each pre call and its post call share state in fields, and
 * postInvoke restores the loader on whichever thread calls it, so each pair belongs on one thread.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.AppContext;
import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.deploy.runtime.LoginConfig;
import com.fensalor.deploy.runtime.ModuleContext;
import com.fensalor.deploy.runtime.SecurityConstraint;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.security.Security;
import com.fensalor.security.SecurityContext;
import com.fensalor.security.SecurityController;
import com.fensalor.security.sso.AuthCentralFactory;
import com.fensalor.security.sso.AuthCentralHandler;
import com.fensalor.security.sso.SSOCredential;
import com.fensalor.server.Config;
import com.fensalor.server.VMOptions;
import com.fensalor.util.Base64;
import com.fensalor.util.Utils;
import com.fensalor.web.resources.Resources;

import java.io.IOException;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.cert.X509Certificate;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class ServletInvocation extends Invocation {
    private WebContainer container;
    private WebComponent component;
    private Request request;
    private Response response;

    /**
     * Context class loader the thread had before preInvoke; postInvoke puts it back and clears the
     * field, and restores nothing while it is null.
     */
    private ClassLoader prevLoader;

    /* Output state */
    public int previousOutputState;
    public int currentOutputState;

    /**
     * Create and return a new Servlet Invocation.
     */
    ServletInvocation(WebContainer container) {
        // Component, request and response are null here, so postInvoke skips the response and
        // resource steps, and the asserts in preRequest and postRequest fail when assertions are
        // enabled.
        this(container, null, null, null);
    }

    /**
     * Create and return a new Servlet Invocation.
     */
    ServletInvocation(WebContainer container, WebComponent component,
                      Request request, Response response) {
        this.container = container;
        this.component = component;
        this.request = request;
        this.response = response;
    }

    /**
     * Returns the container on which this invocation is performed.
     */
    public Object getContainer() {
        return container;
    }

    /**
     * Returns the target web component.
     */
    public Object getComponent() {
        return component;
    }

    /**
     * Returns the servlet request.
     */
    public Request getRequest() {
        return request;
    }

    /**
     * Returns the servlet response.
     */
    public Response getResponse() {
        return response;
    }

    /**
     * Returns environment context of the container.
     */
    public EnvContext getEnvContext() {
        return container.getEnvContext();
    }

    protected void preInvoke() throws Exception {
        final Thread thread = Thread.currentThread();
        ClassLoader classLoader = container.getClassLoader();
        // With delegate loading turned off, the thread gets the delegate's classes loader instead
        // of the servlet class loader itself.
        if (!VMOptions.isUseDelegateClassesLoader() &&
            (classLoader instanceof ServletClassLoader)) {
            classLoader = ((ServletClassLoader) classLoader).
                    getDelegate().getClassesLoader();
        }

        final ClassLoader loader = classLoader;
        // Without a security manager the loader is swapped directly; with one, the swap runs
        // inside doPrivileged so the permission check stops at this code's protection domain.
        if (System.getSecurityManager() == null) {
            prevLoader = thread.getContextClassLoader();
            thread.setContextClassLoader(loader);
        } else {
            prevLoader = AccessController.doPrivileged(
                new PrivilegedAction<ClassLoader>() {

                public ClassLoader run() {
                    ClassLoader prevLoader = thread.getContextClassLoader();
                    thread.setContextClassLoader(loader);
                    return prevLoader;
                }
            });
        }

        // The response prepares only after the servlet's loader is in place.
        if (response != null) {
            response.preInvoke(this);
        }
    }

    protected Throwable postInvoke(Throwable t) {
        final ClassLoader loader = prevLoader;
        // Clearing the field first means a second postInvoke call finds nothing to restore.
        prevLoader = null;
        if (loader != null) {
            if (System.getSecurityManager() == null) {
                Thread.currentThread().setContextClassLoader(loader);
            } else {
                AccessController.doPrivileged(new PrivilegedAction<Object>() {

                    public Object run() {
                        Thread.currentThread().setContextClassLoader(loader);
                        return null;
                    }
                });
            }
        }

        if (response != null) {
            // A failure in the response's cleanup replaces the throwable passed in, so the caller
            // sees that failure; the loader is already restored by then.
            try {
                response.postInvoke(this);
            } catch (Throwable th) {
                t = th;
            }
        }

        // Resources are released even when the response cleanup failed.
        if (component != null) { /* Release resources */
            InvocationContext.releaseResources(component);
        }

        return t;
    }

    /**
     * Transaction bound to the thread when preRequest ran, or null; postRequest compares against
     * it to detect a transaction the request started.
     */
    private Transaction prevTx = null;

    /**
     * Called before processing an HTTP request.
     */
    public void preRequest() throws Throwable {
        assert (request != null && response != null);

        // If the constraint check throws, the run-as role is not applied and the transaction is
        // not recorded.
        checkSecurityConstraint();
        setRunAsRole();

        this.prevTx = Config.getTransactionManager().getTransaction();
    }

    /**
     * Called after the request has been processed.
     */
    public Throwable postRequest(Throwable t) {
        assert (request != null && response != null);

        try {
            // Identities are reverted before the transaction work, so that work runs as the
            // container's own identity.
            restoreSecurityContext();

            TransactionManager tm = Config.getTransactionManager();
            Transaction tx = tm.getTransaction();
            // Only a transaction other than the one seen in preRequest is touched: one the servlet
            // began and left ACTIVE, MARKED_ROLLBACK, PREPARING or PREPARED is rolled back, while
            // one already committed or rolled back is left as it is.
            if ((tx != null) && !tx.equals(prevTx)) {
                int status = tx.getStatus();
                if (status == Status.STATUS_ACTIVE ||
                    status == Status.STATUS_MARKED_ROLLBACK ||
                    status == Status.STATUS_PREPARING ||
                    status == Status.STATUS_PREPARED) {
                    tm.rollback(); //Just to be safe ...
                }
                // The earlier transaction is resumed only while it is still active.
                if (this.prevTx != null &&
                    this.prevTx.getStatus() == Status.STATUS_ACTIVE) {
                    tm.resume(this.prevTx);
                }
            }

            this.prevTx = null;
        } catch (Throwable ex) {
            this.prevTx = null;
            t = ex;
        }

        return t;
    }

    /**
     * Does nothing when the module declares no constraints. Otherwise it restores an identity from
     * the request or session, may redirect to HTTPS, and then asks the container whether the
     * resource is permitted. An anonymous caller goes through the login method and is checked
     * again. A caller still not permitted gets a 403 and a PreInvokeException naming the remote
     * user and address.
     */
    private void checkSecurityConstraint() throws PreInvokeException, IOException {
        WebModule webModule = container.getWebModule();
        SecurityConstraint[] securityConstraints = webModule.getSecurityConstraints();
        if (securityConstraints == null || securityConstraints.length == 0) {
			return;
        }

        // Returns true when a principal is already set or a context stored in the session could be
        // impersonated again.
        boolean isUnauthenticated = !initSecurityContext(null, null);

        // The HTTPS redirect has already been sent, so the exception only stops the request.
        if (enforceTransportGuarantee()) {
        	throw new PreInvokeException();
        }

        if (container.checkResourcePermission(request)) {
        	return;
        }

        // An authenticated caller who lacks permission skips this block and gets the 403 below.
        if (isUnauthenticated) { /* Authenticate... */
            LoginConfig loginConfig = webModule.getLoginConfig();
            int result = authenticate(loginConfig);
            switch (result) {
            // The login method has already written its 401, 403 or error-page response.
            case AUTH_FAILED:
                throw new PreInvokeException(Resources._T("ERR_AUTH_FAILED", request.getRemoteAddr()));
            // The challenge or the redirect to the login page is already on the response.
            case AUTH_INCOMPLETE:
                throw new PreInvokeException();
            // Login and error pages and j_security_check submissions go through without the
            // permission check.
            case AUTH_CONTINUE:
                return;
            // AUTH_SUCCEED lands here and is checked again under the new identity.
            default:
                if (container.checkResourcePermission(request)) {
                	return;
                }
            }
        }

        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        throw new PreInvokeException(Resources._T("ERR_AUTH_FAILED", request.getRemoteUser() + '@' + request.getRemoteAddr()));
    }

    /**
     * Results of the login methods; authCentralAuthentication compares the SSO handler's int
     * result with AUTH_SUCCEED, so a handler result of 0 counts as success.
     */
    private static final int AUTH_SUCCEED = 0;
    private static final int AUTH_FAILED = 1;
    private static final int AUTH_INCOMPLETE = 2;
    private static final int AUTH_CONTINUE = 3;

    /**
     * Makes a security context current for the request. With a null context it looks for one
     * stored in an existing session; with a given context, a fresh logon, it creates the session
     * if needed and stores the context there. Returns false when no context is found or a stale
     * session context is dropped; a given context that fails to impersonate rethrows its
     * SecurityException.
     */
    private boolean initSecurityContext(SecurityContext context, String authType) {
		if (request.getUserPrincipal() != null) {
			return true;
		}

        final SecurityController sc = Security.getSecurityController();

        /* If target has session, check security session */
        boolean isSessionAvailable = false;
        // A session is created only when there is a new context to store in it.
        HttpSession session = request.getServerSession(context != null);
        if (session != null) {
            if (context == null) {
                // isSessionAvailable marks the context as coming from the session, so a failure
                // below drops it instead of throwing.
                context = (SecurityContext) session.getAttribute("security_context");
                isSessionAvailable = true;
            }

            if (authType == null) {
            	// A stored auth type is used only when the caller gave none.
            	authType = (String) session.getAttribute("auth_type");
            }
        }

        if (context != null) {
            try { /* Relogon */
                sc.impersonate(context.getAccessToken(), context.getCredential());
                // Set before the session and request updates so restoreSecurityContext reverts
                // this impersonation.
                authenticated = true;
                if (session != null) { /* Synch valid session context */
                    session.setAttribute("security_context", context);
                    session.setAttribute("auth_type", authType);
                }
                request.setUserPrincipal(context.getUserPrincipal());
                request.setAuthType(authType);
                return true;
            } catch (SecurityException ex) {
                /* Drop a stale security context taken from the session */
                if (isSessionAvailable && session != null) {
                    session.removeAttribute("security_context");
                    return false;
                }

                // fillInStackTrace resets the trace to this point before the rethrow.
                throw (SecurityException) ex.fillInStackTrace();
            }
        }

        return false;
    }

    /**
     * Any exception from the logon or from installing the context becomes false, so callers see
     * only success or failure.
     */
    private boolean authenticate(String authType, String name, Object cred) {
        try {
            SecurityContext context = Security.getSecurityController().logonUser(name, cred);
            initSecurityContext(context, authType);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The run-as token is looked up once per component, with double-checked locking on the
     * component, and cached on it. A role with no mapped principal, or a failing token lookup,
     * caches InvalidToken so later requests skip the lookup.
     */
    private void setRunAsRole() {
        // The cast needs the target to be a ServletComponent.
        final ServletComponent component = (ServletComponent) this.component;
        final String runAsRole = component.getRunAsRole();
        if (runAsRole == null) {
            return;
        }

        final SecurityController sc = Security.getSecurityController();
        Object wasAccessToken = component.getRunAsToken();
        if (wasAccessToken == null) {
            synchronized (component) {
                if ((wasAccessToken = component.getRunAsToken()) == null) {
                    final Principal principal = container.getWebModule().getApplication()
                            .getRoleMapper().getMappedPrincipal(runAsRole);
                    if (principal != null) {
                        try {
                            wasAccessToken = sc.getImpersonateToken(principal.getName());
                        } catch (Exception ex) {
                            wasAccessToken = InvalidToken;
                        }
                    } else {
                        wasAccessToken = InvalidToken;
                    }
                    component.setRunAsToken(wasAccessToken);
                }
            }
        }

        // A failing impersonation is ignored and impersonated stays false, so the request runs as
        // the caller and nothing is reverted later.
        if (wasAccessToken != InvalidToken) {
            final Object token = wasAccessToken;
            try {
                sc.impersonate(token);
                this.impersonated = true;
            } catch (final Exception ex) {
                //Just ignore...
            }
        }
    }

    //Just a fake access token for RUN AS ROLE ...
    private static final Object InvalidToken = new Object();

    /**
     * Each flag pairs one successful impersonate with one revertToSelf.
     */
    private boolean authenticated = false;
    private boolean impersonated = false;

    /**
     * Undoes the run-as user first and then the logged-on user, the reverse of the order
     * preRequest set them, and clears the request's principal and auth type in every case.
     */
    private void restoreSecurityContext() {
        SecurityController sc = Security.getSecurityController();
        if (impersonated) { /* Revert impersonated RunAs user */
            sc.revertToSelf();
            impersonated = false;
        }
        if (authenticated) { /* Revert authenticated user */
            sc.revertToSelf();
            authenticated = false;
        }
        request.setUserPrincipal(null);
        request.setAuthType(null);
    }

    /**
     * An existing identity or a successful login returns true. A failed login throws, while an
     * incomplete login or a passed-through page returns false with the challenge or redirect
     * already written.
     */
    boolean requestAuthenticate(HttpServletResponse response) throws IOException, ServletException {
        if (initSecurityContext(null, null)) {
            return true;
        }

        final WebModule webModule = container.getWebModule();
        final int result = authenticate(webModule.getLoginConfig());
        switch (result) {
        case AUTH_SUCCEED:
            return true;
        case AUTH_FAILED:
            throw new ServletException(Resources._T("ERR_AUTH_FAILED",request.getRemoteAddr()));
        case AUTH_INCOMPLETE:
            return false;
        case AUTH_CONTINUE:
            return false;
        default:
            return false;
        }
    }

    /**
     * Logs on with a name and password, and is refused when an identity already exists. The method
     * defaults to BASIC when there is no login config or it has no method; the logon itself
     * records auth type LOGIN.
     */
    void requestLogin(String userName, String password) throws ServletException {
        if (initSecurityContext(null, null)) {
            throw new ServletException("Attempt to re-login while the user identity already exists");
        }

        String authType = "BASIC";

        final WebModule webModule = container.getWebModule();
        final LoginConfig loginConfig = webModule.getLoginConfig();
        if (loginConfig != null && loginConfig.getAuthMethod() != null) { /* Check auth type */
            authType = loginConfig.getAuthMethod();
        }

        // This comparison is case-sensitive, so a configured "basic" is rejected here even though
        // authenticate(LoginConfig) accepts it.
        if (loginConfig != null && !authType.equals("BASIC") && !authType.equals("FORM")) {
            throw new ServletException("Invalid LoginConfig, Auth Method Required is BASIC or FORM, but found " + authType);
        }

        if (!authenticate("LOGIN", userName, password)) {
            throw new ServletException("Failed login while attempting to authenticate user: " + userName);
        }
    }

    /**
     * Only the security_context attribute is removed, so the next request finds no context to
     * restore.
     */
    void requestLogout() throws ServletException {
        restoreSecurityContext();

        HttpSession session = request.getServerSession(false);
        if (session != null) {
            session.removeAttribute("security_context");
        }
    }

    /**
     * Chooses the login method ignoring case; a missing config or method means BASIC, and an
     * unknown method gives AUTH_FAILED without writing any response.
     */
    private int authenticate(LoginConfig loginConfig) throws IOException {
        String authType = null;
        if (loginConfig != null) {
            authType = loginConfig.getAuthMethod();
        }

        if (authType == null || authType.equalsIgnoreCase("BASIC")) {
            return basicAuthentication(loginConfig);
        } else if (authType.equalsIgnoreCase("FORM")) {
            return formAuthentication(loginConfig);
        } else if (authType.equalsIgnoreCase("CLIENT-CERT")) {
            return clientCertAuthentication(loginConfig);
        } else if (authType.equalsIgnoreCase("AUTH-CENTRAL")) {
            return authCentralAuthentication(loginConfig);
        } else {
            return AUTH_FAILED;
        }
    }

    /* BASIC authentication */
    private int basicAuthentication(LoginConfig loginConfig) throws IOException {
        // Credentials come only from the Authorization header; any other outcome sends a 401
        // challenge.
        String userName = null;
        String password = null;

        /* Load user name/pass from basic auth header */
        final String header = request.getHeader("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            // substring(6) drops the "Basic " prefix; the decoded bytes are read in the platform's
            // default charset.
            final byte[] bytes = Base64.decode(header.substring(6).trim());
            final String value = new String(bytes);

            // Splits at the first colon and needs a non-empty name: "bob:se:cret" gives user bob
            // and password se:cret, while ":x" or a value with no colon leaves both null.
            final int idx = value.indexOf(':');
            if (idx > 0) {
                userName = value.substring(0, idx);
                password = value.substring(idx + 1);
            }
        }

        if (userName != null && password != null) {
            if (authenticate("BASIC", userName, password)) {
                return AUTH_SUCCEED;
            }
        }

        String realm = null;
        if (loginConfig != null) {
            realm = loginConfig.getRealmName();
        }
        if (realm == null) {
            // Without a configured realm, server name web1 on port 8080 gives realm web1:8080.
            realm = request.getServerName() + ":" + request.getServerPort();
        }

        /* Send 401 */
        response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);

        // Header credentials that fail give AUTH_FAILED; a missing or unusable header gives
        // AUTH_INCOMPLETE, so a first request only prompts for credentials.
        return userName != null ? AUTH_FAILED : AUTH_INCOMPLETE;
    }

    /**
     * The SSO handler works on the request and response itself. Its success becomes a container
     * logon under the handler's user name with a new SSOCredential, and a failed logon turns the
     * result into AUTH_FAILED; other handler results pass through unchanged.
     */
    private int authCentralAuthentication(LoginConfig loginConfig) throws IOException {
        AuthCentralHandler handler = AuthCentralFactory.getInstance().newAuthCentralHandler();
        int result = handler.authenticate(request, response);
        SSOCredential cred = null;
        if (result == AUTH_SUCCEED) {
            cred = new SSOCredential();
            if (!authenticate("AUTH-CENTRAL", handler.getUserName(), cred)) {
                result = AUTH_FAILED;
            }
        }
        return result;
    }

    /**
     * Reached only with a non-null config, since the FORM method is read from it.
     */
    private int formAuthentication(LoginConfig loginConfig) throws IOException {
        // The decoded URI is compared with pages prefixed by the context root: root "/shop" and
        // login page "/login.jsp" give "/shop/login.jsp".
        final String uri = Utils.urlDecode(request.getRequestURI());
        final String formPage = container.getContextRoot() + loginConfig.getFormLoginPage();
        final String errPage = container.getContextRoot() + loginConfig.getFormErrorPage();

        /* Filter login page and error page */
        if (uri.equals(formPage) || uri.equals(errPage)) {
            return AUTH_CONTINUE;
        }

        // Submissions to j_security_check at the context root, or in the folder of the login or
        // error page, pass through.
        if (uri.equals(container.getContextRoot() + "/j_security_check") ||
            uri.equals(securityCheckPath(formPage)) ||
            uri.equals(securityCheckPath(errPage))) {
            return AUTH_CONTINUE;
        }

        // The session attributes j_username and j_password are removed as soon as they are read,
        // so each stored pair is tried once.
        HttpSession session = request.getServerSession(true);
        String userName = (String) session.getAttribute("j_username");
        String password = (String) session.getAttribute("j_password");

        session.removeAttribute("j_username");
        session.removeAttribute("j_password");

        if (userName != null && password != null) {
			if (authenticate("FORM", userName, password)) {
				return AUTH_SUCCEED;
			}

            // A failing forward is ignored and the result is still AUTH_FAILED.
            try {
                request.getRequestDispatcher(loginConfig.getFormErrorPage()).forward(request, response);
            } catch (Exception ex) {
            }

            return AUTH_FAILED;
        }

        // Saves the requested URL with its query as original_url and sends the browser to the
        // login page.
        String location = uri;

        if (request.getQueryString() != null) {
            location += '?' + request.getQueryString();
        }

        session.setAttribute("original_url", location);
        response.sendRedirect(response.encodeURL(formPage));

        return AUTH_INCOMPLETE;
    }

    /* Form login submit path in the same folder as the given page */
    private static String securityCheckPath(String page) {
        int idx = page.lastIndexOf('/');
        return (idx >= 0 ? page.substring(0, idx) : "") + "/j_security_check";
    }

    /* CLIENT-CERT authentication */
    private int clientCertAuthentication(LoginConfig loginConfig) throws IOException {
        // The certificate chain from the standard request attribute is the credential, with no
        // user name.
        final X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
        if (certs != null && certs.length > 0) {
            if (authenticate("CLIENT_CERT", null, certs)) {
                return AUTH_SUCCEED;
            }
        }

        /* Send 403 */
        response.sendError(HttpServletResponse.SC_FORBIDDEN);

        // A missing chain or a failed logon both end in a 403.
        return AUTH_FAILED;
    }

    /**
     * Returns true after sending an HTTPS redirect when a non-secure request fails the container's
     * user-data check. A CLIENT-CERT login always uses the mutual auth port, and otherwise a VM
     * option chooses. A port of 0 or below sends nothing and returns false.
     */
    private boolean enforceTransportGuarantee() throws IOException {
        if (request.isSecure() || container.checkUserDataPermission(request)) {
            return false;
        }

        final WebModule webModule = container.getWebModule();
        final LoginConfig loginConfig = webModule.getLoginConfig();
        final boolean useMutualAuthPort;
        int securePort;

        if (loginConfig != null && "CLIENT-CERT".equals(loginConfig.getAuthMethod())) {
            useMutualAuthPort = true;
        } else {
            useMutualAuthPort = VMOptions.isUseMutualAuthPort();
        }

        if (useMutualAuthPort) {
            securePort = container.getServer().getMutualAuthPort();
        } else {
            securePort = container.getServer().getSecurePort();
        }

        /* Send redirect to: https://serverName:sPort */
		if (securePort > 0) {
            String url = "https://" + request.getServerName();
            if (securePort != 443) {
                url += ":" + securePort;
            }
            url += request.getRequestURI();
            if (request.getQueryString() != null) {
                url += '?' + request.getQueryString();
            }
            response.sendRedirect(response.encodeURL(url));
			return true;
		}

        return false;
    }

    public String toString() {
        String s = "context=" + container.getServletContextName();
        if (request != null) {
            // Inside an include, the included URI is shown instead of the outer request's URI.
            String uri = (String) request.getAttribute("javax.servlet.include.request_uri");
            if (uri == null) {
                uri = Utils.urlDecode(request.getRequestURI());
            }
            s += ", uri=" + uri;
        }
        return s;
    }

    protected String currentRealm() throws Exception {
        return container.getWebModule().getApplication().getRealmName();
    }

    protected boolean isPwdTransEncrypted() {
        return container.getWebModule().getApplication().isPwdTransEncrypted();
    }

    public AppContext getAppContext() {
        return null;
    }

    public ModuleContext getModuleContext() {
        return null;
    }
}
