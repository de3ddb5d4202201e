/*
 * Decides permissions for one application. policyEntries pairs permission arrays with the
 * principals they require and is filled through the package-level addPermissions. getPermissions
 * merges every entry that matches a domain's principals with the domain's own static permissions.
 * implies caches that merged collection per ProtectionDomain, so an entry added after a domain was
 * first checked stays hidden from that domain until refresh clears the cache.
 */
package com.fensalor.security.jacc;

import com.fensalor.security.PrincipalImpl;
import com.fensalor.security.realm.SecurityRealm;
import com.fensalor.util.SimpleCache;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public class ApplicationPolicy extends Policy {
    /**
     * A null or empty principals array means the entry applies to every caller.
     */
    private static class PolicyEntry {
        Permission[] permissions;
        Principal[]  principals;
    }

    private List<PolicyEntry> policyEntries = new ArrayList<PolicyEntry>();
    private SimpleCache<ProtectionDomain, PermissionCollection> pdMapping = SimpleCache.make(500);
    private String realmName;

    ApplicationPolicy() {
    }

    /**
     * On a cache hit the stored collection answers directly; on a miss the collection is built
     * once and stored for later checks of the same domain.
     */
    public boolean implies(ProtectionDomain domain, Permission permission) {
        PermissionCollection col = pdMapping.get(domain);
        if (col != null) {
            return col.implies(permission);
        }

        PermissionCollection pc = getPermissions(domain);
        if (pc == null) return false;
        pdMapping.put(domain, pc);
        return pc.implies(permission);
    }

    public PermissionCollection getPermissions(ProtectionDomain domain) {
        final Permissions permissions = new Permissions();

	// A null domain gets an empty collection and is granted nothing.
	if (domain == null) {
	    return permissions;
	}

	getPermissions(permissions, domain.getPrincipals());

        final PermissionCollection col = domain.getPermissions();

        if (col != null) {
            Enumeration<Permission> enu = col.elements();
            while (enu.hasMoreElements()) {
                permissions.add(enu.nextElement());
            }
        }
	return permissions;
    }

    /**
     * Null principals means only entries without principals contribute, because entries that name
     * principals never match an empty caller.
     */
    public PermissionCollection getPermissions(CodeSource codeSource) {
        // no default permissions only grant to some specific users
        return getPermissions(new Permissions(), null);
    }

    private Permissions getPermissions(Permissions perms, Principal[] principals) {
	for (PolicyEntry entry : policyEntries) {
	    addPermissions(perms, principals, entry);
	}
	return perms;
    }

    /**
     * An entry principal named "everyone" in any case matches any caller with at least one
     * principal. A Group principal matches through realm membership, and any other principal must
     * equal a caller principal. For example, entry [Group "admins"] and caller [PrincipalImpl in
     * realm "file"] checks SecurityRealm.getRealm("file").getGroup("admins").isMember(caller).
     */
    private void addPermissions(Permissions perms, Principal[] principals, PolicyEntry entry) {
	boolean pass = false;
        Principal[] ps = entry.principals;
        if (ps == null || ps.length == 0) {
            // if the policy entry has no principal, then it is applied to everyone
            pass = true;
        } else if (principals == null || principals.length == 0) {
            // if the policy entry has specified some principals then the WAR/EJB
            // must be run with some user identity, while if principals is void, 
            // then don't bother comparing
	} else {
            for (Principal p: ps) {
                if(p.getName().equalsIgnoreCase("everyone")) {
                    pass = true;
                    break;
                }

                for (Principal pp: principals) {
                    if (p instanceof Group) {
                        if (pp instanceof PrincipalImpl) {
                            // This local hides the field, so a PrincipalImpl caller's group is
                            // looked up in the caller's own realm.
                            String realmName = ((PrincipalImpl)pp).getRealmName();
                            SecurityRealm realm = SecurityRealm.getRealm(realmName);
                            Group g = realm.getGroup(p.getName());
                            if (g!=null && g.isMember(pp)) {
                                pass = true;
                                break;
                            }
                        } else if (pp instanceof X500Principal) {
                            // For an X500Principal caller the policy's realm is used. Without a
                            // realm, the group name is compared to the caller's name ignoring
                            // case. Other caller types never match a Group.
                            if (realmName != null) {
                                SecurityRealm realm = SecurityRealm.getRealm(realmName);
                                Group g = realm.getGroup(p.getName());
                                if (g!= null && g.isMember(pp)) {
                                    pass = true;
                                    break;
                                }
                            } else if (pp.getName().equalsIgnoreCase(p.getName())) {
                                pass = true;
                                break;
                            }
                        }
                    } else {
                        if(p.equals(pp)) {
                            pass = true;
                            break;
                        }
                    }
                }
                // The inner break leaves only the caller loop; this one stops the scan of further
                // entry principals.
                if (pass) {
                    break;
                }
	    }
	}

	if (pass) {
	    for (Permission perm : entry.permissions) {
		perms.add(perm);
            }
	}
    }

    public void refresh() {
        // Only the per-domain cache is dropped; the policy entries stay and are matched again on
        // the next check.
        pdMapping.clear();
    }

    /**
     * Counts the permissions in one pass, then copies them into an array of exactly that size.
     * Null or empty principals leave entry.principals null, so the entry applies to everyone.
     */
    void addPermissions(Permissions perms, Collection<? extends Principal> principals) {
        PolicyEntry policyEntry = new PolicyEntry();
        int size = 0;
        Enumeration enu = perms.elements();
        while ( enu.hasMoreElements() ) {
            size++;
            enu.nextElement();
        }
        policyEntry.permissions = new Permission[size];
        int i = 0;
        enu = perms.elements();
        while (enu.hasMoreElements()) {
            policyEntry.permissions[i++] = (Permission)enu.nextElement();
        }
        if (principals != null && principals.size() != 0) {
            policyEntry.principals = new Principal[principals.size()];
            policyEntry.principals = principals.toArray(policyEntry.principals);
        }
        policyEntries.add(policyEntry);
    }

    public void setRealName(String realmName) {
        this.realmName = realmName;
    }
}
