/*
 * Streamable holder for an Activator reference: the ORB fills value through _read and sends it
 * through _write, both handled by ActivatorHelper, and _type reports the helper's TypeCode.
 */
package com.fensalor.corba.ee.PortableActivationIDL;

/**
 * The ActivatorHolder class, a Holder class for 'Activator' idl interface type.
 *
 */
public final class ActivatorHolder implements org.omg.CORBA.portable.Streamable {

  /**
   * Null until set by a constructor, by _read or directly by the caller.
   */
  public com.fensalor.corba.ee.PortableActivationIDL.Activator value = null;

  public ActivatorHolder() {}

  public ActivatorHolder(com.fensalor.corba.ee.PortableActivationIDL.Activator initialValue) {
    this.value = initialValue;
  }

  public void _read(org.omg.CORBA.portable.InputStream i) {
    this.value = com.fensalor.corba.ee.PortableActivationIDL.ActivatorHelper.read(i);
  }

  public void _write(org.omg.CORBA.portable.OutputStream o) {
    com.fensalor.corba.ee.PortableActivationIDL.ActivatorHelper.write(o, this.value);
  }

  public org.omg.CORBA.TypeCode _type() {
    return com.fensalor.corba.ee.PortableActivationIDL.ActivatorHelper.type();
  }

}
