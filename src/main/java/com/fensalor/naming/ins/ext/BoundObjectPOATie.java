/*
 * Serves an object that implements only BoundObjectOperations, without subclassing the POA base.
 * value() is forwarded to the wrapped _impl, which _delegate(…) can replace at any time, and a POA
 * given to the constructor overrides the default one.
 */
package com.fensalor.naming.ins.ext;

public class BoundObjectPOATie extends BoundObjectPOA
{

    private BoundObjectOperations _impl;
    private org.omg.PortableServer.POA _poa;

    public BoundObjectPOATie (BoundObjectOperations delegate)
    {
        _impl = delegate;
    }

    public BoundObjectPOATie (BoundObjectOperations delegate, org.omg.PortableServer.POA poa)
    {
        _impl = delegate;
        _poa = poa;
    }

    public BoundObjectOperations _delegate ()
    {
        return _impl;
    }

    public void _delegate (BoundObjectOperations delegate)
    {
        _impl = delegate;
    }

    public org.omg.PortableServer.POA _default_POA ()
    {
        // Falls back to the Servant's own default POA when none was passed to the constructor.
        if (_poa != null)
            return _poa;
        else
            return super._default_POA ();
    }

    public byte[] value ( )
    {
        return _impl.value ();
    }

}
