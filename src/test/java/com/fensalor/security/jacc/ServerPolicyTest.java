/*
 * install names PolicyConfigurationFactoryImpl as the JACC factory and fills and commits the
 * "shop" context with unchecked, excluded and role permissions. It leaves "draft" uncommitted and
 * replaces the JVM-wide Policy with ServerPolicy, while restore puts the old Policy back. check
 * runs one implies call under a chosen context ID and restores the previous ID afterwards. Because
 * the Policy and the factory are shared by the whole JVM, every test depends on the class-level
 * setup having run first.
 */
package com.fensalor.security.jacc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensalor.security.PrincipalImpl;

import java.security.CodeSource;
import java.security.Permission;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;

import javax.security.jacc.EJBMethodPermission;
import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyConfigurationFactory;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.WebResourcePermission;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PolicyConfigurationFactoryImpl builds the policy of an application context, and the
 * ServerPolicy installed for the JVM answers web and EJB permission checks made under that
 * context: unchecked permissions for anyone, excluded ones for nobody, role permissions only for
 * principals mapped to the role (the application's RoleMapper; this one has no mapping).
 */
public class ServerPolicyTest {
    /**
     * The JVM policy from before install, put back by restore.
     */
    private static Policy saved;
    /**
     * A code source with no location and no certificates, so the domains built below carry nothing
     * to match on but their principals.
     */
    private static final CodeSource CS = new CodeSource(null, (java.security.cert.Certificate[]) null);

    @BeforeClass
    public static void install() throws Exception {
        // The property must be set before the factory is obtained, because JACC picks the factory
        // class from it.
        System.setProperty("javax.security.jacc.PolicyConfigurationFactory.provider",
            PolicyConfigurationFactoryImpl.class.getName());
        // Passing true drops any policy already held for "shop", so the context starts empty.
        PolicyConfiguration pc = PolicyConfigurationFactory.getPolicyConfigurationFactory()
            .getPolicyConfiguration("shop", true);
        pc.addToUncheckedPolicy(new WebResourcePermission("/public/*", (String) null));
        pc.addToUncheckedPolicy(new EJBMethodPermission("Catalog", "list,Remote,"));
        pc.addToExcludedPolicy(new WebResourcePermission("/public/internal/*", (String) null));
        pc.addToExcludedPolicy(new EJBMethodPermission("Catalog", "purge,Remote,"));
        pc.addToRole("manager", new WebResourcePermission("/admin/*", "GET"));
        pc.addToRole("manager", new EJBMethodPermission("Catalog", "update,Remote,"));
        // commit puts "shop" in service; "draft" below is never committed, and
        // aContextNotInServiceGrantsNothing depends on that.
        pc.commit();
        // a context that was never committed
        PolicyConfigurationFactory.getPolicyConfigurationFactory().getPolicyConfiguration("draft", true)
            .addToUncheckedPolicy(new WebResourcePermission("/*", (String) null));
        saved = Policy.getPolicy();
        // From here on, every Policy.getPolicy() in check returns this ServerPolicy, until
        // restore.
        Policy.setPolicy(new ServerPolicy());
    }

    @AfterClass
    public static void restore() {
        Policy.setPolicy(saved);
        // Clears the context ID so none is left set on this thread after the class.
        PolicyContext.setContextID(null);
    }

    /**
     * A null user gives a domain with no principals, like an unauthenticated caller; otherwise the
     * domain holds one PrincipalImpl. The previous context ID is restored in finally, so one check
     * never leaks its context into the next.
     */
    private static boolean check(String context, String user, Permission perm) {
        Principal[] principals = user == null ? null : new Principal[] {new PrincipalImpl(user)};
        ProtectionDomain pd = new ProtectionDomain(CS, null, null, principals);
        String old = PolicyContext.getContextID();
        PolicyContext.setContextID(context);
        try {
            return Policy.getPolicy().implies(pd, perm);
        } finally {
            PolicyContext.setContextID(old);
        }
    }

    @Test
    public void permissionsFollowTheApplicationPolicy() {
        assertTrue(check("shop", null, new WebResourcePermission("/public/index.html", "GET")));
        assertTrue(check("shop", "bob", new EJBMethodPermission("Catalog", "list,Remote,")));
        // excluded wins over unchecked
        assertFalse(check("shop", "bob", new WebResourcePermission("/public/internal/x", "GET")));
        // An excluded permission is refused whatever the principal, even one named admin.
        assertFalse(check("shop", "admin", new EJBMethodPermission("Catalog", "purge,Remote,")));
        // role permissions: nobody is mapped to "manager" here
        assertFalse(check("shop", "bob", new WebResourcePermission("/admin/users", "GET")));
        assertFalse(check("shop", "bob", new EJBMethodPermission("Catalog", "update,Remote,")));
    }

    @Test
    public void aContextNotInServiceGrantsNothing() {
        assertFalse(check("draft", "bob", new WebResourcePermission("/index.html", "GET")));
    }

    @Test
    public void withoutAContextTheJdkPolicyAnswers() {
        // No context ID is set at this point, since check always restores the earlier one.
        Policy jdk = new ServerPolicy();
        ProtectionDomain pd = new ProtectionDomain(CS, null, null, null);
        // The JDK's default policy lets all code read java.version, so true shows that the JDK
        // policy answered.
        assertTrue(jdk.implies(pd, new java.util.PropertyPermission("java.version", "read")));
        // A web permission is granted nowhere outside an application context.
        assertFalse(jdk.implies(pd, new WebResourcePermission("/public/index.html", "GET")));
    }
}
