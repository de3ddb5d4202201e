/*
 * A servant that serves JNamingContext requests by forwarding each operation, unchanged and with
 * the same exceptions, to a JNamingContextOperations delegate, so the implementation need not
 * extend the POA skeleton. The delegate is read on every call and can be swapped with
 * _delegate(..). A POA given at construction overrides the one that _default_POA would otherwise
 * return.
 */
package com.fensalor.naming.ins.ext;


/**
 * Tie form: forwards every operation to a separate JNamingContextOperations object instead of
 * requiring the implementation to extend JNamingContextPOA.
 */
public class JNamingContextPOATie extends JNamingContextPOA
{

  // Constructors

  public JNamingContextPOATie ( com.fensalor.naming.ins.ext.JNamingContextOperations delegate ) {
      // No POA is kept here, so _default_POA falls back to the skeleton's default.
      this._impl = delegate;
  }
  /**
   * Keeping the POA makes _default_POA return it instead of the inherited default.
   */
  public JNamingContextPOATie ( com.fensalor.naming.ins.ext.JNamingContextOperations delegate , org.omg.PortableServer.POA poa ) {
      this._impl = delegate;
      this._poa      = poa;
  }
  public com.fensalor.naming.ins.ext.JNamingContextOperations _delegate() {
      return this._impl;
  }
  /**
   * Replaces the target of all later forwarded calls; calls already running inside the old
   * delegate finish there.
   */
  public void _delegate (com.fensalor.naming.ins.ext.JNamingContextOperations delegate ) {
      this._impl = delegate;
  }
  public org.omg.PortableServer.POA _default_POA() {
      // A null POA, as left by the one-argument constructor, means the inherited default applies.
      if(_poa != null) {
          return _poa;
      }
      else {
          return super._default_POA();
      }
  }
  /**
   * The serialized value bytes reach the delegate as received, and the tie adds no checks.
   */
  public void bind_value (org.omg.CosNaming.NameComponent[] n, byte[] value) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName, org.omg.CosNaming.NamingContextPackage.AlreadyBound
  {
    _impl.bind_value(n, value);
  } // bind_value

  public void rebind_value (org.omg.CosNaming.NameComponent[] n, byte[] obj) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName
  {
    _impl.rebind_value(n, obj);
  } // rebind_value

  /**
   * The string conversions to_string, to_name and to_url are forwarded like every other operation,
   * so their rules are the delegate's.
   */
  public String to_string (org.omg.CosNaming.NameComponent[] n) throws org.omg.CosNaming.NamingContextPackage.InvalidName
  {
    return _impl.to_string(n);
  } // to_string

  public org.omg.CosNaming.NameComponent[] to_name (String sn) throws org.omg.CosNaming.NamingContextPackage.InvalidName
  {
    return _impl.to_name(sn);
  } // to_name

  public String to_url (String addr, String sn) throws org.omg.CosNaming.NamingContextExtPackage.InvalidAddress, org.omg.CosNaming.NamingContextPackage.InvalidName
  {
    return _impl.to_url(addr, sn);
  } // to_url

  /**
   * resolve_str takes a stringified name, and parsing and lookup are left to the delegate.
   */
  public org.omg.CORBA.Object resolve_str (String sn) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName
  {
    return _impl.resolve_str(sn);
  } // resolve_str

  public void bind (org.omg.CosNaming.NameComponent[] n, org.omg.CORBA.Object obj) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName, org.omg.CosNaming.NamingContextPackage.AlreadyBound
  {
    _impl.bind(n, obj);
  } // bind

  public void bind_context (org.omg.CosNaming.NameComponent[] n, org.omg.CosNaming.NamingContext nc) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName, org.omg.CosNaming.NamingContextPackage.AlreadyBound
  {
    _impl.bind_context(n, nc);
  } // bind_context

  public void rebind (org.omg.CosNaming.NameComponent[] n, org.omg.CORBA.Object obj) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName
  {
    _impl.rebind(n, obj);
  } // rebind

  public void rebind_context (org.omg.CosNaming.NameComponent[] n, org.omg.CosNaming.NamingContext nc) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName
  {
    _impl.rebind_context(n, nc);
  } // rebind_context

  public org.omg.CORBA.Object resolve (org.omg.CosNaming.NameComponent[] n) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName
  {
    return _impl.resolve(n);
  } // resolve

  public void unbind (org.omg.CosNaming.NameComponent[] n) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName
  {
    _impl.unbind(n);
  } // unbind

  /**
   * The holders are passed straight through, so the delegate must fill bl and bi itself.
   */
  public void list (int how_many, org.omg.CosNaming.BindingListHolder bl, org.omg.CosNaming.BindingIteratorHolder bi)
  {
    _impl.list(how_many, bl, bi);
  } // list

  /**
   * The new context comes from the delegate; the tie does not activate or register anything.
   */
  public org.omg.CosNaming.NamingContext new_context ()
  {
    return _impl.new_context();
  } // new_context

  /**
   * Returns whatever context the delegate creates and binds.
   */
  public org.omg.CosNaming.NamingContext bind_new_context (org.omg.CosNaming.NameComponent[] n) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.AlreadyBound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName
  {
    return _impl.bind_new_context(n);
  } // bind_new_context

  /**
   * NotEmpty from the delegate reaches the caller unchanged.
   */
  public void destroy () throws org.omg.CosNaming.NamingContextPackage.NotEmpty
  {
    _impl.destroy();
  } // destroy

  /**
   * Set by every constructor and by _delegate; every forwarding method reads it on each call.
   */
  private com.fensalor.naming.ins.ext.JNamingContextOperations _impl;
  /**
   * Null unless the two-argument constructor was used.
   */
  private org.omg.PortableServer.POA _poa;

} // class JNamingContextPOATie
