/*
 * Implements the MasterSecurityController calls on the client by turning each one into a CORBA
 * request and reading the result from the reply. Every method follows the same sequence. _request
 * names the operation and asks for a reply, and the arguments are written in parameter order.
 * _invoke then sends the request, the result is read, and the reply stream is released in a
 * finally block. Each method keeps its state in local variables; the only fields are the two
 * constant ids.
 */
package com.fensalor.security;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.acl.Group;
import java.util.Collection;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Client-side stub for MasterSecurityController; it talks to _MasterSecurityControllerImpl_Tie on
 * the server. Values go by value (write_value), the impersonation token as an any; a
 * SecurityAdminException comes back as an exception reply with its own repository id, and CORBA
 * system exceptions are mapped to RemoteException subclasses. When the ORB asks for the request
 * to be sent again, the method is called again.
 */
@SuppressWarnings("unchecked")
public class _MasterSecurityController_Stub extends Stub implements MasterSecurityController {
    /**
     * Repository ids reported by _ids(), with a single entry naming the remote interface type that
     * this stub stands for.
     */
    private static final String[] _type_ids = {
        "RMI:com.fensalor.security.MasterSecurityController:0000000000000000"
    };

    /**
     * Compared with the id read at the start of an exception reply. On a match, the body that
     * follows is read as a SecurityAdminException value and thrown. Any other id ends the call
     * with UnexpectedException.
     */
    private static final String ADMIN_EX_ID = "IDL:com/fensalor/security/SecurityAdminEx:1.0";

    /**
     * The ORB reads these ids as the types that this stub's object supports.
     */
    public String[] _ids() {
        return _type_ids;
    }

    /**
     * Reads the remote authenticatorHost attribute. The request carries no arguments, only the
     * operation name.
     */
    public String getAuthenticatorHost() throws RemoteException {
        // The outer try covers the whole exchange, including the finally block. A CORBA
        // SystemException from _request, _invoke, a read or _releaseReply therefore leaves as a
        // RemoteException.
        try {
            // Starts as null so the finally block has a variable to pass even when _invoke throws
            // before a reply stream is assigned.
            InputStream in = null;
            try {
                // The _get_ prefix is the operation name that the Java-to-IDL mapping gives a
                // property getter. The value true asks for a reply, which _invoke then returns as
                // a stream.
                OutputStream out = (OutputStream) _request("_get_authenticatorHost", true);
                in = (InputStream) _invoke(out);
                // The host comes back as a value type and is cast to String.
                return (String) in.read_value(String.class);
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                // An exception reply starts with the exception's repository id. This operation
                // declares no exceptions, so every id ends the call as UnexpectedException
                // carrying the id as its message, and the rest of the reply is left unread.
                String id = in.read_string();
                throw new UnexpectedException(id);
            } catch (RemarshalException ex) {
                // RemarshalException asks for the request to be built and sent again. Calling the
                // method anew creates a fresh request, and each retry adds one stack frame.
                return getAuthenticatorHost();
            } finally {
                // Runs on every path, including after a recursive retry has returned.
                _releaseReply(in);
            }
        } catch (SystemException ex) {
            // mapSystemException returns the RemoteException subclass that matches the CORBA
            // exception, and it is thrown from here to the caller.
            throw Util.mapSystemException(ex);
        }
    }

