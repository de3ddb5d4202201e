/*
 * Dispatches requests for JNamingContext, a naming context with byte-array value bindings
 * alongside the standard naming operations. The ORB gives _invoke the operation name, the argument
 * stream and a reply factory. _invoke looks the name up in _methods, unmarshals the arguments in
 * declaration order and calls the matching abstract operation that a subclass supplies. It then
 * marshals either the result or a declared naming exception into the reply. _all_interfaces and
 * _this rely on the IDs in __ids, so a reference to this servant is recognised under each of its
 * three interfaces.
 */
package com.fensalor.naming.ins.ext;

public abstract class JNamingContextPOA extends org.omg.PortableServer.Servant
        implements com.fensalor.naming.ins.ext.JNamingContextOperations, org.omg.CORBA.portable.InvokeHandler
{
    /**
     * Maps each of the 16 operation names to its case index in _invoke. Indices 0 and 1 bind
     * byte-array values, and the rest are the naming operations also answered under the CosNaming
     * IDs. A name missing here is rejected before the switch, so a new operation needs both an
     * entry here and a matching case.
     */
    static private java.util.Hashtable _methods = new java.util.Hashtable ();
    static
    {
        _methods.put ("bind_value", new Integer (0));
        _methods.put ("rebind_value", new Integer (1));
        _methods.put ("to_string", new Integer (2));
        _methods.put ("to_name", new Integer (3));
        _methods.put ("to_url", new Integer (4));
        _methods.put ("resolve_str", new Integer (5));
        _methods.put ("bind", new Integer (6));
        _methods.put ("bind_context", new Integer (7));
        _methods.put ("rebind", new Integer (8));
        _methods.put ("rebind_context", new Integer (9));
        _methods.put ("resolve", new Integer (10));
        _methods.put ("unbind", new Integer (11));
        _methods.put ("list", new Integer (12));
        _methods.put ("new_context", new Integer (13));
        _methods.put ("bind_new_context", new Integer (14));
        _methods.put ("destroy", new Integer (15));
    }
    /**
     * Repository IDs this servant answers to, most derived first. Listing NamingContextExt and
     * NamingContext lets plain CosNaming clients narrow references to this servant as their own
     * types.
     */
    private static String[] __ids = {
                    "IDL:fensalor.com/NamingExt/JNamingContext:1.0",
                    "IDL:omg.org/CosNaming/NamingContextExt:1.0",
                    "IDL:omg.org/CosNaming/NamingContext:1.0"};

    /**
     * Every case follows the same order. It reads the arguments from _input, calls the operation,
     * and only then creates the reply stream, so a declared exception can still switch the reply
     * to createExceptionReply. Exceptions that a case does not catch, including CORBA system
     * exceptions and runtime errors, leave _invoke for the ORB to handle.
     */
    public org.omg.CORBA.portable.OutputStream _invoke (String method,
                                    org.omg.CORBA.portable.InputStream _input,
                                    org.omg.CORBA.portable.ResponseHandler handler)
    {
        org.omg.CORBA.portable.OutputStream _out = null;
        // For example, the name "resolve" yields 10 and runs the resolve case. An unknown name
        // such as "lookup" yields null and raises BAD_OPERATION with minor code 0 and
        // COMPLETED_MAYBE.
        Integer __method = (Integer)_methods.get (method);
        if (__method == null)
            throw new org.omg.CORBA.BAD_OPERATION (0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);

        switch (__method.intValue ())
            {
       // fensalor/com/NamingExt/JNamingContext/bind_value
            case 0:
                {
                    // bind_value reads a Name, then an EncodedValue byte array, in the order the
                    // caller wrote them. The operation returns nothing, so success sends an empty
                    // normal reply.
                    try
                        {
                            org.omg.CosNaming.NameComponent[] n = null;
                            byte[] value = null;
                            //read args
                            //parameter n
                            n = org.omg.CosNaming.NameHelper.read (_input);
                            //parameter value
                            value = com.fensalor.naming.ins.ext.EncodedValueHelper.read (_input);

                            this.bind_value (n, value);

                            _out = handler.createReply ();

                        }
                    catch (org.omg.CosNaming.NamingContextPackage.NotFound _exception)
                        {
                            // Each declared naming exception gets its own catch and is written
                            // into an exception reply by its own helper. The order of the catches
                            // does not matter because none of the four types extends another.
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.CannotProceed _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.InvalidName _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.AlreadyBound _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.write (_out, _exception);
                        }
                    break;
                }

       // fensalor/com/NamingExt/JNamingContext/rebind_value
            case 1:
                {
                    // rebind_value unmarshals exactly like bind_value, but only three naming
                    // exceptions are caught, with no AlreadyBound case, like the rebind operations
                    // further down.
                    try
                        {
                            org.omg.CosNaming.NameComponent[] n = null;
                            byte[] obj = null;
                            //read args
                            //parameter n
                            n = org.omg.CosNaming.NameHelper.read (_input);
                            //parameter obj
                            obj = com.fensalor.naming.ins.ext.EncodedValueHelper.read (_input);

                            this.rebind_value (n, obj);

                            _out = handler.createReply ();

                        }
                    catch (org.omg.CosNaming.NamingContextPackage.NotFound _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.CannotProceed _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.InvalidName _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (_out, _exception);
                        }
                    break;
                }

       // fensalor/com/NamingExt/JNamingContext/to_string
            case 2:
                {
                    // to_string turns a Name into its string form, written with write_string once
                    // the reply exists; InvalidName is the only exception handled.
                    try
                        {
                            org.omg.CosNaming.NameComponent[] n = null;
                            String _result = null;
                            //read args
                            //parameter n
                            n = org.omg.CosNaming.NameHelper.read (_input);
                            _result = this.to_string (n);

                            _out = handler.createReply ();

                            //write output
                            _out.write_string (_result);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.InvalidName _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (_out, _exception);
                        }
                    break;
                }

       // fensalor/com/NamingExt/JNamingContext/to_name
            case 3:
                {
                    // to_name does the reverse of to_string. It reads the string through
                    // StringNameHelper and writes the resulting NameComponent array with
                    // NameHelper.
                    try
                        {
                            String sn = null;
                            org.omg.CosNaming.NameComponent[] _result = null;
                            //read args
                            //parameter sn
                            sn = org.omg.CosNaming.NamingContextExtPackage.StringNameHelper.read (_input);
                            _result = this.to_name (sn);

                            _out = handler.createReply ();

                            //write output
                            org.omg.CosNaming.NameHelper.write (_out, _result);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.InvalidName _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (_out, _exception);
                        }
                    break;
                }

       // fensalor/com/NamingExt/JNamingContext/to_url
            case 4:
                {
                    // The address is read before the string name, matching the parameter order of
                    // to_url(addr, sn). Swapping the two reads would pass the name as the address
                    // without any error.
                    try
                        {
                            String addr = null;
                            String sn = null;
                            String _result = null;
                            //read args
                            //parameter addr
                            addr = org.omg.CosNaming.NamingContextExtPackage.AddressHelper.read (_input);
                            //parameter sn
                            sn = org.omg.CosNaming.NamingContextExtPackage.StringNameHelper.read (_input);
                            _result = this.to_url (addr, sn);

                            _out = handler.createReply ();

                            //write output
                            _out.write_string (_result);
                        }
                    catch (org.omg.CosNaming.NamingContextExtPackage.InvalidAddress _exception)
                        {
                            // InvalidAddress comes from NamingContextExtPackage rather than
                            // NamingContextPackage, so it uses that package's helper.
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextExtPackage.InvalidAddressHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.InvalidName _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (_out, _exception);
                        }
                    break;
                }

       // fensalor/com/NamingExt/JNamingContext/resolve_str
            case 5:
                {
                    // resolve_str resolves a string name directly and writes the found reference
                    // with ObjectHelper. It handles the same three exceptions as resolve.
                    try
                        {
                            String sn = null;
                            org.omg.CORBA.Object _result = null;
                            //read args
                            //parameter sn
                            sn = org.omg.CosNaming.NamingContextExtPackage.StringNameHelper.read (_input);
                            _result = this.resolve_str (sn);

                            _out = handler.createReply ();

                            //write output
                            org.omg.CORBA.ObjectHelper.write (_out, _result);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.NotFound _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.CannotProceed _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.InvalidName _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (_out, _exception);
                        }
                    break;
                }

       // IDL:omg.org/CosNaming/NamingContext/bind:1.0
            case 6:
                {
                    // bind reads a Name and an untyped object reference. Like bind_value, it also
                    // catches AlreadyBound, giving four possible exception replies.
                    try
                        {
                            org.omg.CosNaming.NameComponent[] n = null;
                            org.omg.CORBA.Object obj = null;
                            //read args
                            //parameter n
                            n = org.omg.CosNaming.NameHelper.read (_input);
                            //parameter obj
                            obj = org.omg.CORBA.ObjectHelper.read (_input);

                            this.bind (n, obj);

                            _out = handler.createReply ();

                        }
                    catch (org.omg.CosNaming.NamingContextPackage.NotFound _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.CannotProceed _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.InvalidName _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.AlreadyBound _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.write (_out, _exception);
                        }
                    break;
                }

       // IDL:omg.org/CosNaming/NamingContext/bind_context:1.0
            case 7:
                {
                    // The second argument is read with NamingContextHelper instead of
                    // ObjectHelper, so it is narrowed to NamingContext while unmarshalling, and a
                    // reference of another type fails there, before bind_context runs.
                    try
                        {
                            org.omg.CosNaming.NameComponent[] n = null;
                            org.omg.CosNaming.NamingContext obj = null;
                            //read args
                            //parameter n
                            n = org.omg.CosNaming.NameHelper.read (_input);
                            //parameter obj
                            obj = org.omg.CosNaming.NamingContextHelper.read (_input);

                            this.bind_context (n, obj);

                            _out = handler.createReply ();

                        }
                    catch (org.omg.CosNaming.NamingContextPackage.NotFound _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.CannotProceed _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.InvalidName _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.AlreadyBound _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.write (_out, _exception);
                        }
                    break;
                }

       // IDL:omg.org/CosNaming/NamingContext/rebind:1.0
            case 8:
                {
                    // rebind unmarshals like bind and catches the same exceptions except
                    // AlreadyBound.
                    try
                        {
                            org.omg.CosNaming.NameComponent[] n = null;
                            org.omg.CORBA.Object obj = null;
                            //read args
                            //parameter n
                            n = org.omg.CosNaming.NameHelper.read (_input);
                            //parameter obj
                            obj = org.omg.CORBA.ObjectHelper.read (_input);

                            this.rebind (n, obj);

                            _out = handler.createReply ();

                        }
                    catch (org.omg.CosNaming.NamingContextPackage.NotFound _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.CannotProceed _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.InvalidName _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (_out, _exception);
                        }
                    break;
                }

       // IDL:omg.org/CosNaming/NamingContext/rebind_context:1.0
            case 9:
                {
                    // rebind_context pairs rebind's three exceptions with the NamingContext-typed
                    // argument read that bind_context uses.
                    try
                        {
                            org.omg.CosNaming.NameComponent[] n = null;
                            org.omg.CosNaming.NamingContext obj = null;
                            //read args
                            //parameter n
                            n = org.omg.CosNaming.NameHelper.read (_input);
                            //parameter obj
                            obj = org.omg.CosNaming.NamingContextHelper.read (_input);

                            this.rebind_context (n, obj);

                            _out = handler.createReply ();

                        }
                    catch (org.omg.CosNaming.NamingContextPackage.NotFound _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.CannotProceed _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.InvalidName _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (_out, _exception);
                        }
                    break;
                }

       // IDL:omg.org/CosNaming/NamingContext/resolve:1.0
            case 10:
                {
                    // This case follows the example above. The name "resolve" maps to 10, one Name
                    // is read, the servant returns a reference, and ObjectHelper writes it after
                    // the normal reply is created.
                    try
                        {
                            org.omg.CosNaming.NameComponent[] n = null;
                            org.omg.CORBA.Object _result = null;
                            //read args
                            //parameter n
                            n = org.omg.CosNaming.NameHelper.read (_input);
                            _result = this.resolve (n);

                            _out = handler.createReply ();

                            //write output
                            org.omg.CORBA.ObjectHelper.write (_out, _result);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.NotFound _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.CannotProceed _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.InvalidName _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (_out, _exception);
                        }
                    break;
                }

       // IDL:omg.org/CosNaming/NamingContext/unbind:1.0
            case 11:
                {
                    // unbind reads only a Name and sends an empty reply when it succeeds.
                    try
                        {
                            org.omg.CosNaming.NameComponent[] n = null;
                            //read args
                            //parameter n
                            n = org.omg.CosNaming.NameHelper.read (_input);
                            this.unbind (n);

                            _out = handler.createReply ();

                        }
                    catch (org.omg.CosNaming.NamingContextPackage.NotFound _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.CannotProceed _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.InvalidName _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (_out, _exception);
                        }
                    break;
                }

       // IDL:omg.org/CosNaming/NamingContext/list:1.0
            case 12:
                {
                    // No naming exception is caught for list, so there is no try block. The
                    // holders start empty and the servant fills them as out parameters. The reply
                    // carries the binding list first and the iterator second.
                    int how_many = 0;
                    org.omg.CosNaming.BindingListHolder bl = new org.omg.CosNaming.BindingListHolder ();
                    org.omg.CosNaming.BindingIteratorHolder bi = new org.omg.CosNaming.BindingIteratorHolder ();
                    //read args
                    //parameter how_many
                    how_many = _input.read_ulong ();
                    this.list (how_many, bl, bi);

                    _out = handler.createReply ();

                    //write output
                    org.omg.CosNaming.BindingListHelper.write (_out, bl.value);
                    org.omg.CosNaming.BindingIteratorHelper.write (_out, bi.value);
                    break;
                }

       // IDL:omg.org/CosNaming/NamingContext/new_context:1.0
            case 13:
                {
                    // new_context takes no arguments and catches nothing; the reply holds only the
                    // returned NamingContext reference.
                    org.omg.CosNaming.NamingContext _result = null;
                    _result = this.new_context ();

                    _out = handler.createReply ();

                    //write output
                    org.omg.CosNaming.NamingContextHelper.write (_out, _result);
                    break;
                }

       // IDL:omg.org/CosNaming/NamingContext/bind_new_context:1.0
            case 14:
                {
                    // bind_new_context reads a Name and returns the new context it binds there.
                    // AlreadyBound appears second among the catches, which does not change
                    // dispatch because the exception types are unrelated.
                    try
                        {
                            org.omg.CosNaming.NameComponent[] n = null;
                            org.omg.CosNaming.NamingContext _result = null;
                            //read args
                            //parameter n
                            n = org.omg.CosNaming.NameHelper.read (_input);
                            _result = this.bind_new_context (n);

                            _out = handler.createReply ();

                            //write output
                            org.omg.CosNaming.NamingContextHelper.write (_out, _result);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.NotFound _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.AlreadyBound _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.CannotProceed _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write (_out, _exception);
                        }
                    catch (org.omg.CosNaming.NamingContextPackage.InvalidName _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (_out, _exception);
                        }
                    break;
                }

       // IDL:omg.org/CosNaming/NamingContext/destroy:1.0
            case 15:
                {
                    // destroy takes no arguments, and NotEmpty is the only exception turned into
                    // an exception reply.
                    try
                        {
                            this.destroy ();

                            _out = handler.createReply ();

                        }
                    catch (org.omg.CosNaming.NamingContextPackage.NotEmpty _exception)
                        {
                            _out = handler.createExceptionReply ();
                            org.omg.CosNaming.NamingContextPackage.NotEmptyHelper.write (_out, _exception);
                        }
                    break;
                }

            // An entry added to _methods without a matching case ends up here and fails with
            // BAD_OPERATION, like an unknown name.
            default:
                throw new org.omg.CORBA.BAD_OPERATION (0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
            }

        // _out is set whenever a case breaks, because both the success path and every catch assign
        // either a normal or an exception reply.
        return _out;
    }

    public String[] _all_interfaces (org.omg.PortableServer.POA poa, byte[] objectId)
    {
        // A copy is returned so callers cannot change the shared ID list.
        return (String[])__ids.clone ();
    }

    public JNamingContext _this ()
    {
        // Gets the reference for this servant from the POA and narrows it through
        // JNamingContextHelper, which takes the local instanceof path or wraps the delegate in a
        // stub.
        return JNamingContextHelper.narrow (super._this_object ());
    }

    public JNamingContext _this (org.omg.CORBA.ORB orb)
    {
        return JNamingContextHelper.narrow (super._this_object (orb));
    }

}
