package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.AppContext;
import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.deploy.runtime.ModuleContext;
import com.fensalor.invocation.Invocation;
import com.fensalor.security.Security;
import com.fensalor.security.SecurityController;
import com.fensalor.util.StringManager;

import java.security.Principal;
import java.util.concurrent.locks.Lock;

import javax.security.auth.x500.X500Principal;
import javax.transaction.Transaction;

/**
 * One call into an EJB container. preInvoke checks access and applies the run-as identity, and
 * postInvoke reverts it. Both do nothing when the method is null or internal.
 */
public final class EJBInvocation extends Invocation {
	private final static StringManager sm = StringManager.getManager();

	// Reference to container.
	public final Container container;

	// The component for the invocation if it has already been associated.
	public final Component component;

	// Reference to the method descriptor for the invocation.
	public final MethodDesc method;

	// The type of invoke().
	public int invokeType;

	// Whether this is a local invocation.
	public final boolean isLocal;

	// Reference to context of this invoke().
	public Context context;

	public Transaction clientTx;

	// Reference to current transaction.
	public Transaction currentTx;

	private Principal caller;

	boolean tx_inited;
	boolean singletonInitFailed; // For Singleton

	Lock lock;

	private boolean impersonated;

	// Cached in the container when no run-as token can be obtained.
	private static final Object InvalidToken = new Object();

	public EJBInvocation(Container container, Context context, Component component, MethodDesc method) {
		this.container = container;
		this.context = context;
		this.component = component;
		this.method = method;
		// With no method descriptor the invocation counts as remote.
		this.isLocal = method == null ? false : method.isLocal();
	}

	public EnvContext getEnvContext() {
		return container.getEnvContext();
	}

	public ModuleContext getModuleContext() {
		return container.getModuleContext();
	}

	public AppContext getAppContext() {
		return container.getAppContext();
	}

	public Object getComponent() {
		return context;
	}

	public Object getContainer() {
		return container;
	}

	/**
	 * The caller is looked up once and cached. setSecurityIdentity stores it before impersonating,
	 * so this keeps returning the pre-run-as user.
	 */
	public Principal getCallerPrincipal() {
		if (caller == null)
			caller = Security.getCurrentUser();
		return caller;
	}

	protected void preInvoke() throws Exception {
		// Null or internal methods skip the undeploy check, the permission check and run-as.
		if (method == null || method.isInternal())
			return;

		if (container.isUndeployed())
			throw new ContainerException.NO_SUCH_OBJECT(sm.get("CONTAINER_UNDEPLOYED"));

		checkAccess();
		// Access is checked before run-as is applied, so permissions are judged against the real
		// caller, not the run-as identity.
		setSecurityIdentity();
	}

	protected Throwable postInvoke(Throwable t) {
		if (method == null || method.isInternal())
			return t;

		restoreSecurityIdentity();
		return t;
	}

	private void checkAccess() throws ContainerException {
		if (method.isInternal() || method.isUnchecked())
			return;

		if (isClientCertViolated() == false &&
		    container.checkMethodPermission(this) == true)
			return;

		String str = sm.get("ACCESS_DENIED", getCallerPrincipal(), method.getMethod().toString());
		throw new ContainerException.ACCESS(str);
	}

	/**
	 * Only when this module property is "true" (in any case) must the caller be an X500Principal.
	 * A missing or other value never counts as a violation.
	 */
	private boolean isClientCertViolated() {
		String value = container.getEJBModel().getProperty(
			"webservice-port-need-client-cert-login");
		if (value == null)
			return false;

		if (value.equalsIgnoreCase("true") == false)
			return false;

		return (getCallerPrincipal() instanceof X500Principal == false);
	}

	private void setSecurityIdentity() {
		if (container.runAsRole == null)
			return;

		SecurityController controller = Security.getSecurityController();
		Object token = container.runAsToken;
		// The token is resolved once per container, rechecked under the container's lock. A
		// missing mapped principal is cached as InvalidToken, so later calls do not retry. A failed
		// lookup is not cached and fails the call.
		if (token == null) {
			synchronized (container) {
				token = container.runAsToken;
				if (token == null) {
					Principal prin = container.getApplication().getRoleMapper()
						.getMappedPrincipal(container.runAsRole);
					if (prin != null) {
						try {
							token = controller.getImpersonateToken(prin.getName());
						} catch (Exception e) {
							throw new SecurityException("run-as token lookup failed", e);
						}
					} else {
						token = InvalidToken;
					}
					container.runAsToken = token;
				}
			}
		}

		// With no usable token the call runs under the caller's own identity.
		if (token == InvalidToken)
			return;

		caller = Security.getCurrentUser();
		// If impersonation throws, the call fails and impersonated stays false, so
		// postInvoke does not revert.
		try {
			controller.impersonate(token);
			impersonated = true;
		} catch (Exception e) {
			throw new SecurityException("run-as impersonation failed", e);
		}
	}

	private void restoreSecurityIdentity() {
		if (impersonated) {
			Security.getSecurityController().revertToSelf();
			// Cleared so a second restore does nothing.
			impersonated = false;
		}
	}

	protected String currentRealm() throws Exception {
		return container.getApplication().getRealmName();
	}

	protected boolean isPwdTransEncrypted() {
		return container.getApplication().isPwdTransEncrypted();
	}
}
