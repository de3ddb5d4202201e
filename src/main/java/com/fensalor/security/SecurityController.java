package com.fensalor.security;

import java.rmi.RemoteException;
import java.security.Principal;
import java.security.acl.Group;

import org.omg.CORBA.ORB;

/**
 * The SecurityController is the local security controller of a process.
 * It is registered in every ORB as the initial reference
 * "SecurityController"; it logs users on through the authenticator
 * of the master security controller and keeps the process and thread
 * security contexts.
 *
 */
public interface SecurityController {

    /**
     * Returns the ORB this controller belongs to.
     */
    ORB orb();

    /**
     * Returns the master security controller.
     */
    MasterSecurityController factory();

    /**
     * Logs on the user and makes it the user of the process.
     */
    void login(String userid, Object credential)
        throws RemoteException, AuthenticationException;

    /**
     * Logs on the user and returns its security context.
     */
    SecurityContext logonUser(String userid, Object credential)
        throws RemoteException, AuthenticationException;

    /**
     * Logs out the user of the process.
     */
    void logout();

    /**
     * Makes the thread run as the owner of the access token.
     */
    void impersonate(Object accessToken);

    /**
     * Makes the thread run as the owner of the access token.
     */
    void impersonate(Object accessToken, Object credential);

    /**
     * Ends the last impersonation of the thread.
     */
    void revertToSelf();

    /**
     * Returns an access token of the user, for impersonation.
     */
    Object getImpersonateToken(String userid) throws RemoteException;

    /**
     * Returns the access token of the current security context.
     */
    Object getAccessToken();

    /**
     * Returns the credential of the current security context.
     */
    Object getCredential();

    /**
     * Returns the current security context.
     */
    SecurityContext getSecurityContext();

    /**
     * Sets the security context of the process.
     */
    void setProcessSecurityContext(SecurityContext sc);

    /**
     * Returns the user of the current security context.
     */
    Principal getCurrentUser();

    /**
     * Returns the user logged on for the process.
     */
    Principal getLogonUser();

    Principal getPrincipal(String userid) throws RemoteException;

    Principal getUser(String userid) throws RemoteException;

    Group getGroup(String group) throws RemoteException;

    /**
     * Returns true if a logon needs a credential.
     */
    boolean isCredentialRequired();
}
