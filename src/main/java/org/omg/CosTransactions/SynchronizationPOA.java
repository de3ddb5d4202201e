/*
 * Dispatches requests on a Synchronization servant: _invoke looks up the operation name in a
 * shared table, decodes any argument, calls the abstract operation the subclass supplies and
 * returns the reply stream from the ResponseHandler. Neither operation declares a user exception,
 * so only normal replies are created.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ResponseHandler;

public abstract class SynchronizationPOA extends org.omg.PortableServer.Servant implements SynchronizationOperations, InvokeHandler {
    private static java.util.Hashtable _methods = new java.util.Hashtable();

    static {
        _methods.put("before_completion", new Integer(0));
        _methods.put("after_completion", new Integer(1));
    }

    public org.omg.CORBA.portable.OutputStream _invoke(String opName, org.omg.CORBA.portable.InputStream in, ResponseHandler handler) {
        org.omg.CORBA.portable.OutputStream out = null;
        // Unknown names raise BAD_OPERATION before any argument is read; "before_completion" maps
        // to 0 and "after_completion" to 1.
        Integer __method = (Integer) _methods.get(opName);
        if (__method == null)
            throw new org.omg.CORBA.BAD_OPERATION(0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);

        switch (__method.intValue()) {
            case 0:  // CosTransactions/Synchronization/before_completion
            {
                before_completion();
                out = handler.createReply();
                break;
            }
            case 1:  // CosTransactions/Synchronization/after_completion
            {
                // The Status argument is decoded from the request before the call, then passed
                // unchanged to after_completion.
                Status received1 = null;
                received1 = StatusHelper.read(in);
                after_completion(received1);
                out = handler.createReply();
                break;
            }
            default:
                throw new org.omg.CORBA.BAD_OPERATION(0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
        }

        return out;
    } // _invoke

    // Type-specific CORBA::Object operations
    private static String[] __ids = {
            "IDL:omg.org/CosTransactions/Synchronization:1.0",
            "IDL:omg.org/CosTransactions/TransactionalObject:1.0"};

    /**
     * Returns a copy of the shared ID array, Synchronization first and then TransactionalObject,
     * whatever POA or object ID is given.
     */
    public String[] _all_interfaces(org.omg.PortableServer.POA poa, byte[] objectId) {
        return (String[]) __ids.clone();
    }

    public Synchronization _this() {
        return SynchronizationHelper.narrow(super._this_object());
    }

    public Synchronization _this(org.omg.CORBA.ORB orb) {
        return SynchronizationHelper.narrow(super._this_object(orb));
    }
} // class SynchronizationPOA
