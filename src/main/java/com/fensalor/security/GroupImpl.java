/*
 * Mutable java.security.acl.Group backed by a list of principals, whose membership test also
 * searches nested groups. isMember returns true for any principal when the group's name is
 * "everyone" in any letter case. Otherwise it checks direct members, then walks nested groups
 * through isMemberRecurse.
 */
package com.fensalor.security;

import com.fensalor.util.Utils;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class GroupImpl extends PrincipalImpl implements Group {

	private List<Principal> members;
	
	private static final long serialVersionUID = -4969065465701594047L;

	public GroupImpl(String groupName) {
		super(groupName);
		members = Utils.newList();
	}

	@Override
	public boolean addMember(Principal user) {
		// A duplicate is refused before the name check, and a member carrying the group's own name
		// throws IllegalArgumentException.
		if ( members.contains(user))
			return false;
		if ( getName().equals(user.getName()))
			throw new IllegalArgumentException();
		members.add(user);
		return true;
	}

	@Override
	public boolean removeMember(Principal user) {
		return members.remove(user);
	}

	@Override
	public boolean isMember(Principal member) {
		if (name.equalsIgnoreCase("everyone"))
			return true;
		if (members.contains(member))
			return true;
		return isMemberRecurse(member, Utils.<Principal>newList());
	}

	/**
	 * The list records groups already visited, so cyclic nesting terminates; nested GroupImpl
	 * members share this list, while other Group types fall back to their own isMember.
	 */
	boolean isMemberRecurse(Principal member, List<Principal> list) {
		list.add(this);

		Enumeration<? extends Principal> ms = this.members();

		while (ms.hasMoreElements()) {
			boolean bool = false;
			Principal m = (Principal) ms.nextElement();

			if (m.equals(member))
				return true;
			if ((m instanceof Group) && !list.contains(m)) {
				if (m instanceof GroupImpl) {
					bool = ((GroupImpl) m).isMemberRecurse(member, list);
				} else {
					bool = ((Group) m).isMember(member);
				}
			}
			if (bool)
				return true;
		}
		return false;
	}

	@Override
	public Enumeration<? extends Principal> members() {
		return Collections.enumeration(members);
	}
}
