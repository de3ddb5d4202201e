/*
 * Authenticates users against an LDAP directory through a ConnectionPool that init builds from
 * realm provider properties. init must run before authenticate, findUser or destroy, because the
 * pool is assigned only there. authenticate and findUser both use getUser, which searches under
 * searchBaseDN by userField and returns the first matching entry or null. authenticate then
 * compares the supplied password with the entry's first passwordField value.
 */
package com.fensalor.security;

import com.fensalor.security.auth.login.PasswordCredential;
import com.fensalor.security.config.RealmConfig;
import com.fensalor.security.realm.AuthenticationProvider;
import com.fensalor.security.realm.InitialException;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.util.ConnectionPool;

public class LdapAuthenticationProviderImpl implements AuthenticationProvider {
	private ConnectionPool pool;
	private String searchBaseDN;
	private String userField;
	private String passwordField;
	private int min = 5, max = 30;

	@SuppressWarnings("deprecation")
	public boolean authenticate(Object principal, Object credential) {
		LDAPEntry user = getUser((String) principal);
		if (user == null)
			return false;
		// The casts require a String principal and a PasswordCredential. The comparison uses the
		// UTF-8 bytes via MessageDigest.isEqual, so the stored attribute must hold the literal
		// password.
		String password =new String(((PasswordCredential)credential).getPassword());
		LDAPAttribute credAttr = user.getAttribute(passwordField);
		if (credAttr == null)
			return false;
		String[] credStrs = credAttr.getStringValueArray();
		if (credStrs == null || credStrs.length == 0 || credStrs[0] == null)
			return false;
		Charset utf8 = Charset.forName("UTF-8");
		return MessageDigest.isEqual(password.getBytes(utf8), credStrs[0].getBytes(utf8));
	}

	public boolean authenticate(Object principal, Object credential,
			byte[] chal) {
		// Challenge-based authentication always returns false.
		return false;
	}

	private LDAPEntry getUser(String name) {
		/*
		 * check mail format
		 */
		if (name.indexOf('@') != -1) {
			// Everything from the first '@' is dropped, so "bob@corp" is searched as "bob".
			name = name.substring(0, name.indexOf('@'));
		}

		LDAPConnection ld = pool.getConnection();
		LDAPSearchResults res = null;
		try {
			String[] attrs = new String[0];
			// The name is escaped before it is placed in the filter, so its characters cannot
			// change the filter's structure.
			res = ld.search(searchBaseDN, LDAPConnection.SCOPE_SUB, "("
					+ userField + "=" + escapeFilter(name) + ")", attrs, false);
			// A missing entry is turned into an LDAPException so that it reaches the catch that
			// logs and returns null; when several entries match, only the first is used.
			if (!res.hasMoreElements()) {
				throw new LDAPException("No Such Object:" + name,
						LDAPException.NO_SUCH_OBJECT);
			}
			return res.next();
		} catch (LDAPException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (ld != null) {
					pool.close(ld);
				}
			} catch (Exception e) {
				;
			}
		}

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
			// Each special character becomes a backslash plus two hex digits; for example, a*(b
			// becomes a\2a\28b.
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
		String min_str = config.getProviderProperty("min_connections");
		String max_str = config.getProviderProperty("max_connections");
		// Pool sizes default to 5 and 30. The port has no default, so a missing or non-numeric
		// port throws NumberFormatException.
		if ( min_str != null)
			min = Integer.parseInt(min_str);
		if ( max_str != null)
			max = Integer.parseInt(max_str);
		
		String host = config.getProviderProperty("host");
		int port = Integer.parseInt(config.getProviderProperty("port"));
		String rootDN = config.getProviderProperty("rootDN");
		String password = config.getProviderProperty("password");
		searchBaseDN = config.getProviderProperty("searchBaseDN");
		userField = config.getProviderProperty("userField");
		passwordField = config.getProviderProperty("passwordField");

		try {
			pool = new ConnectionPool(min, max, host, port, rootDN, password);
		} catch (LDAPException e) {
			throw new InitialException(e);
		}
	}

	public void destroy() {
		pool.destroy();
	}

	public Object findUser(String name) {
		LDAPEntry user = getUser(name);
		if (user == null)
			return null;
		LDAPAttribute credAttr = user.getAttribute(passwordField);
		String[] credStrs = credAttr == null ? null : credAttr.getStringValueArray();
		Password pass = null;
		// A missing or empty password attribute yields an empty Password. User receives the name
		// as passed, including any '@' part that getUser stripped only for its search.
		if (credStrs == null || credStrs.length == 0) {
			pass = new Password("");
		} else {
			pass = new Password(credStrs[0]);
		}
		return new User(name, pass);
	}
}
