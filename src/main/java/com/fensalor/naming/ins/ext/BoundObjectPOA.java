/*
 * Dispatches incoming BoundObject requests on the server side. The ORB passes each operation name
 * to _invoke, which maps it to an index, calls the value() that a subclass supplies, and marshals
 * the returned byte array through EncodedValueHelper. Any other name is rejected with
 * BAD_OPERATION.
 */
package com.fensalor.naming.ins.ext;

public abstract class BoundObjectPOA extends org.omg.PortableServer.Servant
        implements com.fensalor.naming.ins.ext.BoundObjectOperations, org.omg.CORBA.portable.InvokeHandler
{
    /**
     * Maps operation names to switch indices. Only the attribute read "_get_value" is registered,
     * so this dispatcher serves no setter.
     */
    static private java.util.Hashtable _methods = new java.util.Hashtable ();
    static
    {
        _methods.put ("_get_value", new Integer (0));
    }
    private static String[] __ids = {
                    "IDL:fensalor.com/NamingExt/BoundObject:1.0"};

    public org.omg.CORBA.portable.OutputStream _invoke (String method,
                                    org.omg.CORBA.portable.InputStream _input,
                                    org.omg.CORBA.portable.ResponseHandler handler)
    {
        org.omg.CORBA.portable.OutputStream _out = null;
        Integer __method = (Integer)_methods.get (method);
        if (__method == null)
            throw new org.omg.CORBA.BAD_OPERATION (0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);

        switch (__method.intValue ())
            {
       // fensalor/com/NamingExt/BoundObject/_get_value
            case 0:
                {
                    byte[] _result = null;
                    _result = this.value ();

                    // The reply stream is created only after value() returns, so an exception
                    // thrown by the servant leaves _invoke before any reply has been started.
                    _out = handler.createReply ();

                    //write output
                    com.fensalor.naming.ins.ext.EncodedValueHelper.write (_out, _result);
                    break;
                }
            default:
                throw new org.omg.CORBA.BAD_OPERATION (0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
            }

        return _out;
    }

    public String[] _all_interfaces (org.omg.PortableServer.POA poa, byte[] objectId)
    {
        // A copy is returned so callers cannot alter the shared static ID array.
        return (String[])__ids.clone ();
    }

    public BoundObject _this ()
    {
        return BoundObjectHelper.narrow (super._this_object ());
    }

    public BoundObject _this (org.omg.CORBA.ORB orb)
    {
        return BoundObjectHelper.narrow (super._this_object (orb));
    }

}
