/*
 * Server-side skeleton for InvocationPolicy: a static table turns each request's operation name
 * into a case number, _invoke runs the matching case against the subclass's ipv, policy_type, copy
 * or destroy, and _this narrows the servant's reference. None of the four operations reads
 * arguments from the input stream.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Skeleton base: _invoke maps the operation name to a case, unmarshals arguments, calls the
 * abstract operation and creates the reply.
 */
public abstract class InvocationPolicyPOA extends org.omg.PortableServer.Servant implements InvocationPolicyOperations, InvokeHandler {
    /**
     * Static, so one table is filled once at class load and shared by every servant.
     */
    private static java.util.Hashtable _methods = new java.util.Hashtable();

    static {
        // These numbers must match the case labels in _invoke.
        _methods.put("_get_ipv", new Integer(0));
        _methods.put("_get_policy_type", new Integer(1));
        _methods.put("copy", new Integer(2));
        _methods.put("destroy", new Integer(3));
    }

    public org.omg.CORBA.portable.OutputStream _invoke(String opName, org.omg.CORBA.portable.InputStream in, ResponseHandler handler) {
        org.omg.CORBA.portable.OutputStream out = null;
        Integer __method = (Integer) _methods.get(opName);
        // Any name outside the table, such as a misspelt operation, gets BAD_OPERATION before a
        // reply is made.
        if (__method == null)
            throw new org.omg.CORBA.BAD_OPERATION(0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);

        switch (__method.intValue()) {
            case 0:  // CosTransactions/InvocationPolicy/_get_ipv
            {
                short __result = (short) 0;
                __result = ipv();
                out = handler.createReply();
                // The Java short's 16 bits go out as an IDL unsigned short.
                out.write_ushort(__result);
                break;
            }
            case 1:  // CORBA/Policy/_get_policy_type
            {
                int __result = (int) 0;
                __result = policy_type();
                out = handler.createReply();
                out.write_ulong(__result);
                break;
            }
            case 2:  // CORBA/Policy/copy
            {
                org.omg.CORBA.Policy __result = null;
                __result = copy();
                out = handler.createReply();
                // The helper marshals the Policy reference returned by copy.
                org.omg.CORBA.PolicyHelper.write(out, __result);
                break;
            }
            case 3:  // CORBA/Policy/destroy
            {
                destroy();
                // destroy returns nothing, so the reply carries no body.
                out = handler.createReply();
                break;
            }
            default:
                // Only reachable if the table gains a number with no case.
                throw new org.omg.CORBA.BAD_OPERATION(0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
        }

        return out;
    } // _invoke

    // Type-specific CORBA::Object operations
    private static String[] __ids = {
            "IDL:omg.org/CosTransactions/InvocationPolicy:1.0",
            "IDL:omg.org/CORBA/Policy:1.0"};

    public String[] _all_interfaces(org.omg.PortableServer.POA poa, byte[] objectId) {
        // A copy, so callers cannot change the shared id array.
        return (String[]) __ids.clone();
    }

    public InvocationPolicy _this() {
        return InvocationPolicyHelper.narrow(super._this_object());
    }

    public InvocationPolicy _this(org.omg.CORBA.ORB orb) {
        return InvocationPolicyHelper.narrow(super._this_object(orb));
    }
} // class InvocationPolicyPOA
