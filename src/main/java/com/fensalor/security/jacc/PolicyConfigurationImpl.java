package com.fensalor.security.jacc;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.J2EEDeployer;
import com.fensalor.security.RoleMapper;
import com.fensalor.server.Config;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.SecurityPermission;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyContextException;

/**
 * Jacc permission class. Java EE security is implemented by two pieces: the container-managed authentication mechanisms and container-managed 
 * authorization mechanisms. Both take different forms depending on the tier. The javax.security.jacc.PolicyConfiguration interface represents 
 * an instance of a "policy context" used internally by an application server to communicate/share the policy statements required to implement 
 * the authorization mechanism corresponding to a web or EJB module. It is used to build the policy statements that describe security roles/users 
 * and permissions for an application. Each role/user and permission statement is relative to a context unique to a given application. A jacc 
 * aware application server provides an implementation of this interface used bythe deployment tools to generate security policy statements during 
 * the deployment process.
 */
public class PolicyConfigurationImpl implements PolicyConfiguration {
    private String contextId;
    private Permissions excludedPermissions;
    private Permissions uncheckedPermissions;
    private Map<String, Permissions> rolePermissions;
    private ApplicationPolicy policy;
    private int state;
    private Object lock = new Object();
    private static Map<String, String> linkTable = new HashMap<String, String>();
    public static final int OPEN = 0;
    public static final int INSERVICE = 1;
    public static final int DELETED = 2;
    private static Permission setPolicyPermission;

    PolicyConfigurationImpl(String contextId) {
	this.contextId = contextId;
	this.state = OPEN;
    }

    void initialize(boolean remove) {
        synchronized(lock) {
            this.state = OPEN;
            if (remove) {
                removePolicy();
                removeLink(contextId);
            }
        }
    }

    private void ensureOpenState() {
	if (state != OPEN) {
	    throw new UnsupportedOperationException("PolicyConfiguration is closed or deleted");
	}
    }

    private static void checkSetPolicyPermission() {
	SecurityManager sm = System.getSecurityManager();
	if (sm != null) {
	    if (setPolicyPermission == null) {
		setPolicyPermission = new SecurityPermission("setPolicy");
	    }
	    sm.checkPermission(setPolicyPermission);
	}
    }

    /**
     * After committing the state of a PolicyConfiguration to its corresponding Policy Context, the state of the PolicyConfiguration object must 
     * be be inService(). The intent is that its corresponding context can be activated and participate in policy decisions.
     */
    public void commit() throws PolicyContextException {
	checkSetPolicyPermission();

        synchronized(lock) {
            if (state == DELETED) {
		throw new UnsupportedOperationException("PolicyConfiguration was deleted");
            }
            try {
                if (state == OPEN) {
                    createPolicy();
                    state = INSERVICE;
                }
            } catch (Exception ex) {
                throw new PolicyContextException(ex);
            }
	}
    }

    /**
     * This deletes the state of a PolicyConfiguration from its corresponding Policy Context. 
     */
    public void delete() throws PolicyContextException {
	checkSetPolicyPermission();
        synchronized(lock) {
            state = DELETED;
            removePolicy();
        }
        removeLink(contextId);
	PolicyConfigurationFactoryImpl.removePolicyConfiguration(contextId);
    }

    /**
     * Gets the context identifier of the PolicyConfiguration. 
     */
    public String getContextID() throws PolicyContextException{
	checkSetPolicyPermission();
        return contextId;
    }

    /**
     * Causes the Application Server implementation to determine if the PolicyConfiguration is in the inService() state. 
     */
    public boolean inService() throws PolicyContextException {
	checkSetPolicyPermission();
        return state == INSERVICE;
    }

    private static RoleMapper getRoleMapper(String contextId) {
        J2EEDeployer deployer = (J2EEDeployer)Config.getService(J2EEDeployer.OBJECT_NAME);
        if (deployer == null) return null;
        String id = contextId;
        Set<String> visited = new HashSet<String>();
        visited.add(contextId);
        do {
            J2EEApplication app = deployer.getApplication(id);
            if (app == null) {
                app = deployer.getSystemApplication(id);
            }
            if (app != null) {
                return app.getRoleMapper();
            }
            synchronized(linkTable) {
                id = linkTable.get(id);
            }
        } while (id != null && visited.add(id));
        return null;
    }

    private String getRealmName() {
        J2EEDeployer deployer = (J2EEDeployer)Config.getService(J2EEDeployer.OBJECT_NAME);
        if (deployer == null) return null;
        String id = this.contextId;
        Set<String> visited = new HashSet<String>();
        visited.add(this.contextId);
        do {
            J2EEApplication app = deployer.getApplication(id);
            if (app == null) {
                app = deployer.getSystemApplication(id);
            }
            if (app != null) {
                return app.getRealmName();
            }
            synchronized(linkTable) {
                id = linkTable.get(id);
            }
        } while (id != null && visited.add(id));
        return null;
    }

    private void createPolicy() {
        this.policy = new ApplicationPolicy();
        if (uncheckedPermissions != null) {
            policy.addPermissions(uncheckedPermissions, null);
        }
        if (rolePermissions != null) {
            RoleMapper roleMapper = getRoleMapper(contextId);
            if (roleMapper != null) {
                Set<String> roles = rolePermissions.keySet();
                for(String role: roles) {
                    Permissions perms = getRolePermissions(role);
                    Set principals = roleMapper.getMappedPrincipals(role);
                    if (principals != null && principals.size() != 0) {
                        policy.addPermissions(perms, principals);
                    }
                }
            }
            String realmName = getRealmName();
            policy.setRealName(realmName);
        }
    }

