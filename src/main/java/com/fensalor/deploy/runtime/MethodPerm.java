/*
 * Pairs an EJB method with the roles allowed to call it; no roles at all means the method is
 * unchecked and open to every role.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

/**
 * 方法权限信息
 */
public class MethodPerm {

    private EJBMethod method;
    private String[] roles;

    public MethodPerm() {
    }

    public MethodPerm(EJBMethod method, String[] roles) {
        this.method = method;
        // The caller's array is stored as is, not copied.
        this.roles = roles;
    }

    public EJBMethod getMethod() {
        return method;
    }

    public boolean isUnchecked() {
        return roles == null || roles.length == 0;
    }

    public String[] getAllowedRoles() {
        return roles;
    }

    public boolean isAllowedRole(String role) {
        if (isUnchecked()) {
            return true;
        }
        assert roles != null;
        for (String r : roles) {
            if (r.equals(role)) {
                return true;
            }
        }
        return false;
    }

    public void addAllowedRole(String role) {
        // Adding to an unchecked permission makes it checked: after addAllowedRole("admin") on
        // null roles, only admin passes isAllowedRole.
        if (roles == null) {
            roles = new String[0];
        }
        // A role already present is skipped, so this method never adds a duplicate.
        for (String r : roles) {
            if (r.equals(role)) {
                return;
            }
        }
        this.roles = Utils.addToList(roles, role);
    }

    public void addAllowedRoles(String[] roles) {
        if (roles != null) {
            for (String role : roles) {
                addAllowedRole(role);
            }
        }
    }
}
