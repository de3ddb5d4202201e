package com.fensalor.security;

import com.fensalor.corba.ORBManager;
import com.fensalor.security.auth.login.PasswordCredential;

import java.rmi.RemoteException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.acl.Group;
import java.security.cert.CertPath;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.x500.X500Principal;

/**
 * Security类提供了基于CORBA的安全认证相关功能.
 *
 */
@SuppressWarnings("unused")
public final class Security {

    /**
     * 超级管理员用户.
     */
    public static final Principal ADMIN = new PrincipalImpl("admin");
    
    /**
     * 集群管理员用户.
     */
    public static final Principal CLUSTER_ADMIN = new PrincipalImpl("clusterAdmin");

    /**
     * 所有用户.
     */
    public static final Group EVERYONE = new Everyone("everyone");

    /**
     * Administrators group name.
     * 应用服务器管理员用户组的名称.
     */
    public static final String ADMIN_GROUP_NAME = "administrators";

    /**
     * *anonymous*用户. 表明当前没有已认证用户的情况.
     */
    public static final Principal ANONYMOUS = new PrincipalImpl("*anonymous*");

    /**
     * *server* user.
     */
    public static final Principal SERVER = new PrincipalImpl("*server*");

    /**
     * 由认证环境定义的<tt>SecurityController</tt>的引用。
     * 如果主认证服务器未被初始化，则值为空.
     */
    static SecurityController primary = null;


    /**
     * Set while the primary controller is being resolved. Because the method is synchronized, only
     * a re-entrant call on the same thread can see it set, and that call returns null instead of
     * recursing.
     */
    private static boolean creatingPrimary = false;

    /**
     * 当前线程使用的认证域.
     */
    private static ThreadLocal<String> realmContext = new ThreadLocal<String>();

    /**
     * 当前线程的密码传输是否加密.
     */
    private static ThreadLocal<Boolean> encryptedContext = new ThreadLocal<Boolean>();

    /**
     * Null until setDefaultRealm is called. It is the fallback realm for setCurrentRealm and for
     * the anonymous user.
     */
    private static String defaultRealm = null;

    private Security() {
    }

    /**
     * 提供认证环境的SecurityController类引用.
     *
     * @return Security controller object in the security context.
     */
    public static SecurityController getSecurityController() {
        // The process-wide primary controller wins. Otherwise a controller is looked up among the
        // current Subject's credentials, which can give null.
        if (primary != null)
            return primary;
        return getSubjectCredential(SecurityController.class);
    }

    /**
     * 提供初始化认证环境的SecurityController类引用.
     * 这个方法与<tt>getSecurityController</tt>不同, 
     * <tt>getSecurityController</tt>强调"当前"的安全上下文环境, 而这个方法强调
     * "初始化"安全上下文环境. 若尚未初始化, 则根据系统属性
     * <tt>com.fensalor.security.authHost</tt>和<tt>com.fensalor.security.authPort</tt>
     * 解析主认证服务器的SecurityController.
     *
     * @return Security controller object in the primary domain.
     */
    public static synchronized SecurityController getPrimarySecurityController() {
        if (primary != null)
            return primary;
        // Only a re-entrant call on the same thread gets here, since other threads wait on the
        // lock.
        if (creatingPrimary)
            return null; // avoid creating recursively
        String host = System.getProperty("com.fensalor.security.authHost");
        String port = System.getProperty("com.fensalor.security.authPort");
        // Both properties are required. Without them nothing is cached, so a later call checks the
        // properties again.
        if (host == null || port == null)
            return null;
        try {
            creatingPrimary = true;
            // A non-numeric port throws NumberFormatException, which the empty catch swallows, so
            // the method returns null.
            int portNumber = Integer.parseInt(port);
            return primary = (SecurityController) ORBManager.getORB(host, portNumber)
                    .resolve_initial_references("SecurityController");
        } catch (Exception e) {
        } finally {
            creatingPrimary = false;
        }
        // After a failure primary stays null, so every later call tries to resolve again.
        return primary = null;  // have tried to created once!
    }

    /**
     * Return the security controller object for administration.
     * If it is not in secure control mode, returns null.
     * 如果处于非安全管理模式, 则返回空.
     */
    public static SecurityAdmin getSecurityAdmin() {
        return (SecurityAdmin) getSecurityController();
    }

    /**
     * Gets the <tt>Principal</tt> that the specified subject represents, which
     * is in the current security context, where the principal must be
     * specified type or subtype.
     */
    @SuppressWarnings({ "unchecked", "serial" })
    public static <T extends Principal> T getSubjectPrincipal(final Class<T> type) {
        // The caller's context is taken before entering doPrivileged. Inside the privileged block
        // getContext would no longer carry the caller's Subject.
        final AccessControlContext context = AccessController.getContext();
        return AccessController.doPrivileged(new PrivilegedAction<T>() {
            public T run() {
                Subject subject = Subject.getSubject(context);
                if (subject != null) {
                    Set<T> ps = subject.getPrincipals(type);
                    // If the Subject holds several principals of this type, the Set's iteration
                    // order decides which one is returned.
                    if (!ps.isEmpty())
                        return ps.iterator().next();
                }
                return null;
            }
        });
    }

