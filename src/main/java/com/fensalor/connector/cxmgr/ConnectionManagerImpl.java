/*
 * Allocates connections for a resource adapter. Each request builds a fresh ResourceHandler, whose
 * sign-on subject and transaction level come from the caller's resource reference, the request
 * info and this manager's defaults. The pool then supplies the handler actually used, chosen with
 * the current transaction. The user connection is wrapped in a ConnectionHandle, enlisted when a
 * transaction exists, and registered with the current invocation. The pool and, unless every
 * request info carries its own level, the transaction support level must be set before any
 * allocation.
 */
package com.fensalor.connector.cxmgr;

import com.fensalor.connector.security.ResourcePrincipal;
import com.fensalor.connector.security.SecurityManagerImpl;
import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.deploy.runtime.ResourceRef;
import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.server.Config;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.Transaction;

public class ConnectionManagerImpl implements ConnectionManager,
		LazyAssociatableConnectionManager {
	/**
	 * Name looked up in the current invocation's environment to find the caller's resource
	 * reference.
	 */
	private String jndiName;

	private ConnectionPool pool;

	private com.fensalor.connector.security.SecurityManager securityManager;

	/**
	 * Default level, used when the request info does not carry its own.
	 */
	private String txSupport;

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public ConnectionPool getConnectionPool() {
		return pool;
	}

	public void setConnectionPool(ConnectionPool pool) {
		this.pool = pool;
	}

	public com.fensalor.connector.security.SecurityManager getSecurityManager() {
		return securityManager;
	}

	public void setSecurityManager(com.fensalor.connector.security.SecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	public String getTransactionSupportLevel() {
		return txSupport;
	}

	public void setTransactionSupportLevel(String txSupport) {
		this.txSupport = txSupport;
	}

	public Object allocateConnection(ManagedConnectionFactory mcf,
			ConnectionRequestInfo cri) throws ResourceException {
		ResourceHandler resource = createResourceHandler(mcf, cri);
		Transaction tran = null;
		if (resource.isTransactional()) {
			try {
				// Any failure to obtain the transaction is treated as no transaction, so the
				// connection is then handed out without enlistment.
				tran = Config.getTransactionManager().getTransaction();
			} catch (Exception ex) {
				tran = null;
			}
		}
		// The pool may hand back a different handler from the one just built, so later steps must
		// use the returned one.
		resource = pool.getConnection(resource, tran);
		ConnectionHandle connectionHandle = resource.createConnectionHandle(cri);
		if (tran != null) {
			try {
				connectionHandle.enlist(tran);
			} catch (Exception ex) {
				// A handler that failed to enlist is destroyed rather than returned to the pool,
				// and the cause is kept as both cause and linked exception.
				resource.destroy();
				ResourceException e = new ResourceException(ex);
				e.setLinkedException(ex);
				throw e;
			}
		}
		InvocationContext.registerResource(connectionHandle);
		return connectionHandle.getUserConnection();
	}

	/**
	 * Attaches an existing user connection to a pooled managed connection, following the same
	 * subject and transaction rules as allocateConnection.
	 */
	public void associateConnection(Object userConnection,
			ManagedConnectionFactory mcf, ConnectionRequestInfo cri)
			throws ResourceException {
		ResourceHandler resource = createResourceHandler(mcf, cri);
		Transaction tran = null;
		if (resource.isTransactional()) {
			try {
				tran = Config.getTransactionManager().getTransaction();
			} catch (Exception ex) {
				tran = null;
			}
		}
		resource = pool.getConnection(resource, tran);
		try {
			ConnectionHandle handle = new ConnectionHandle(resource,
					userConnection);

			// The adapter-level association happens before the handle is recorded, so a failure
			// leaves the handler without this handle before it is destroyed.
			resource.getManagedConnection().associateConnection(userConnection);
			resource.addConnectionHandle(handle);
			if (tran != null) {
				handle.enlist(tran);
			}
			InvocationContext.registerResource(handle);
		} catch (ResourceException ex) {
			resource.destroy();
			throw ex;
		} catch (Exception ex) {
			resource.destroy();
			ResourceException e = new ResourceException(ex);
			e.setLinkedException(ex);
			throw e;
		}
	}

	public int getSharedConnectionCount(ManagedConnectionFactory mcf,
			Transaction tran) {
		return pool.getSharedConnectionCount(mcf, tran);
	}

	/**
	 * With a resource reference whose auth is "Application", the application must pass request
	 * info and no subject is built. Otherwise the subject comes from the reference's principal, or
	 * else from the security manager. Without a reference, connections count as shareable and only
	 * the security manager supplies a subject.
	 */
	private ResourceHandler createResourceHandler(ManagedConnectionFactory mcf,
			ConnectionRequestInfo cri) throws ResourceException {
		boolean shareable = true;
		Subject subject = null;
		ResourceRef ref = getResourceReference(jndiName);
		if (ref != null) {
			shareable = ref.isShareable();
			if ("Application".equalsIgnoreCase(ref.getAuth())) {
				if (cri == null) {
					throw new javax.resource.spi.SecurityException("The application must provide "
							+ "authorization information to sign on "
							+ "to the resource manager");
				}
			} else {
				ResourcePrincipal princ = ref.getResourcePrincipal();
				if (princ != null) {
					subject = SecurityManagerImpl.getSubject(mcf, princ);
				} else if (securityManager != null) {
					subject = securityManager.getSubject(mcf, cri);
				}
			}
		} else if (securityManager != null) {
			subject = securityManager.getSubject(mcf, cri);
		}
		String txSupport;
		// A request info that carries its own level overrides this manager's default.
		if (cri instanceof TransactionSupportRequestInfo) {
			TransactionSupportRequestInfo txci = (TransactionSupportRequestInfo) cri;
			txSupport = txci.getTransactionSupportLevel();
		} else {
			txSupport = this.txSupport;
		}
		// Names must match exactly, case included. The no-transaction handler takes no shareable
		// flag, and any other name raises a ResourceException.
		if (txSupport.equals("NoTransaction")) {
			return new NoTxResourceHandler(mcf, pool, subject, cri);
		} else if (txSupport.equals("LocalTransaction")) {
			return new LocalTxResourceHandler(mcf, pool, subject, cri, shareable);
		} else if (txSupport.equals("XATransaction")) {
			return new XATxResourceHandler(mcf, pool, subject, cri, shareable);
		} else {
			throw new ResourceException("Invalid transaction support: " + txSupport);
		}
	}

	/**
	 * Returns null when there is no current invocation or no environment context; the caller
	 * treats that as having no reference.
	 */
	private ResourceRef getResourceReference(String jndiName) {
		Invocation inv = InvocationContext.currentInvocation();
		if (inv == null) {
			return null;
		}
		EnvContext envContext = inv.getEnvContext();
		if (envContext == null) {
			return null;
		}
		return envContext.getResourceRef(jndiName);
	}
}
