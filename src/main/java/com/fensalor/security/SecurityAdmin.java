/*
 * Declares administration operations on users and groups in remote style: every method may throw
 * RemoteException, and all but the two listing methods, getUsers and getGroups, may also throw
 * SecurityAdminException.
 */
package com.fensalor.security;

import java.rmi.RemoteException;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Collection;

/**
 * The SecurityAdmin administers the users and groups of the
 * security store.
 *
 */
public interface SecurityAdmin {

    Collection<Principal> getUsers() throws RemoteException;

    Principal editUser(String userid, String password)
        throws RemoteException, SecurityAdminException;

    Principal addUser(String userid, String password)
        throws RemoteException, SecurityAdminException;

    void deleteUser(String userid)
        throws RemoteException, SecurityAdminException;

    void disableUser(String userid)
        throws RemoteException, SecurityAdminException;

    void enableUser(String userid)
        throws RemoteException, SecurityAdminException;

    boolean isUserDisabled(String userid)
        throws RemoteException, SecurityAdminException;

    /**
     * Unlike editUser, which takes only the user id and one password, this takes both the old and
     * the new password.
     */
    void changePassword(String userid, String oldPass, String newPass)
        throws RemoteException, SecurityAdminException;

    Collection<Group> getGroups() throws RemoteException;

    Group addGroup(String group)
        throws RemoteException, SecurityAdminException;

    void deleteGroup(String group)
        throws RemoteException, SecurityAdminException;

    boolean addUserToGroup(String userid, String group)
        throws RemoteException, SecurityAdminException;

    boolean removeUserFromGroup(String userid, String group)
        throws RemoteException, SecurityAdminException;
}
