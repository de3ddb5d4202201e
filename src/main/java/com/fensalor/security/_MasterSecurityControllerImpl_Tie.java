/*
 * Answers each request by comparing the operation name against a fixed chain of names, reading
 * that operation's arguments from the request stream in order, calling the matching method of
 * target and writing any result into a reply created only after the call returns. setTarget has to
 * run before requests arrive, and deactivate undoes it after removing the servant from its POA.
 * SecurityAdminException becomes an exception reply, CORBA system exceptions pass through
 * unchanged and every other failure is wrapped in UnknownException.
 */
package com.fensalor.security;

import java.io.Serializable;
import java.rmi.Remote;
import java.security.Principal;
import java.security.PublicKey;
import java.security.acl.Group;
import java.util.Collection;

import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * Server-side skeleton: receives CORBA requests for MasterSecurityController and forwards them to
 * the target implementation. It is a POA servant, since the security service activates it on a
 * POA of its own. Operation names follow the Java-to-IDL mapping (getters without arguments are
 * "_get_" attributes).
 */
public class _MasterSecurityControllerImpl_Tie extends Servant implements Tie {
    /**
     * Null until setTarget and again after deactivate; every branch of _invoke dereferences it.
     */
    private MasterSecurityControllerImpl target = null;
    private static final String[] _type_ids = {
        "RMI:com.fensalor.security.MasterSecurityController:0000000000000000"
    };

    /**
     * Repository id of the SecurityAdminException reply; the stub matches this exact id.
     */
    static final String ADMIN_EX_ID = "IDL:com/fensalor/security/SecurityAdminEx:1.0";

    /**
     * Returns a copy, so a caller changing the array cannot alter the shared static list.
     */
    public String[] _all_interfaces(POA poa, byte[] objectId) {
        return (String[]) _type_ids.clone();
    }

