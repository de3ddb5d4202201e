/*
 * Translates this bean's method permissions and role references into JACC policy statements, and
 * answers runtime access checks against the installed Policy. Both convert methods write into one
 * policy configuration, created lazily by getPolicyConfiguration, and it takes effect in the
 * policy provider only after commit. destroy deletes that configuration again. Each check builds
 * or reuses a ProtectionDomain that carries only the caller's principal. It then asks the Policy
 * while the JACC context ID is temporarily switched to this module's ID.
 */
package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.security.Role;
import com.fensalor.util.SimpleCache;

import java.security.AccessController;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Policy;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Set;

import javax.security.jacc.EJBRoleRefPermission;
import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyConfigurationFactory;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextException;

/**
 * Container-managed JACC security checker.
 */
public final class SecurityChecker {

    private Container container;
    private Policy policy;
    private String contextId;
    private String ejbName;
    private PolicyConfiguration pc;

    /**
     * Keyed by principal, so repeated checks for one caller reuse the same ProtectionDomain
     * instead of building a new one each time.
     */
    private SimpleCache<Principal, ProtectionDomain> protectionDomainCache =
            SimpleCache.make(500);
    /**
     * A code source with no location and no certificates, so that only the principal in the domain
     * can differ between checks.
     */
    private static CodeSource codesource =
            new CodeSource(null, (Certificate[]) null);

    SecurityChecker(Container container, String contextId) {
        this.container = container;
        // The Policy is captured once here; every later check in this instance asks this object.
        this.policy = Policy.getPolicy();
        this.contextId = contextId;
        this.ejbName = container.getEJBModel().getName();
    }

    /**
     * Gets the policy configuration.
     */
    private PolicyConfiguration getPolicyConfiguration()
            throws PolicyContextException {
        // Created on first use only. Both convert methods and commit therefore share this one
        // configuration.
        if (this.pc == null) {
            try {
                PolicyConfigurationFactory pcf =
                        PolicyConfigurationFactory.getPolicyConfigurationFactory();
                // true removes any existing policy statements for this context
                this.pc = pcf.getPolicyConfiguration(contextId, true);
                // link this module specific policy configuration
                // to application policy configuration
                this.pc.linkConfiguration(container.getApplication().getPolicyConfiguration());
            } catch (ClassNotFoundException e) {
                // The cause is dropped; only this message reaches the caller.
                throw new RuntimeException("Unable to initialize policy configuration");
            }
        }
        return this.pc;
    }

    /**
     * Converts method permissions to JACC permissions.
     */
    public void convertMethodPermissions(MethodDesc[] mds) throws PolicyContextException {
        PolicyConfiguration pc = getPolicyConfiguration();
        for (MethodDesc md : mds) {
            Permission permission = md.getEJBMethodPermission(ejbName);
            // The branches are ordered so that excluded wins over unchecked, and unchecked wins
            // over roles. A method with no allowed roles and neither flag is added to no policy.
            if (md.isUncallable()) {
                pc.addToExcludedPolicy(permission);
            } else if (md.isUnchecked()) {
                pc.addToUncheckedPolicy(permission);
            } else {
                for (String role : md.getAllowedRoles()) {
                    pc.addToRole(role, permission);
                }
            }
        }
    }

    /**
     * Converts role-references to JACC permissions.
     */
    public void convertRoleRefPermissions() throws PolicyContextException {
        PolicyConfiguration pc = getPolicyConfiguration();
        EJBModel m = container.getEJBModel();
        Set<String> roleRefs = m.getRoleReferences().keySet();
        for (String r : roleRefs) {
            // The permission is named after the reference as the bean code uses it, but it is
            // granted to the role that the reference links to.
            pc.addToRole(m.getRoleLink(r), new EJBRoleRefPermission(ejbName, r));
        }
        // Each security role of the module is also added as an implicit
        // role reference.
        Role[] roles = m.getModule().getSecurityRoles();
        for (Role r : roles) {
            // Each module role name is granted as a reference to itself, so isCallerInRole("R")
            // works for role R even without a declared role-ref.
            String name = r.getName();
            pc.addToRole(name, new EJBRoleRefPermission(ejbName, name));
        }
    }

    public void commit() throws PolicyContextException {
        // A checker whose convert methods were never called has no configuration, so nothing is
        // committed.
        if (pc != null) {
            pc.commit();
        }
    }

    /**
     * Deletes the policy configuration in policy repository.
     */
    public void destroy() {
        if (pc != null) {
            try {
                // Any failure during deletion is swallowed, so destroy never throws.
                pc.delete();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Returns true if caller is allowed to invoke the EJB method;
     * false otherwise.
     */
    public boolean checkMethodPermission(EJBInvocation invocation) {
        Permission permission = invocation.method.getEJBMethodPermission(ejbName);
        Principal callerPrincipal = invocation.getCallerPrincipal();
        return checkPermission(permission, callerPrincipal);
    }

    /**
     * Returns true if caller is mapped to the role name in the
     * role-ref element; false otherwise.
     */
    public boolean checkRoleRefPermission(String roleName, Principal principal) {
        Permission permission = new EJBRoleRefPermission(ejbName, roleName);
        return checkPermission(permission, principal);
    }

    /**
     * Checks if the given permission is granted to the given principal.
     */
    private boolean checkPermission(Permission permission, Principal principal) {
        boolean failedPush = false;
        String previousContextId = null;
        try {
            ProtectionDomain protectionDomain = getCachedProtectionDomain(principal);
            previousContextId = setPolicyContext(this.contextId);
            // The context ID is switched first, so that the Policy evaluates this module's
            // statements rather than those of whatever context the thread had before.
            return this.policy.implies(protectionDomain, permission);
        } catch (Throwable e) {
            // Any failure, including one from the Policy provider, counts as a denial rather than
            // an exception for the caller.
            return false;
        } finally {
            // Restores the thread's previous context ID, whether the check passed, failed or
            // threw.
            setPolicyContext(previousContextId);
        }
    }

    private ProtectionDomain getCachedProtectionDomain(Principal principal) {
        ProtectionDomain protectionDomain =
                protectionDomainCache.get(principal);
        if (protectionDomain == null) {
            Principal[] principals = new Principal[]{principal};
            // The four-argument constructor leaves the permissions null and defers the decision to
            // the current Policy at check time.
            protectionDomain = new ProtectionDomain(codesource, null, null, principals);
            protectionDomainCache.put(principal, protectionDomain);
        }
        return protectionDomain;
    }

    /**
     * Sets the thread's JACC context ID and returns the one it replaced, so the caller can put it
     * back.
     */
    private static String setPolicyContext(final String newContextId) {
        final String contextID = PolicyContext.getContextID();
        if (System.getSecurityManager() == null) {
            // security manager is not configured
            PolicyContext.setContextID(newContextId);
        } else {
            // security manager is configured
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    PolicyContext.setContextID(newContextId);
                    return null;
                }
            });
        }
        return contextID;
    }
}
