/*
 * Stand-in for java.security.acl.Group, which JDK 14 removed. The server's security code still
 * names it (membership tests, adding and removing members). It loads from the boot class path
 * (-Xbootclasspath/a:), in the jar of its own that the stubs module makes for it.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {
    boolean addMember(Principal user);

    boolean removeMember(Principal user);

    boolean isMember(Principal member);

    Enumeration<? extends Principal> members();
}