    public org.omg.CORBA.portable.OutputStream _invoke(String method,
        org.omg.CORBA.portable.InputStream _in, ResponseHandler reply) throws SystemException {
        try {
            // The CORBA 2.3 stream types provide read_value and write_value for value types; the
            // casts require the ORB to supply streams of those kinds.
            InputStream in = (InputStream) _in;
            OutputStream out;
            try {
                if (method.equals("_get_authenticatorHost")) {
                    String result = target.getAuthenticatorHost();
                    // The reply is created only after the target call returns, so a failing call
                    // never leaves a normal reply half written.
                    out = (OutputStream) reply.createReply();
                    out.write_value(result, String.class);
                } else if (method.equals("_get_authenticatorPort")) {
                    int result = target.getAuthenticatorPort();
                    out = (OutputStream) reply.createReply();
                    // A Java int is written as a 32-bit CORBA long.
                    out.write_long(result);
                } else if (method.equals("_get_verifyKey")) {
                    PublicKey result = target.getVerifyKey();
                    out = (OutputStream) reply.createReply();
                    // write_value takes a Serializable, so results are cast to it; a non-null
                    // result that does not implement it raises ClassCastException, which the outer
                    // catch reports as UnknownException.
                    out.write_value((Serializable) result, PublicKey.class);
                } else if (method.equals("impersonate")) {
                    String user = (String) in.read_value(String.class);
                    Object result = target.impersonate(user);
                    out = (OutputStream) reply.createReply();
                    // writeAny writes the result as a CORBA any, which carries its runtime type
                    // with it.
                    Util.writeAny(out, result);
                } else if (method.equals("getPrincipal")) {
                    String name = (String) in.read_value(String.class);
                    Principal result = target.getPrincipal(name);
                    out = (OutputStream) reply.createReply();
                    out.write_value((Serializable) result, Principal.class);
                } else if (method.equals("getUser")) {
                    String name = (String) in.read_value(String.class);
                    Principal result = target.getUser(name);
                    out = (OutputStream) reply.createReply();
                    out.write_value((Serializable) result, Principal.class);
                } else if (method.equals("getGroup")) {
                    String name = (String) in.read_value(String.class);
                    Group result = target.getGroup(name);
                    out = (OutputStream) reply.createReply();
                    out.write_value((Serializable) result, Group.class);
                } else if (method.equals("_get_users")) {
                    Collection<Principal> result = target.getUsers();
                    out = (OutputStream) reply.createReply();
                    out.write_value((Serializable) result, Collection.class);
                } else if (method.equals("addUser")) {
                    String name = (String) in.read_value(String.class);
                    // Arguments are read in the order the caller wrote them: here the name, then
                    // the password value.
                    Password password = (Password) in.read_value(Password.class);
                    Principal result = target.addUser(name, password);
                    out = (OutputStream) reply.createReply();
                    out.write_value((Serializable) result, Principal.class);
                } else if (method.equals("deleteUser")) {
                    String name = (String) in.read_value(String.class);
                    target.deleteUser(name);
                    // Void operations still create a reply, with nothing written into it, so out
                    // is set on this path too.
                    out = (OutputStream) reply.createReply();
                } else if (method.equals("setUserDisabled")) {
                    String name = (String) in.read_value(String.class);
                    // The disabled flag follows the name as a primitive boolean, not as a value.
                    boolean disabled = in.read_boolean();
                    target.setUserDisabled(name, disabled);
                    out = (OutputStream) reply.createReply();
                } else if (method.equals("isUserDisabled")) {
                    String name = (String) in.read_value(String.class);
                    boolean result = target.isUserDisabled(name);
                    out = (OutputStream) reply.createReply();
                    out.write_boolean(result);
                } else if (method.equals("changePassword")) {
                    String name = (String) in.read_value(String.class);
                    Password oldPassword = (Password) in.read_value(Password.class);
                    Password newPassword = (Password) in.read_value(Password.class);
                    target.changePassword(name, oldPassword, newPassword);
                    out = (OutputStream) reply.createReply();
                } else if (method.equals("_get_groups")) {
                    Collection<Group> result = target.getGroups();
                    out = (OutputStream) reply.createReply();
                    out.write_value((Serializable) result, Collection.class);
                } else if (method.equals("addGroup")) {
                    String name = (String) in.read_value(String.class);
                    Group result = target.addGroup(name);
                    out = (OutputStream) reply.createReply();
                    out.write_value((Serializable) result, Group.class);
                } else if (method.equals("deleteGroup")) {
                    String name = (String) in.read_value(String.class);
                    target.deleteGroup(name);
                    out = (OutputStream) reply.createReply();
                } else if (method.equals("addUserToGroup")) {
                    String user = (String) in.read_value(String.class);
                    String group = (String) in.read_value(String.class);
                    boolean result = target.addUserToGroup(user, group);
                    out = (OutputStream) reply.createReply();
                    out.write_boolean(result);
                } else if (method.equals("removeUserFromGroup")) {
                    String user = (String) in.read_value(String.class);
                    String group = (String) in.read_value(String.class);
                    boolean result = target.removeUserFromGroup(user, group);
                    out = (OutputStream) reply.createReply();
                    out.write_boolean(result);
                } else {
                    // BAD_OPERATION is a SystemException, so the outer catch rethrows it to the
                    // ORB unchanged.
                    throw new BAD_OPERATION();
                }
            } catch (SecurityAdminException ex) {
                // Goes back as an exception reply: first the repository id, then the value. The
                // value carries its own class, so a subclass arrives as itself.
                out = (OutputStream) reply.createExceptionReply();
                out.write_string(ADMIN_EX_ID);
                out.write_value(ex, SecurityAdminException.class);
            }
            // Every path through the inner try either assigns out or throws, so the stream
            // returned here is always one created on this call's ResponseHandler.
            return out;
        } catch (SystemException ex) {
            throw ex;
        } catch (Throwable ex) {
            // Covers runtime exceptions, errors and checked exceptions other than
            // SecurityAdminException raised while handling the request.
            throw new UnknownException(ex);
        }
    }

    /**
     * Deactivates the servant in its POA, so no further requests reach the implementation.
     */
    public void deactivate() {
        try {
            // WrongPolicy and ObjectNotActive are swallowed, so deactivating an object that is
            // already inactive still goes on to drop target.
            _get_delegate().poa(this).deactivate_object(_get_delegate().object_id(this));
        } catch (org.omg.PortableServer.POAPackage.WrongPolicy e) {
        } catch (org.omg.PortableServer.POAPackage.ObjectNotActive e) {
        }
        // A request that still reaches _invoke after this fails with NullPointerException,
        // reported to the caller as UnknownException.
        target = null;
    }

    public Remote getTarget() {
        return target;
    }

    public ORB orb() {
        return _orb();
    }

    /**
     * Connects this servant to the ORB by installing the ORB's delegate; the cast requires a CORBA
     * 2.3 ORB.
     */
    public void orb(ORB orb) {
        ((org.omg.CORBA_2_3.ORB) orb).set_delegate(this);
    }

    public void setTarget(Remote target) {
        // Any Remote other than a MasterSecurityControllerImpl fails this cast with
        // ClassCastException.
        this.target = (MasterSecurityControllerImpl) target;
    }

    public org.omg.CORBA.Object thisObject() {
        return _this_object();
    }
}