    /**
     * Gets the <tt>Principal</tt> that the specified subject represents, which
     * is in the current security context.
     */
    public static Principal getSubjectPrincipal() {
        Principal p;
        // Preference order is PrincipalImpl, then X500Principal, then KerberosPrincipal. A Subject
        // holding only other principal types yields null.
        if ((p = getSubjectPrincipal(PrincipalImpl.class)) != null)
            return p;
        if ((p = getSubjectPrincipal(X500Principal.class)) != null)
            return p;
        if ((p = getSubjectPrincipal(KerberosPrincipal.class)) != null)
            return p;
        return null;
    }

    /**
     * Gets the <tt>Credential</tt> that the specified subject represents, 
     * which must be the specified type or subtype, and in the current
     * security context.
     */
    @SuppressWarnings({ "unchecked", "serial" })
    public static <T> T getSubjectCredential(final Class<T> type) {
        final AccessControlContext context = AccessController.getContext();
        return AccessController.doPrivileged(new PrivilegedAction<T>() {
            public T run() {
                Subject subject = Subject.getSubject(context);
                if (subject != null) {
                    // Private credentials are searched before public ones. A type present in both
                    // comes from the private set.
                    Set<T> cs = subject.getPrivateCredentials(type);
                    if (!cs.isEmpty())
                        return cs.iterator().next();
                    cs = subject.getPublicCredentials(type);
                    if (!cs.isEmpty())
                        return cs.iterator().next();
                }
                return null;
            }
        });
    }

    /**
     * Gets the <tt>Credential</tt> that the specified subject represents
     * in the current security context.
     */
    public static Object getSubjectCredential() {
        Object c;
        // Preference order is PasswordCredential, then CertPath, then KerberosTicket.
        if ((c = getSubjectCredential(PasswordCredential.class)) != null)
            return c;
        if ((c = getSubjectCredential(CertPath.class)) != null)
            return c;
        if ((c = getSubjectCredential(KerberosTicket.class)) != null)
            return c;
        return null;
    }

    /**
     * Returns the current user in the security context.
     */
    public static Principal getCurrentUser() {
        Principal p = null;
        // When a primary controller exists, the Subject is not consulted at all.
        if (primary != null) {
            p = primary.getCurrentUser();
        } else {
            p = getSubjectPrincipal();
        }
        // Each call without a user gets its own anonymous principal, so the realm set here is seen
        // only by this caller.
        if (p == null) {
            p = new PrincipalImpl(ANONYMOUS.getName());
            // The thread's realm is used first, and the default realm only when the thread has
            // none.
            String realm = realmContext.get();
            if (realm == null)
                realm = getDefaultRealm();
            ((PrincipalImpl) p).setRealmName(realm);
        }
        return p;
    }

    public static String getDefaultRealm() {
        return defaultRealm;
    }

    /**
     * Also re-tags ADMIN and CLUSTER_ADMIN with this realm. The anonymous principal gets its realm
     * only when getCurrentUser hands out a new one.
     */
    public static void setDefaultRealm(String realm) {
        defaultRealm = realm;
        ((PrincipalImpl) ADMIN).setRealmName(realm);
        ((PrincipalImpl) CLUSTER_ADMIN).setRealmName(realm);
    }

    public static String getCurrentRealm() {
        return realmContext.get();
    }

    /**
     * Null is replaced by the default realm as it is now. A later setDefaultRealm does not change
     * a value already stored for this thread.
     */
    public static void setCurrentRealm(String realm) {
        if (realm == null)
            realm = defaultRealm;
        realmContext.set(realm);
    }

    public static boolean getPwdTransEncrypted() {
        Boolean encrypted = encryptedContext.get();
        // A thread that never set the flag counts as encrypted.
        return encrypted != null ? encrypted.booleanValue() : true;
    }

    public static void setPwdTransEncrypted(boolean encrypted) {
        encryptedContext.set(new Boolean(encrypted));
    }

    /**
     * Returns null without any remote call when no controller is available. The same holds for
     * getUser and getGroup.
     */
    public static Principal getPrincipal(String userid) throws RemoteException {
        SecurityController sc = getSecurityController();
        return sc != null ? sc.getPrincipal(userid) : null;
    }

    public static Principal getUser(String id) throws RemoteException {
        SecurityController sc = getSecurityController();
        return sc != null ? sc.getUser(id) : null;
    }

    public static Group getGroup(String group) throws RemoteException {
        SecurityController sc = getSecurityController();
        return sc != null ? sc.getGroup(group) : null;
    }
}