    public int getAuthenticatorPort() throws RemoteException {
        try {
            InputStream in = null;
            try {
                OutputStream out = (OutputStream) _request("_get_authenticatorPort", true);
                in = (InputStream) _invoke(out);
                // read_long reads a 32-bit CORBA long, which is the same width as a Java int, so
                // the port arrives unchanged.
                return in.read_long();
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String id = in.read_string();
                throw new UnexpectedException(id);
            } catch (RemarshalException ex) {
                return getAuthenticatorPort();
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException ex) {
            throw Util.mapSystemException(ex);
        }
    }

    public PublicKey getVerifyKey() throws RemoteException {
        try {
            InputStream in = null;
            try {
                OutputStream out = (OutputStream) _request("_get_verifyKey", true);
                in = (InputStream) _invoke(out);
                // The key is read as a value of whatever class the reply names and then cast to
                // PublicKey. A value of another class fails here with ClassCastException.
                return (PublicKey) in.read_value(PublicKey.class);
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String id = in.read_string();
                throw new UnexpectedException(id);
            } catch (RemarshalException ex) {
                return getVerifyKey();
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException ex) {
            throw Util.mapSystemException(ex);
        }
    }

    /**
     * Sends the name and receives the result wrapped in a CORBA any, so the return type is only
     * Object.
     */
    public Object impersonate(String myName) throws RemoteException {
        try {
            InputStream in = null;
            try {
                OutputStream out = (OutputStream) _request("impersonate", true);
                out.write_value(myName, String.class);
                in = (InputStream) _invoke(out);
                // Util.readAny reads the any and returns the Java object inside it, so the runtime
                // type depends on what the reply holds.
                return Util.readAny(in);
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String id = in.read_string();
                throw new UnexpectedException(id);
            } catch (RemarshalException ex) {
                // The retry sends the same name again in a new request.
                return impersonate(myName);
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException ex) {
            throw Util.mapSystemException(ex);
        }
    }

    /**
     * Sends the realm name as its one argument and reads back a Principal value. getUser and
     * getGroup below have the same shape.
     */
    public Principal getPrincipal(String realmName) throws RemoteException {
        try {
            InputStream in = null;
            try {
                OutputStream out = (OutputStream) _request("getPrincipal", true);
                out.write_value(realmName, String.class);
                in = (InputStream) _invoke(out);
                // The value read is cast to Principal; a value of another class fails with
                // ClassCastException.
                return (Principal) in.read_value(Principal.class);
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String id = in.read_string();
                throw new UnexpectedException(id);
            } catch (RemarshalException ex) {
                return getPrincipal(realmName);
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException ex) {
            throw Util.mapSystemException(ex);
        }
    }

    public Principal getUser(String username) throws RemoteException {
        try {
            InputStream in = null;
            try {
                OutputStream out = (OutputStream) _request("getUser", true);
                out.write_value(username, String.class);
                in = (InputStream) _invoke(out);
                // The Principal returned is the unmarshalled copy from the reply.
                return (Principal) in.read_value(Principal.class);
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String id = in.read_string();
                throw new UnexpectedException(id);
            } catch (RemarshalException ex) {
                return getUser(username);
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException ex) {
            throw Util.mapSystemException(ex);
        }
    }

    public Group getGroup(String groupname) throws RemoteException {
        try {
            InputStream in = null;
            try {
                OutputStream out = (OutputStream) _request("getGroup", true);
                out.write_value(groupname, String.class);
                in = (InputStream) _invoke(out);
                // Group here is java.security.acl.Group, a Principal that holds members, and the
                // value read is cast to it.
                return (Group) in.read_value(Group.class);
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String id = in.read_string();
                throw new UnexpectedException(id);
            } catch (RemarshalException ex) {
                return getGroup(groupname);
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException ex) {
            throw Util.mapSystemException(ex);
        }
    }

    public Collection<Principal> getUsers() throws RemoteException {
        try {
            InputStream in = null;
            try {
                OutputStream out = (OutputStream) _request("_get_users", true);
                in = (InputStream) _invoke(out);
                // read_value with Collection.class returns whatever collection the reply holds.
                // The cast to Collection<Principal> is unchecked, so element types are checked
                // only when elements are used.
                return (Collection<Principal>) in.read_value(Collection.class);
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String id = in.read_string();
                throw new UnexpectedException(id);
            } catch (RemarshalException ex) {
                return getUsers();
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException ex) {
            throw Util.mapSystemException(ex);
        }
    }

    /**
     * The first of the calls that declare SecurityAdminException. These test the exception id
     * before falling back to UnexpectedException.
     */
    public Principal addUser(String username, Password password) throws RemoteException, SecurityAdminException {
        try {
            InputStream in = null;
            try {
                OutputStream out = (OutputStream) _request("addUser", true);
                // Arguments go into the request in parameter order, username then password.
                // Swapping these two writes would change what the receiving side reads for each
                // parameter.
                out.write_value(username, String.class);
                out.write_value(password, Password.class);
                in = (InputStream) _invoke(out);
                return (Principal) in.read_value(Principal.class);
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String id = in.read_string();
                // An equal id means the rest of the reply is a marshalled SecurityAdminException.
                // Reading it as a value rebuilds that exception, which is then thrown as it is.
                if (id.equals(ADMIN_EX_ID))
                    throw (SecurityAdminException) in.read_value(SecurityAdminException.class);
                throw new UnexpectedException(id);
            } catch (RemarshalException ex) {
                // The retry marshals both the username and the password again into a new request.
                return addUser(username, password);
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException ex) {
            throw Util.mapSystemException(ex);
        }
    }

    public void deleteUser(String username) throws RemoteException, SecurityAdminException {
        try {
            InputStream in = null;
            try {
                OutputStream out = (OutputStream) _request("deleteUser", true);
                out.write_value(username, String.class);
                // A void operation has no result to read, so the stream returned here is not kept.
                // On this path in stays null and gets a value only on the exception path.
                _invoke(out);
                return;
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String id = in.read_string();
                if (id.equals(ADMIN_EX_ID))
                    throw (SecurityAdminException) in.read_value(SecurityAdminException.class);
                throw new UnexpectedException(id);
            } catch (RemarshalException ex) {
                deleteUser(username);
                // The recursive call has already done the whole exchange, so this frame only
                // returns and runs its finally block.
                return;
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException ex) {
            throw Util.mapSystemException(ex);
        }
    }

    public void setUserDisabled(String username, boolean disabled) throws RemoteException, SecurityAdminException {
        try {
            InputStream in = null;
            try {
                OutputStream out = (OutputStream) _request("setUserDisabled", true);
                out.write_value(username, String.class);
                // The flag is written as a single CORBA boolean after the username value.
                out.write_boolean(disabled);
                _invoke(out);
                return;
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String id = in.read_string();
                if (id.equals(ADMIN_EX_ID))
                    throw (SecurityAdminException) in.read_value(SecurityAdminException.class);
                throw new UnexpectedException(id);
            } catch (RemarshalException ex) {
                setUserDisabled(username, disabled);
                return;
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException ex) {
            throw Util.mapSystemException(ex);
        }
    }

    public boolean isUserDisabled(String username) throws RemoteException, SecurityAdminException {
        try {
            InputStream in = null;
            try {
                OutputStream out = (OutputStream) _request("isUserDisabled", true);
                out.write_value(username, String.class);
                in = (InputStream) _invoke(out);
                // read_boolean reads the one-octet CORBA boolean carried in the reply.
                return in.read_boolean();
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String id = in.read_string();
                if (id.equals(ADMIN_EX_ID))
                    throw (SecurityAdminException) in.read_value(SecurityAdminException.class);
                throw new UnexpectedException(id);
            } catch (RemarshalException ex) {
                return isUserDisabled(username);
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException ex) {
            throw Util.mapSystemException(ex);
        }
    }

    public void changePassword(String username, Password oldPassword, Password newPassword) throws RemoteException, SecurityAdminException {
        try {
            InputStream in = null;
            try {
                OutputStream out = (OutputStream) _request("changePassword", true);
                // Three values are written in parameter order: username, old password, new
                // password. Swapping the last two writes would send each password in the other's
                // place.
                out.write_value(username, String.class);
                out.write_value(oldPassword, Password.class);
                out.write_value(newPassword, Password.class);
                _invoke(out);
                return;
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String id = in.read_string();
                if (id.equals(ADMIN_EX_ID))
                    throw (SecurityAdminException) in.read_value(SecurityAdminException.class);
                throw new UnexpectedException(id);
            } catch (RemarshalException ex) {
                // Resends all three arguments in a new request.
                changePassword(username, oldPassword, newPassword);
                return;
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException ex) {
            throw Util.mapSystemException(ex);
        }
    }

    public Collection<Group> getGroups() throws RemoteException {
        try {
            InputStream in = null;
            try {
                OutputStream out = (OutputStream) _request("_get_groups", true);
                in = (InputStream) _invoke(out);
                // The same unchecked collection cast as in getUsers, here typed as
                // Collection<Group>.
                return (Collection<Group>) in.read_value(Collection.class);
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String id = in.read_string();
                throw new UnexpectedException(id);
            } catch (RemarshalException ex) {
                return getGroups();
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException ex) {
            throw Util.mapSystemException(ex);
        }
    }

    public Group addGroup(String groupName) throws RemoteException, SecurityAdminException {
        try {
            InputStream in = null;
            try {
                OutputStream out = (OutputStream) _request("addGroup", true);
                out.write_value(groupName, String.class);
                in = (InputStream) _invoke(out);
                // Returns the Group value read from the reply, cast from the value read.
                return (Group) in.read_value(Group.class);
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String id = in.read_string();
                if (id.equals(ADMIN_EX_ID))
                    throw (SecurityAdminException) in.read_value(SecurityAdminException.class);
                throw new UnexpectedException(id);
            } catch (RemarshalException ex) {
                return addGroup(groupName);
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException ex) {
            throw Util.mapSystemException(ex);
        }
    }

    public void deleteGroup(String groupName) throws RemoteException, SecurityAdminException {
        try {
            InputStream in = null;
            try {
                OutputStream out = (OutputStream) _request("deleteGroup", true);
                out.write_value(groupName, String.class);
                // Like deleteUser, this call keeps no reply stream on success.
                _invoke(out);
                return;
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String id = in.read_string();
                if (id.equals(ADMIN_EX_ID))
                    throw (SecurityAdminException) in.read_value(SecurityAdminException.class);
                throw new UnexpectedException(id);
            } catch (RemarshalException ex) {
                deleteGroup(groupName);
                return;
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException ex) {
            throw Util.mapSystemException(ex);
        }
    }

    public boolean addUserToGroup(String username, String groupName) throws RemoteException, SecurityAdminException {
        try {
            InputStream in = null;
            try {
                OutputStream out = (OutputStream) _request("addUserToGroup", true);
                out.write_value(username, String.class);
                out.write_value(groupName, String.class);
                in = (InputStream) _invoke(out);
                // The boolean result is read straight from the reply, with no further check.
                return in.read_boolean();
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String id = in.read_string();
                if (id.equals(ADMIN_EX_ID))
                    throw (SecurityAdminException) in.read_value(SecurityAdminException.class);
                throw new UnexpectedException(id);
            } catch (RemarshalException ex) {
                return addUserToGroup(username, groupName);
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException ex) {
            throw Util.mapSystemException(ex);
        }
    }

    public boolean removeUserFromGroup(String username, String groupName) throws RemoteException, SecurityAdminException {
        try {
            InputStream in = null;
            try {
                OutputStream out = (OutputStream) _request("removeUserFromGroup", true);
                out.write_value(username, String.class);
                out.write_value(groupName, String.class);
                in = (InputStream) _invoke(out);
                // Same reply handling as addUserToGroup: one boolean read after the two string
                // arguments were sent.
                return in.read_boolean();
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String id = in.read_string();
                if (id.equals(ADMIN_EX_ID))
                    throw (SecurityAdminException) in.read_value(SecurityAdminException.class);
                throw new UnexpectedException(id);
            } catch (RemarshalException ex) {
                // The retry sends both names again in the same order.
                return removeUserFromGroup(username, groupName);
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException ex) {
            throw Util.mapSystemException(ex);
        }
    }
}