    private void removePolicy() {
        this.excludedPermissions = null;
        this.uncheckedPermissions = null;
        this.rolePermissions = null;
        this.policy = null;
    }

    Policy getPolicy() {
        synchronized(lock) {
            return state == INSERVICE ? this.policy : null;
        }
    }

    Permissions getExcludedPolicy() {
        synchronized(lock) {
            return state == INSERVICE ? this.excludedPermissions : null;
        }
    }

    /**
     * Links the policy statements of the PolicyConfiguration to those of another context. This permits the policy statements of another 
     * context to be more efficiently shared with multiple PolicyConfigurations.
     */
    public void linkConfiguration(PolicyConfiguration link) throws PolicyContextException {
	ensureOpenState();
	checkSetPolicyPermission();
        synchronized(linkTable) {
            linkTable.put(contextId, link.getContextID());
        }
    }

    private static void removeLink(String contextId) {
        synchronized(linkTable) {
            for (Iterator<String> it = linkTable.values().iterator(); it.hasNext(); ) {
                String link = it.next();
                if (link != null && link.equals(contextId)) {
                    it.remove();
                }
            }
            linkTable.remove(contextId);
        }
    }

    /**
     * Add a single Permission to the excluded trust domain. 
     */
    public void addToExcludedPolicy(Permission permission) throws PolicyContextException {
	ensureOpenState();
	if (permission == null) return;
	checkSetPolicyPermission();
        getExcludedPermissions().add(permission);
    }

    /**
     * Add a collection of Permissions to the excluded trust domain. 
     */
    public void addToExcludedPolicy(PermissionCollection permissions) throws PolicyContextException {
	ensureOpenState();
	if (permissions == null) return;
	checkSetPolicyPermission();
	for (Enumeration<Permission> e1 = permissions.elements(); e1.hasMoreElements(); ) {
            getExcludedPermissions().add(e1.nextElement());
	}
    }

    /**
     * Remove the excluded trust domain.
     */
    public void removeExcludedPolicy() throws PolicyContextException {
	ensureOpenState();
	checkSetPolicyPermission();
        excludedPermissions = null;
    }

    /**
     * Add a single Permission to the unchecked trust domain. 
     */
    public void addToUncheckedPolicy(Permission permission) throws PolicyContextException {
	ensureOpenState();
	if (permission == null) return;
	checkSetPolicyPermission();
        getUncheckedPermissions().add(permission);
    }

    /**
     * Add a collection of Permissions to the unchecked trust domain. 
     */
    public void addToUncheckedPolicy(PermissionCollection permissions) throws PolicyContextException {
	ensureOpenState();
	if (permissions == null) return;
	checkSetPolicyPermission();
	for (Enumeration<Permission> e1 = permissions.elements(); e1.hasMoreElements(); ) {
            getUncheckedPermissions().add(e1.nextElement());
	}
    }

    /**
     * Remove the unchecked trust domain.
     */
    public void removeUncheckedPolicy() throws PolicyContextException {
	ensureOpenState();
	checkSetPolicyPermission();
        uncheckedPermissions = null;
    }

    /**
     * Add a single Permission to the named role trust domain. 
     */
    public void addToRole(String roleName, Permission permission) throws PolicyContextException {
	ensureOpenState();
	if (roleName == null || permission == null) return;
	checkSetPolicyPermission();
        getRolePermissions(roleName).add(permission);
    }

    /**
     * Add a collection of Permissions to the named role trust domain. 
     */
    public void addToRole(String roleName, PermissionCollection permissions) throws PolicyContextException {
	ensureOpenState();
	if (roleName == null || permissions == null) return;
	checkSetPolicyPermission();
	for (Enumeration<Permission> e1 = permissions.elements(); e1.hasMoreElements(); ) {
            getRolePermissions(roleName).add(e1.nextElement());
	}
    }

    /**
     * Remove named role from the policy statements of the corresponding policy context. It is intended to be used to support the ability in 
     * Java EE to exclude a role that had previously been added to a policy.
     */
    public void removeRole(String roleName) throws PolicyContextException {
	ensureOpenState();
	if (roleName == null) return;
	if (this.rolePermissions == null) return;
	checkSetPolicyPermission();
        if (this.rolePermissions.remove(roleName) == null) {
            if ("*".equals(roleName)) {
                this.rolePermissions.clear();
            }
        }
    }

    private Permissions getExcludedPermissions() {
        if (excludedPermissions == null) {
            excludedPermissions = new Permissions();
        }
        return excludedPermissions;
    }

    private Permissions getUncheckedPermissions() {
        if (uncheckedPermissions == null) {
            uncheckedPermissions = new Permissions();
        }
        return uncheckedPermissions;
    }

    private Permissions getRolePermissions(String roleName) {
        if (rolePermissions == null) {
            rolePermissions = new HashMap<String,Permissions>();
        }
        Permissions perms = rolePermissions.get(roleName);
        if (perms == null) {
            perms = new Permissions();
            rolePermissions.put(roleName, perms);
        }
        return perms;
    }
}
