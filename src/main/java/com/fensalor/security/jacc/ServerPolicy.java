package com.fensalor.security.jacc;

import java.security.CodeSource;
import java.security.NoSuchAlgorithmException;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.Enumeration;

import javax.security.jacc.PolicyContext;

/**
 * The JVM-wide policy installed by the security service. A check made
 * under a JACC policy context id is answered by the policy of that
 * context: a permission of the excluded set is denied, any other is
 * granted only by the application policy committed for the context.
 * Checks without a context id, or for a context that has no policy
 * configuration, go to the JDK default policy.
 */
public class ServerPolicy extends Policy {

    private Policy defaultPolicy;

    public ServerPolicy() {
        try {
            defaultPolicy = Policy.getInstance("JavaPolicy", null);
        } catch (NoSuchAlgorithmException e) {
            defaultPolicy = Policy.getPolicy();
        }
    }

    private static PolicyConfigurationImpl getPolicyConfiguration() {
        String contextId = PolicyContext.getContextID();
        if (contextId == null)
            return null;
        return PolicyConfigurationFactoryImpl.getPolicyConfigurationImpl(contextId);
    }

    public boolean implies(ProtectionDomain domain, Permission permission) {
        PolicyConfigurationImpl pc = getPolicyConfiguration();
        if (pc == null)
            return defaultPolicy.implies(domain, permission);

        Permissions excluded = pc.getExcludedPolicy();
        if (excluded != null && excluded.implies(permission))
            return false;

        Policy policy = pc.getPolicy();
        return policy != null && policy.implies(domain, permission);
    }

    public PermissionCollection getPermissions(ProtectionDomain domain) {
        PolicyConfigurationImpl pc = getPolicyConfiguration();
        if (pc == null)
            return defaultPolicy.getPermissions(domain);

        Policy policy = pc.getPolicy();
        if (policy == null)
            return new Permissions();
        return withoutExcluded(policy.getPermissions(domain), pc.getExcludedPolicy());
    }

    public PermissionCollection getPermissions(CodeSource codeSource) {
        PolicyConfigurationImpl pc = getPolicyConfiguration();
        if (pc == null)
            return defaultPolicy.getPermissions(codeSource);

        Policy policy = pc.getPolicy();
        if (policy == null)
            return new Permissions();
        return withoutExcluded(policy.getPermissions(codeSource), pc.getExcludedPolicy());
    }

    private static PermissionCollection withoutExcluded(
        PermissionCollection perms, Permissions excluded) {
        if (excluded == null)
            return perms;
        Permissions result = new Permissions();
        for (Enumeration<Permission> e = perms.elements(); e.hasMoreElements(); ) {
            Permission perm = e.nextElement();
            if (!excluded.implies(perm))
                result.add(perm);
        }
        return result;
    }

    /**
     * Refreshes the default policy and the policies of all contexts.
     */
    public void refresh() {
        defaultPolicy.refresh();
        for (PolicyConfigurationImpl pc :
                 PolicyConfigurationFactoryImpl.getAllPolicyConfiguration()) {
            Policy policy = pc.getPolicy();
            if (policy != null)
                policy.refresh();
        }
    }
}
