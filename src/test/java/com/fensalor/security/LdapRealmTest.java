/*
 * Loads the ldap service properties and skips the class when slapd is not listening. Setup binds
 * as the root DN, deletes leftovers of an earlier run, and adds two OUs, three inetOrgPerson users
 * (hank without userPassword) and a groupOfNames "devs" whose only member is frank. One shared
 * RealmConfig of type Ldap, named "dir", points at these containers and attribute names. Each test
 * builds its own provider, calls init with that config, and calls destroy in finally: one tests
 * passwords and lookups, the other tests group membership.
 */
package com.fensalor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.security.auth.login.PasswordCredential;
import com.fensalor.security.config.RealmConfig;

import java.util.Collections;
import java.util.Properties;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A realm of type Ldap authenticates users and reads group members from OpenLDAP slapd on
 * loopback (started by .ci/security-services.sh), through ldapsdk 4.1.
 */
public class LdapRealmTest {
    private static RealmConfig config;

    /**
     * Each inner array is an attribute name and one value; the whole entry is created at dn in a
     * single add call.
     */
    private static void add(LDAPConnection ld, String dn, String[][] attrs) throws LDAPException {
        LDAPAttributeSet set = new LDAPAttributeSet();
        for (String[] a : attrs)
            set.add(new LDAPAttribute(a[0], a[1]));
        ld.add(new LDAPEntry(dn, set));
    }

    @BeforeClass
    public static void entries() throws Exception {
        Properties ldap = SecurityServices.need("ldap");
        String host = ldap.getProperty("ldap.host");
        int port = Integer.parseInt(ldap.getProperty("ldap.port"));
        SecurityServices.assumeListening(host, port);
        String base = ldap.getProperty("ldap.base");
        LDAPConnection ld = new LDAPConnection();
        ld.connect(host, port, ldap.getProperty("ldap.rootDN"), ldap.getProperty("ldap.password"));
        try {
            // entries of an earlier run go first, leaves before their containers
            String[] old = {"cn=devs,ou=groups,", "uid=frank,ou=people,", "uid=gail,ou=people,",
                            "uid=hank,ou=people,", "ou=groups,", "ou=people,"};
            for (String dn : old) {
                try {
                    // A delete fails when the entry is absent, as on a first run, and that error
                    // is swallowed so setup goes on.
                    ld.delete(dn + base);
                } catch (LDAPException e) {
                }
            }
            // Containers are added before the entries under them, because an entry can only be
            // added below an existing parent.
            add(ld, "ou=people," + base, new String[][] {{"objectClass", "organizationalUnit"}, {"ou", "people"}});
            add(ld, "ou=groups," + base, new String[][] {{"objectClass", "organizationalUnit"}, {"ou", "groups"}});
            add(ld, "uid=frank,ou=people," + base, new String[][] {{"objectClass", "inetOrgPerson"},
                {"uid", "frank"}, {"cn", "Frank"}, {"sn", "F"}, {"userPassword", "frank-pw"}});
            add(ld, "uid=gail,ou=people," + base, new String[][] {{"objectClass", "inetOrgPerson"},
                {"uid", "gail"}, {"cn", "Gail"}, {"sn", "G"}, {"userPassword", "gail-pw"}});
            // hank deliberately has no userPassword attribute; the authentication test relies on
            // that.
            add(ld, "uid=hank,ou=people," + base, new String[][] {{"objectClass", "inetOrgPerson"},
                {"uid", "hank"}, {"cn", "Hank"}, {"sn", "H"}});
            // frank is the only member value, so gail must come back as a non-member.
            add(ld, "cn=devs,ou=groups," + base, new String[][] {{"objectClass", "groupOfNames"},
                {"cn", "devs"}, {"member", "uid=frank,ou=people," + base}});
        } finally {
            // The disconnect sits in finally, so a failing add still closes the root connection.
            ld.disconnect();
        }
        config = new RealmConfig();
        config.setRealmName("dir");
        config.setProviderType("Ldap");
        // searchBaseDN and groupBaseDN point at the two OUs created above; userField,
        // passwordField and memberField name the attributes written there.
        String[][] props = {
            {"host", host}, {"port", String.valueOf(port)},
            {"rootDN", ldap.getProperty("ldap.rootDN")}, {"password", ldap.getProperty("ldap.password")},
            {"searchBaseDN", "ou=people," + base}, {"userField", "uid"},
            {"passwordField", "userPassword"}, {"memberField", "member"},
            {"groupBaseDN", "ou=groups," + base}, {"min_connections", "1"}, {"max_connections", "2"}};
        for (String[] p : props)
            config.setProviderProperty(p[0], p[1]);
    }

    private static PasswordCredential cred(String user, String password) {
        return new PasswordCredential(user, password.toCharArray());
    }

    @Test
    public void usersAuthenticateAgainstTheDirectory() throws Exception {
        LdapAuthenticationProviderImpl realm = new LdapAuthenticationProviderImpl();
        realm.init(config);
        try {
            assertTrue(realm.authenticate("frank", cred("frank", "frank-pw")));
            assertFalse(realm.authenticate("frank", cred("frank", "gail-pw")));
            assertFalse(realm.authenticate("nobody", cred("nobody", "x")));
            // findUser returns a User whose Password equals the stored userPassword, and returns
            // null for an unknown uid.
            assertEquals(new Password("gail-pw"), ((User) realm.findUser("gail")).getPassword());
            assertNull(realm.findUser("nobody"));
            // an entry without a password
            assertFalse(realm.authenticate("hank", cred("hank", "x")));
            // A missing userPassword reads as an empty Password, yet authenticate with "x" still
            // fails.
            assertEquals(new Password(""), ((User) realm.findUser("hank")).getPassword());
        } finally {
            realm.destroy();
        }
    }

    @Test
    public void groupMembersComeFromTheDirectory() throws Exception {
        LdapAuthorizationProviderImpl realm = new LdapAuthorizationProviderImpl();
        realm.init(config);
        try {
            PrincipalImpl frank = new PrincipalImpl("frank");
            // The expected principals carry the realm name "dir", the same as config, and
            // members() must list exactly frank.
            frank.setRealmName("dir");
            PrincipalImpl gail = new PrincipalImpl("gail");
            gail.setRealmName("dir");
            assertTrue(realm.getGroup("devs").isMember(frank));
            assertFalse(realm.getGroup("devs").isMember(gail));
            assertEquals(Collections.singletonList(frank),
                Collections.list(realm.getGroup("devs").members()));
        } finally {
            realm.destroy();
        }
    }
}
