/*
 * Dispatches incoming requests on a SubtransactionAwareResource servant. _invoke maps the
 * operation name through a shared table to a case number, reads any argument from the request
 * stream and calls the abstract operation the subclass supplies. It then writes either a normal
 * reply or a user-exception reply through the ResponseHandler. The two subtransaction operations
 * come first, then the five Resource operations. _all_interfaces and the _this overloads give the
 * servant's interface identity and a typed reference.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ResponseHandler;

public abstract class SubtransactionAwareResourcePOA extends org.omg.PortableServer.Servant implements SubtransactionAwareResourceOperations, InvokeHandler {
    /**
     * Shared by every instance and filled once in the static block, then only read, so each
     * name-to-number pair must match a case label in _invoke: for example "commit" maps to 4, the
     * commit case.
     */
    private static java.util.Hashtable _methods = new java.util.Hashtable();

    static {
        _methods.put("commit_subtransaction", new Integer(0));
        _methods.put("rollback_subtransaction", new Integer(1));
        _methods.put("prepare", new Integer(2));
        _methods.put("rollback", new Integer(3));
        _methods.put("commit", new Integer(4));
        _methods.put("commit_one_phase", new Integer(5));
        _methods.put("forget", new Integer(6));
    }

    public org.omg.CORBA.portable.OutputStream _invoke(String opName, org.omg.CORBA.portable.InputStream in, ResponseHandler handler) {
        org.omg.CORBA.portable.OutputStream out = null;
        Integer __method = (Integer) _methods.get(opName);
        // A name not in the table, including one spelled with different letter case, is rejected
        // before any argument is read.
        if (__method == null)
            throw new org.omg.CORBA.BAD_OPERATION(0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);

        switch (__method.intValue()) {
            case 0:  // CosTransactions/SubtransactionAwareResource/commit_subtransaction
            {
                // The Coordinator is decoded from the request before the call because it is the
                // operation's only parameter.
                Coordinator received1 = null;
                received1 = CoordinatorHelper.read(in);
                commit_subtransaction(received1);
                out = handler.createReply();
                break;
            }
            case 1:  // CosTransactions/SubtransactionAwareResource/rollback_subtransaction
            {
                rollback_subtransaction();
                out = handler.createReply();
                break;
            }
            case 2:  // CosTransactions/Resource/prepare
            {
                // The reply is created only after prepare returns, so the Vote goes into a normal
                // reply; each declared heuristic exception instead gets an exception reply holding
                // that exception, written by its helper.
                try {
                    Vote received1 = prepare();

                    out = handler.createReply();
                    VoteHelper.write(out, received1);
                    break;
                } catch (HeuristicMixed __ex) {
                    out = handler.createExceptionReply();
                    HeuristicMixedHelper.write(out, __ex);
                    break;
                } catch (HeuristicHazard __ex) {
                    out = handler.createExceptionReply();
                    HeuristicHazardHelper.write(out, __ex);
                    break;
                }
            }
            case 3:  // CosTransactions/Resource/rollback
            {
                try {
                    // Rollback, commit and commit_one_phase follow the same pattern with no result
                    // value; any exception not caught here propagates out of _invoke before a
                    // reply is created.
                    rollback();
                    out = handler.createReply();
                    break;
                } catch (HeuristicCommit __ex) {
                    out = handler.createExceptionReply();
                    HeuristicCommitHelper.write(out, __ex);
                    break;
                } catch (HeuristicMixed __ex) {
                    out = handler.createExceptionReply();
                    HeuristicMixedHelper.write(out, __ex);
                    break;
                } catch (HeuristicHazard __ex) {
                    out = handler.createExceptionReply();
                    HeuristicHazardHelper.write(out, __ex);
                    break;
                }
            }
            case 4:  // CosTransactions/Resource/commit
            {
                try {
                    commit();
                    out = handler.createReply();
                    break;
                } catch (NotPrepared __ex) {
                    out = handler.createExceptionReply();
                    NotPreparedHelper.write(out, __ex);
                    break;
                } catch (HeuristicRollback __ex) {
                    out = handler.createExceptionReply();
                    HeuristicRollbackHelper.write(out, __ex);
                    break;
                } catch (HeuristicMixed __ex) {
                    out = handler.createExceptionReply();
                    HeuristicMixedHelper.write(out, __ex);
                    break;
                } catch (HeuristicHazard __ex) {
                    out = handler.createExceptionReply();
                    HeuristicHazardHelper.write(out, __ex);
                    break;
                }
            }
            case 5:  // CosTransactions/Resource/commit_one_phase
            {
                try {
                    commit_one_phase();
                    out = handler.createReply();
                    break;
                } catch (HeuristicHazard __ex) {
                    out = handler.createExceptionReply();
                    HeuristicHazardHelper.write(out, __ex);
                    break;
                }
            }
            case 6:  // CosTransactions/Resource/forget
            {
                forget();
                out = handler.createReply();
                break;
            }
            // With the table as filled, every stored number from 0 to 6 has a case, so this is
            // reached only if the table and the cases disagree; it stops a null stream from being
            // returned.
            default:
                throw new org.omg.CORBA.BAD_OPERATION(0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
        }

        return out;
    } // _invoke

    // Type-specific CORBA::Object operations
    private static String[] __ids = {
            "IDL:omg.org/CosTransactions/SubtransactionAwareResource:1.0",
            "IDL:omg.org/CosTransactions/Resource:1.0"};

    /**
     * Returns a copy so callers cannot change the shared array; the most specific interface comes
     * first, then Resource, whatever POA or object ID is passed.
     */
    public String[] _all_interfaces(org.omg.PortableServer.POA poa, byte[] objectId) {
        return (String[]) __ids.clone();
    }

    /**
     * Narrows the servant's object reference to the typed interface through the helper; the
     * overload below passes the given ORB on to _this_object.
     */
    public SubtransactionAwareResource _this() {
        return SubtransactionAwareResourceHelper.narrow(super._this_object());
    }

    public SubtransactionAwareResource _this(org.omg.CORBA.ORB orb) {
        return SubtransactionAwareResourceHelper.narrow(super._this_object(orb));
    }
} // class SubtransactionAwareResourcePOA
