/*
 * Chooses resource credentials for the current caller from a map keyed by user name, group name or
 * the name of the everyone principal. It then wraps the chosen principal in a JAAS Subject whose
 * private credential is a PasswordCredential bound to the managed connection factory. The lookup
 * tries the exact user name first, then the first mapped group that has the user as a member, then
 * the everyone entry. It returns null when the map is empty or nothing matches.
 */
package com.fensalor.connector.security;

import com.fensalor.security.Security;
import com.fensalor.security.SecurityController;

import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.acl.Group;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

public class SecurityManagerImpl implements SecurityManager {

    private Map<String, ResourcePrincipal> principalMap;

    public SecurityManagerImpl(Map<String, ResourcePrincipal> principalMap) {
        this.principalMap = principalMap;
    }

    @Override
    public Subject getSubject(ManagedConnectionFactory mcf, ConnectionRequestInfo cxRequestInfo) throws ResourceException {
        ResourcePrincipal rp = getResourcePrincipal();
        if (rp != null)
            return getSubject(mcf, rp);
        else
            return null;
    }

    /**
     * A null password becomes a null char array. The principal and credential are added inside
     * doPrivileged because changing a Subject's sets can need permissions when a security manager
     * is installed.
     */
    public static Subject getSubject(ManagedConnectionFactory mcf, final ResourcePrincipal principal) throws ResourceException {
        String name = principal.getName();
        String passwd = principal.getPassword();
        char[] pass = (passwd) == null ? null : passwd.toCharArray();
        final PasswordCredential cred = new PasswordCredential(name, pass);
        cred.setManagedConnectionFactory(mcf);
        final Subject subject = new Subject();
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                subject.getPrincipals().add(principal);
                subject.getPrivateCredentials().add(cred);
                return null;
            }
        });
        return subject;
    }

    private ResourcePrincipal getResourcePrincipal() throws ResourceException {
        // An empty map returns before the current user is even fetched.
        if (principalMap.isEmpty())
            return null;
        Principal user = Security.getCurrentUser();
        ResourcePrincipal p = principalMap.get(user.getName());
        if (p == null) {
            try {
                SecurityController sc = Security.getSecurityController();
                // When the user belongs to several mapped groups, the first one in the map's
                // iteration order wins, so the result depends on the Map implementation passed to
                // the constructor.
                for (Map.Entry<String, ResourcePrincipal> en : principalMap.entrySet()) {
                    Group group = sc.getGroup(en.getKey());
                    if (group != null && group.isMember(user)) {
                        p = en.getValue();
                        break;
                    }
                }
            } catch (Exception e) {
                // Any failure in the group lookup, checked or not, reaches the caller as a
                // ResourceException that also links the original exception.
                ResourceException ex = new ResourceException(e);
                ex.setLinkedException(e);
                throw ex;
            }
        }
        // The everyone entry is used only when neither the user name nor any group matched.
        if (p == null)
            p = principalMap.get(Security.EVERYONE.getName());
        return p;
    }
}
