/*
 * Builds a java.security.acl.Group from an LDAP group entry. getGroup finds the entry under
 * groupBaseDN whose cn equals the requested name and turns each memberField value into a
 * PrincipalImpl tagged with the realm name. init must run first, because it creates the
 * ConnectionPool and reads the field names that getGroup uses.
 */
package com.fensalor.security;

import com.fensalor.security.config.RealmConfig;
import com.fensalor.security.realm.AuthorizationProvider;
import com.fensalor.security.realm.InitialException;

import java.security.acl.Group;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.util.ConnectionPool;

public class LdapAuthorizationProviderImpl implements AuthorizationProvider {

	private ConnectionPool pool;
	private String userField;
	private int min = 5;
	private int max = 30;
	private String realmName;
	private String groupBaseDN;
	private String memberField;

	public Group getGroup(String name) {

		// The connection is taken before the try, and the finally returns it to the pool on every
		// exit, including the early returns.
		LDAPConnection ld = pool.getConnection();

		Group group = new GroupImpl(name);

		try {
			LDAPSearchResults res = null;
			String[] attrs = { memberField };
			try {
				res = ld.search(groupBaseDN, LDAPConnection.SCOPE_SUB,
						"(cn=" + escapeFilter(name) + ")", attrs, false);
				// An unknown group, or one without member values, is returned as an empty
				// GroupImpl rather than null.
				if (res == null || !res.hasMoreElements()) {
					return (GroupImpl) group;
				}
				LDAPEntry entry = res.next();
				LDAPAttribute userAttrs = entry.getAttribute(memberField);

				if (userAttrs == null)
					return (GroupImpl) group;
				String[] attrStrs = userAttrs.getStringValueArray();

				if (attrStrs == null || attrStrs.length == 0)
					return (GroupImpl) group;

				for (String attr : attrStrs) {
					// The member name is the text between "userField=" and the first comma; with
					// userField uid, "uid=bob,ou=people" gives "bob". Values lacking either part
					// are skipped.
					int startIndex = attr.indexOf(userField + "=");
					int endIndex = attr.indexOf(',');
					if (startIndex != -1 && endIndex != -1) {
						String memberName = attr.substring(startIndex
								+ userField.length() + 1, endIndex);
						PrincipalImpl pr = new PrincipalImpl(memberName);
						pr.setRealmName(realmName);
						// GroupImpl.addMember returns false for a principal already in its list
						// and throws IllegalArgumentException when the name equals the group's
						// name.
						group.addMember(pr);
					}
				}
			} catch (LDAPException e) {
				e.printStackTrace();
				// A search failure surfaces as IllegalStateException, whereas the authentication
				// provider's lookup returns null.
				throw new IllegalStateException("group search failed: " + name, e);
			}
		} finally {
			try {
				if (ld != null) {
					pool.close(ld);
				}
			} catch (Exception e) {
				;
			}
		}

		return group;
	}

	/*
	 * escape characters that have a special meaning in LDAP search filters
	 */
	private static String escapeFilter(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void init(RealmConfig config) throws InitialException {
		realmName = config.getRealmName();

		String min_str = config.getProviderProperty("min_connections");
		String max_str = config.getProviderProperty("max_connections");
		if (min_str != null)
			min = Integer.parseInt(min_str);
		if (max_str != null)
			max = Integer.parseInt(max_str);

		String host = config.getProviderProperty("host");
		int port = Integer.parseInt(config.getProviderProperty("port"));
		String rootDN = config.getProviderProperty("rootDN");
		String password = config.getProviderProperty("password");
		memberField = config.getProviderProperty("memberField");
		groupBaseDN = config.getProviderProperty("groupBaseDN");
		userField = config.getProviderProperty("userField");

		try {
			pool = new ConnectionPool(min, max, host, port, rootDN, password);
		} catch (LDAPException e) {
			throw new InitialException(e);
		}

	}

	public void destroy() {
		pool.destroy();
	}
}
