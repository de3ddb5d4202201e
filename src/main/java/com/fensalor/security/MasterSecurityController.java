/*
 * Remote interface for a central security service. It reports where the authenticator listens and
 * a verification key, resolves principals, users and groups, and administers users, passwords, the
 * disabled flag and group membership. Every method declares RemoteException, so any call can fail
 * in transport.
 */
package com.fensalor.security;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.acl.Group;
import java.util.Collection;

public interface MasterSecurityController extends Remote{
    String getAuthenticatorHost() throws RemoteException;
    int getAuthenticatorPort() throws RemoteException;
    PublicKey getVerifyKey() throws RemoteException;
    Object impersonate(String myName) throws RemoteException;
    Principal getPrincipal(String realmName) throws RemoteException;  
    Principal getUser(String username) throws RemoteException;
    /**
     * Group is not a Remote type, so the result reaches the caller as a serialized copy, such as a
     * GroupImpl.
     */
    Group getGroup(String groupname) throws RemoteException;
    //user management operations.
    Collection<Principal> getUsers() throws RemoteException;
    /**
     * Administrative operations also declare SecurityAdminException; its subclasses in this
     * package include GroupAlreadyExistsException and GroupNotFoundException.
     */
    Principal addUser(String username, Password password) 
	throws RemoteException, SecurityAdminException;
    void deleteUser(String username)
	throws RemoteException, SecurityAdminException;
    void setUserDisabled(String username, boolean disabled)
	throws RemoteException, SecurityAdminException;
    boolean isUserDisabled(String username)
	throws RemoteException, SecurityAdminException;
    void changePassword(String username, 
			Password oldPassword,
			Password newPassword)
	throws RemoteException, SecurityAdminException;
    Collection<Group> getGroups() throws RemoteException;
    Group addGroup(String groupName)
	throws RemoteException, SecurityAdminException;
    void deleteGroup(String groupName)
	throws RemoteException, SecurityAdminException;
    boolean addUserToGroup(String username, String groupName)
        throws RemoteException, SecurityAdminException;
    boolean removeUserFromGroup(String username, String groupName)
        throws RemoteException, SecurityAdminException;
}
