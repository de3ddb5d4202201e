/*
 * Runs a remote security service that signs access tokens with a DSA key pair and manages users
 * and groups in a SecurityStore. The constructor first loads or starts generating the key pair,
 * then loads the store and seeds it when empty, then optionally obtains Kerberos acceptor
 * credentials. Token creation blocks in getKeyPair until the key generator thread publishes the
 * key pair and wakes waiters on this object's monitor. Administrative methods check the caller
 * through Security.getCurrentUser() against ADMIN or the "administrators" group, and methods that
 * read and then write an entry hold the store's monitor.
 */
package com.fensalor.security;

import com.fensalor.logging.Logger;
import com.fensalor.security.auth.callback.DefaultCallbackHandler;
import com.fensalor.server.Config;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.acl.Group;
import java.util.Collection;
import java.util.Enumeration;

import javax.rmi.PortableRemoteObject;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

/**
 * Implementation of security service interface.
 */
public class MasterSecurityControllerImpl 
    extends PortableRemoteObject 
    implements MasterSecurityController {

    private SecurityService config;  // server config

    private String authHost;                      // authenticator host
    private int authPort;                         // authenticator port
    /**
     * Shared by the key generator thread and handed out by getSecureRandom.
     */
    private SecureRandom prng = new SecureRandom(); // pseudo-random generator
    /**
     * Written by the loader or by the generator thread; readers must go through getKeyPair, which
     * waits while it is null.
     */
    private KeyPair keyPair;                      // signature keys
    private SecurityStore store;                  // security store
    private Logger log = Logger.getLogger("service.Security");

    /**
     * Both Kerberos fields stay null unless initKrb5 completes every step, so callers of the
     * getters must handle null.
     */
    private String krb5Principal = null;
    private GSSCredential krb5Credential = null;

    public MasterSecurityControllerImpl(SecurityService config, 
					String authHost, int authPort) 
	throws RemoteException {
	this.config = config;
	this.authHost = authHost;
	this.authPort = authPort;

	// Runs first so that key generation, when needed, overlaps with the store loading below.
	createAuthKey();
	loadSecurityStore();
	if(config.isKrb5Enabled()) {
	    initKrb5();
	}
    }

    /**
     * Gets the authenticator host to which this security service is
     * bound.
     * @return the authenticator host
     */
    public String getAuthenticatorHost() {
	return authHost;
    }

    /**
     * Gets the authenticator port to which this security service is
     * bound.
     * @return the authenticator port
     */
    public int getAuthenticatorPort() {
	return authPort;
    }

    private void createAuthKey() {
	// load existing keys
	File keyFile = Config.getFile("config/authkey.dat");
	// When the file is missing or unreadable, keyPair stays null and the thread below generates a
	// new pair.
	if (keyFile.exists()) {
	    ObjectInputStream in = null;
	    try {
		in = new ObjectInputStream(new FileInputStream(keyFile));
		keyPair = (KeyPair)in.readObject();
	    } catch (Exception e) {
	    } finally {
		if (in != null) {
		    try {
			in.close();
		    } catch (Exception e) {
		    }
		}
	    }
	}

	// generate and save keys in the background if none were loaded
	Thread gen = new Thread() {
	    public void run() {
		// The thread is always started but exits at once when a pair was loaded; waiters are not
		// notified then, since keyPair is already non-null.
		if (keyPair != null) return;
		try {
		    KeyPairGenerator keygen = KeyPairGenerator.getInstance("DSA");
		    keygen.initialize(1024, prng);
		    keyPair = keygen.generateKeyPair();
		    log.debug("Signature keys generated");
		} catch (Exception e) {
		    log.error("Can't generate signature keys", e);
		    return;
		}

		ObjectOutputStream out = null;
		try {
		    out = new ObjectOutputStream(new FileOutputStream(keyFile));
		    out.writeObject(keyPair);
		} catch (Exception e) {
		    log.error("Can't save signature keys", e);
		    // A partly written key file is removed so the next start does not read a broken pair.
		    if (keyFile.exists()) {
			keyFile.delete();
		    }
		} finally {
		    if (out != null) {
			try {
			    out.close();
			} catch (Exception e) {
			}
		    }
		}
		// notifyAll needs this monitor held; it wakes threads blocked in getKeyPair.
		synchronized (MasterSecurityControllerImpl.this) {
		    MasterSecurityControllerImpl.this.notifyAll();
		}
	    }
	};
	gen.start();
    }

    private KeyPair getKeyPair() {
	if (keyPair == null) {
	    synchronized (this) {
		// The loop re-tests keyPair after each wake-up, so spurious or interrupted wake-ups just
		// wait again.
		while (keyPair == null) {
		    try {
			wait();
		    } catch (Exception e) {
		    }
		}
	    }
	}
	return keyPair;
    }

    private PrivateKey getSignKey() {
	return getKeyPair().getPrivate();
    }

    public PublicKey getVerifyKey() throws RemoteException {
	return getKeyPair().getPublic();
    }

    public SecureRandom getSecureRandom() {
	return prng;
    }

    /**
     * Each token is signed with the private key, so this call may block until key generation has
     * finished.
     */
    Object createAccessToken(String name, Principal realUser, String ip) {
	AccessToken token = new AccessToken(name, realUser, ip);
	token.sign(getSignKey());
	return token;
    }

    Object createServerAccessToken() {
	// The server identity serves both as the token name and as the real user, with the local host
	// as address.
	return createAccessToken(Security.SERVER.getName(), 
				 Security.SERVER,
				 Config.getLocalHost());
    }

    public Object impersonate(String user) throws RemoteException {
	// Only the server process itself may mint a token for an arbitrary user name; the token's real
	// user is a new principal with that same name.
	if(!Security.getCurrentUser().equals(Security.SERVER)) {
	    throw new SecurityException("Not server process");
	}
	return createAccessToken(user, 
				       new PrincipalImpl(user),
				       Config.getLocalHost());
    }

    public Object createServerAccessToken(String clientName,
					  Object credential)
	throws RemoteException, AuthenticationException {
	throw new Error("NYI");
    }

    private void initKrb5() {
	try {
	    // Probing for the GSS class first lets the service start without Kerberos on runtimes that
	    // lack it.
	    Class.forName("org.ietf.jgss.GSSManager");
	} catch(ClassNotFoundException e) {
	    log.warning("Kerberos authentication is only supported on JDK 1.4 or higher.");
	    return;
	}

	String principalName = config.getKrb5Principal();
	if(principalName == null || principalName.length() == 0) {
	    log.warning("No Kerberos server principal name specified.");
	    return;
	}

	String password = config.getKrb5Password();
	// A missing password is passed to the callback handler as an empty char array.
	if(password == null) {
	    password = "";
	}

	LoginContext ctx = null;
	try {
	    DefaultCallbackHandler callbackHandler = new DefaultCallbackHandler(principalName,
									 password.toCharArray());
	    ctx = new LoginContext("com.fensalor.security.ServerLogin", callbackHandler);
	} catch(LoginException e) {
	    log.error("Cannot create LoginContext", e);
	    return;
	} catch(SecurityException e) {
	    log.error("Cannot create LoginContext", e);
	    return;
	}

	try {
	    // Logs in through the JAAS entry "com.fensalor.security.ServerLogin"; the resulting
	    // Subject carries the server's Kerberos credentials.
	    ctx.login();
	} catch(LoginException e) {
	    log.error("Failed to authenticate server principal", e);
	    return;
	} catch(Exception e) {
	    log.error("Failed to authenticate server principal", e);
	    return;
	}

	GSSCredential cred = null;
	try {
	    // The credential must be created while running as the logged-in Subject so GSS can find
	    // its keys; ACCEPT_ONLY makes it usable only for accepting client contexts.
	    cred = (GSSCredential)
		Subject.doAsPrivileged(ctx.getSubject(), 
				       new PrivilegedExceptionAction() { 
					   public Object run() throws Exception {
					       GSSManager manager =
						   GSSManager.getInstance();
					       return
						   manager.createCredential(GSSCredential.ACCEPT_ONLY);
					   }
				       },
				       null);
	} catch(PrivilegedActionException e) {
	    log.error("Cannot obtain Kerberos credentials", e);
	    return;
	}

	// Both fields are set together only after every step above succeeded.
	this.krb5Principal = principalName;
	this.krb5Credential = cred;
    }

    String getKrb5Principal() {
	return krb5Principal;
    }

    GSSCredential getKrb5Credential() {
	return krb5Credential;
    }

    private void loadSecurityStore() throws RemoteException {
	try {
	    store = new SecurityStore();
	    store.loadAll();

	    // Seeding happens only on an empty store: two default users when there are no users, and
	    // the EVERYONE and "administrators" groups when there are no groups.
	    if (!store.getUsers().hasMoreElements()) {
		User u;
		{
		    char[] pwd = new char[] {'a', 'd', 'm', 'i', 'n'};
		    u = new User(Security.ADMIN.getName(), new Password(pwd));
		    store.addUser(u);
		}
		{
		    char[] pwd = new char[] {'j', '2', 'e', 'e'};
		    u = new User("j2ee", new Password(pwd));
		    store.addUser(u);
		}
	    }
	    if (!store.getGroups().hasMoreElements()) {
		store.addGroup(Security.EVERYONE);

		Group g = new GroupImpl("administrators");
		store.addGroup(g);
	    }
	} catch (Exception e) {
	    // Any load failure is wrapped so that the constructor fails with RemoteException.
	    throw new RemoteException("Could not load security database", e);
	}
    }

    /**
     * Finds a user by its name.  Returns null if not found.
     */
    User findUser(String name) {
	return store.getUser(name);
    }

    public Principal getPrincipal(String name) throws RemoteException {
	Principal p;
	// A user wins over a group with the same name.
	if ((p = getUser(name)) != null) return p;
	else if ((p = getGroup(name)) != null) return p;
	else return null;
    }

    public Principal getUser(String name) throws RemoteException {
	// Returns a new principal built from the name, not the stored User, so no password data leaves
	// the store.
	if (store.getUser(name) != null) return new PrincipalImpl(name);
	else return null;
    }

    public Group getGroup(String name) throws RemoteException {
	Group g = store.getGroup(name);
	if (g != null) return new UnmodifiableGroup(g);
	else return null;
    }

    public Collection<Principal>getUsers() throws RemoteException {
	Enumeration e = store.getUsers();
	Collection<Principal> c = Utils.newList();
	while (e.hasMoreElements()) {
	    // Each stored user becomes a fresh principal holding only its userid.
	    c.add(new PrincipalImpl(((User)e.nextElement()).getUserid()));
	}
	return c;
    }

    public Principal addUser(String name, Password password) 
	throws RemoteException, SecurityAdminException {
	checkAdminRole();
	// Names that both start and end with "*" are refused; for example "*x*", and even a lone "*",
	// matches both tests.
	if (isSpecialUser(name))
	    throw new SecurityAdminException("Invalid user id");
	if (password == null)
	    throw new SecurityAdminException("Invalid password");

	boolean added = false;
	try {
	    User u = new User(name, password);
	    added = store.addUser(u);
	    log.info("Add user " + name);
	} catch (Exception e) {
	    throw new RemoteException("Could not add user", e);
	}
	// A false result from addUser is taken to mean the name is already present.
	if (!added) { 
	    throw new UserAlreadyExistsException(name);
	}
	return new PrincipalImpl(name);
    }

    public void deleteUser(String name) throws RemoteException, SecurityAdminException {
	checkAdminRole();
	// Callers cannot delete their own account, which keeps an administrator from removing the
	// account in use.
	if (isSelf(name))
	    throw new SecurityAdminException("Delete self");
	boolean deleted = false;
	try {
	    deleted = store.deleteUser(name);
	} catch (Exception e) {
	    throw new RemoteException("Could not delete user", e);
	}
	if (!deleted) {
	    throw new UserNotFoundException(name);
	}
    }

    public void setUserDisabled(String name, boolean flag) 
	throws RemoteException, SecurityAdminException {
	checkAdminRole();
	// Only disabling oneself is refused; re-enabling oneself passes.
	if (flag && isSelf(name))
	    throw new SecurityAdminException("Disable self");
	// Holding the store's monitor keeps the lookup, change and updateUser together against other
	// blocks that lock the store.
	synchronized (store) {
	    User u = store.getUser(name);
	    if (u == null) {
		throw new UserNotFoundException();
	    }
	    try {
		u.setDisabled(flag);
		store.updateUser(u);
	    } catch (Exception e) {
		throw new RemoteException("Could not update user data", e);
	    }
	}
    }

    public boolean isUserDisabled(String name) throws RemoteException, SecurityAdminException {
	User u = store.getUser(name);
	if (u == null) {
	    throw new UserNotFoundException();
	}
	return u.isDisabled();
    }

    public void changePassword(String name, Password oldPassword, Password newPassword) 
	throws RemoteException, SecurityAdminException {
	// If change password of other user, must be in administrators
	if (!isSelf(name) && !isCallerInAdminRole()) {
	    throw new SecurityException("Only self or administrators can perform this operation");
	}
	if (newPassword == null) 
	    throw new SecurityAdminException("Invalid password");
	synchronized (store) {
	    User u = store.getUser(name);
	    if (u == null) {
		throw new UserNotFoundException();
	    }
	    // The old password is checked only when callers change their own; an administrator
	    // changing another user's password skips it. Password.equals compares digests.
	    if (isSelf(name) && !u.getPassword().equals(oldPassword)) {
		throw new SecurityAdminException("Credential did not match");
	    }
	    try {
		u.setPassword(newPassword);
		store.updateUser(u);
	    } catch (Exception e) {
		throw new RemoteException("Could not change credential", e);
	    }
	}
    }

    public Collection<Group> getGroups() throws RemoteException {
	Enumeration e = store.getGroups();
	Collection<Group> c = Utils.newList();
	while (e.hasMoreElements()) {
	    Group g = (Group)e.nextElement();
	    c.add(new UnmodifiableGroup(g));
	}
	return c;
    }

    public Group addGroup(String name) throws RemoteException, SecurityAdminException {
	checkAdminRole();
	GroupImpl g = new GroupImpl(name);
	boolean added = false;
	try {
	    added = store.addGroup(g);
	} catch (Exception e) {
	    throw new RemoteException("Could not add group", e);
	}
	if (!added) {
	    throw new GroupAlreadyExistsException();
	}
	return new UnmodifiableGroup(g);
    }

    public void deleteGroup(String name) throws RemoteException, SecurityAdminException {
	checkAdminRole();
	// The EVERYONE and "administrators" groups are fixed, since admin checks and defaults depend
	// on them.
	if (name.equals(Security.EVERYONE.getName()) ||
	    name.equals("administrators")) {
	    throw new SecurityAdminException("Could not delete this group");
	}
	boolean deleted = false;
	try {
	    deleted = store.deleteGroup(name);
	} catch (Exception e) {
	    throw new RemoteException("Could not delete group", e);
	}
	if (!deleted) {
	    throw new GroupNotFoundException();
	}
    }

    public boolean addUserToGroup(String uname, String gname) 
	throws RemoteException, SecurityAdminException {
	checkAdminRole();
	synchronized (store) {
	    Principal u = getUser(uname);
	    if (u == null)
		throw new UserNotFoundException();
	    Group g = store.getGroup(gname);
	    if (g == null)
		throw new GroupNotFoundException();
	    try {
		// A false result from addMember means the user is already a member, so the store is left
		// as it is.
		if (!g.addMember(u)) return false;
		store.updateGroup(g);
	    } catch (Exception e) {
		throw new RemoteException("Could not add user to group", e);
	    }
	}
	return true;
    }

    public boolean removeUserFromGroup(String uname, String gname) 
	throws RemoteException, SecurityAdminException {
	checkAdminRole();
	synchronized (store) {
	    Principal u = getUser(uname);
	    if (u == null)
		throw new UserNotFoundException();
	    Group g = store.getGroup(gname);
	    if (g == null)
		throw new GroupNotFoundException();
	    try {
		// A false result from removeMember means the user was not a member, so nothing is written
		// back.
		if (!g.removeMember(u)) return false;
		store.updateGroup(g);
	    } catch (Exception e) {
		throw new RemoteException("Could not remove user from group", e);
	    }
	}
	return true;
    }

    private boolean isSelf(String name) {
	return name.equals(Security.getCurrentUser().getName());
    }

    private boolean isCallerInAdminRole() {
	Principal p = Security.getCurrentUser();
	// The ADMIN principal passes without looking at the group.
	if (p.equals(Security.ADMIN)) return true;
	try {
	    Group g = getGroup("administrators");
	    if (!g.isMember(p)) return false;
	} catch (RemoteException e) {
	    return false;
	}
	return true;
    }

    private void checkAdminRole() {
	Principal p = Security.getCurrentUser();
	Group g = null;
	try {
	    g = getGroup("administrators");
	} catch (RemoteException e) {
	}
	// The caller passes as a member of "administrators" or as ADMIN; if the group lookup fails,
	// only ADMIN passes. Refusals are logged at fatal level before the SecurityException.
	if ((g == null || !g.isMember(p)) && !p.equals(Security.ADMIN)) {
	    log.fatal(p.getName() + ": Perform administrative operation");
	    throw new SecurityException("Only administrators can perform this operation");
	}
    }

    private boolean isSpecialUser(String name) {
	// For example "*x*" is special, while "x*" and "*x" are not.
	return (name.startsWith("*") && name.endsWith("*"));
    }

    /**
     * Read-only view handed to remote callers, so changes to membership must go through
     * addUserToGroup and removeUserFromGroup. Equality, hash code and name come from the wrapped
     * group.
     */
    static class UnmodifiableGroup implements Group, Serializable {
	Group group;

	UnmodifiableGroup(Group g) {
	    group = g;
	}

	public boolean addMember(Principal user) {
	    // Throws Error rather than returning false, so a caller cannot mistake the refusal for an
	    // existing member.
	    throw new Error("Cannot add members to this group");
	}

	public boolean removeMember(Principal user) {
	    throw new Error("Cannot remove members from this group");
	}

	public boolean isMember(Principal user) {
	    return group.isMember(user);
	}

        public Enumeration<? extends Principal> members() {
	    return group.members();
	}

	public String getName() {
	    return group.getName();
	}

	public boolean equals(Object another) {
	    return group.equals(another);
	}

	public int hashCode() {
	    return group.hashCode();
	}

	public String toString() {
	    return group.toString();
	}
    }
}
