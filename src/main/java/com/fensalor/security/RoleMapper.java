package com.fensalor.security;

import com.fensalor.util.Utils;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

/**
 * <tt>RoleMapper</tt> is a helper class for performing the role mapping.
 */
public final class RoleMapper {
    /** <em>role name</em> mapped to the set of <tt>Principal</tt> */
    private Map<String,Set<Principal>> roleMap;

    /**
     * Constructs the <tt>RoleMapper</tt>.
     */
    public RoleMapper() {
        roleMap = Utils.newMap();
    }

    /**
     * Maps the <em>role name</em> to the <em>user name</em>.
     *
     * @param role the name of the role
     * @param user the <em>user name</em> to be mapped
     */
    public void addUserMapping(String role, String user) {
        addMapping(role, new PrincipalImpl(user));
    }

    /**
     * Maps the <em>role name</em> to the <em>group name</em>.
     *
     * @param role the name of the role
     * @param group the <em>group name</em> to be mapped
     */
    public void addGroupMapping(String role, String group) {
        addMapping(role, new GroupImpl(group));
    }

    /**
     * Maps the <em>role name</em> to the {@link Principal}.
     *
     * @param role the name of the role
     * @param prin the <tt>Principal</tt> to be mapped
     */
    private void addMapping(String role, Principal prin) {
        Set<Principal> prins = roleMap.get(role);
        if (prins == null) {
            prins = Utils.newSet();
            roleMap.put(role, prins);
        }
        prins.add(prin);
    }

    /**
     * Removes the mapping for the <em>role name</em>. 
     *
     * @param role the name of the role
     */
    public void removeMapping(String role) {
        roleMap.remove(role);
    }

    /**
     * Clears all mappings.
     */
    public void clear() {
        roleMap.clear();
    }

    /**
     * Returns the {@link Set} of <em>role names</em>. 
     *
     * @return the {@link Set} of <em>role names</em>.
     */
    public Set<String> getRoles() {
        return roleMap.keySet();
    }

    /**
     * Returns the {@link Set} of mapped 
     * {@link Principal} in the <em>role name</em>. 
     *
     * @return the {@link Set} of <tt>Principal</tt>
     */
    public Set<? extends Principal> getMappedPrincipals(String role) {
        Set<Principal> prins = roleMap.get(role);
        if (prins == null) {
            prins = Collections.EMPTY_SET;
        }
        return prins;
    }

    /**
     * Returns a {@link Principal} which is mapped by the <em>role name</em>.
     *
     * @param role the name of the role
     * @return the <tt>Principal</tt> if it was found, otherwise <tt>null</tt>
     */
    @SuppressWarnings("unchecked")
    public Principal getMappedPrincipal(String role) {
        Set<Principal> prins = roleMap.get(role);
        if (prins == null) {
            return null;
        }
        for (Principal p : prins) {
            try {
                if (p instanceof Group) {
                    Group group = Security.getGroup(p.getName());
                    if (group != null) {
                        Enumeration<? extends Principal> e = group.members();
                        if (e.hasMoreElements()) {
                            return (Principal)e.nextElement();
                        }
                    }
                }
                else {
                    Principal prin = Security.getUser(p.getName());
                    if (prin == null) {
                        continue;
                    }
                    return prin;
                }
            }
            catch (Exception e) {}
        }
        return null;
    }

    /**
     * Determines whether a <tt>Principal</tt> is mapped to the <em>role name</em>
     * either directly, as a <em>user name</em> or a <em>group name</em>, 
     * or indirectly by being a member of the <em>group name</em>.
     * 
     * @param p the <tt>Principal</tt>
     * @param role the name of the role
     * @return <tt>true</tt> if the <tt>Principal</tt> is mapped to the <em>role name</em>
     */
    public boolean isUserInRole(Principal p, String role) {
        Set<? extends Principal> prins = getMappedPrincipals(role);
        for (Principal prin : prins) {
            if (prin instanceof Group) {
                try {
                    Group group = Security.getGroup(prin.getName());
                    if (group == null) {
                        continue;
                    }
                    if (group.isMember(p)) return true;
                }
                catch (Exception e) {}
            }
            else if (prin.equals(p)) return true;
        }
        return false;
    }

    /**
     * Determines whether the caller is mapped to the <em>role name</em>
     * either directly, as a <em>user name</em> or a <em>group name</em>, 
     * or indirectly by being a member of the <em>group name</em>.
     * 
     * @param role the name of the role
     * @return <tt>true</tt> if the caller is mapped to the <em>role name</em>
     */
    public boolean isCallerInRole(String role) {
        return isUserInRole(Security.getCurrentUser(), role);
    }
}
