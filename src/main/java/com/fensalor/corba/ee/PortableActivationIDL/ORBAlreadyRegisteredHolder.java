/*
 * Streamable holder for an ORBAlreadyRegistered exception instance; the ORB fills value through
 * _read and sends it through _write, both forwarding to ORBAlreadyRegisteredHelper, and _type
 * returns that helper's TypeCode.
 */
package com.fensalor.corba.ee.PortableActivationIDL;

/**
 * The ORBAlreadyRegisteredHolder class, a Holder class for 'ORBAlreadyRegistered' idl exception type.
 *
 */
public final class ORBAlreadyRegisteredHolder implements org.omg.CORBA.portable.Streamable {

  public com.fensalor.corba.ee.PortableActivationIDL.ORBAlreadyRegistered value = null;

  /**
   * A holder made this way has a null value until _read or the caller fills it.
   */
  public ORBAlreadyRegisteredHolder() {}

  public ORBAlreadyRegisteredHolder(com.fensalor.corba.ee.PortableActivationIDL.ORBAlreadyRegistered initialValue) {
    this.value = initialValue;
  }

  public void _read(org.omg.CORBA.portable.InputStream i) {
    this.value = com.fensalor.corba.ee.PortableActivationIDL.ORBAlreadyRegisteredHelper.read(i);
  }

  public void _write(org.omg.CORBA.portable.OutputStream o) {
    com.fensalor.corba.ee.PortableActivationIDL.ORBAlreadyRegisteredHelper.write(o, this.value);
  }

  public org.omg.CORBA.TypeCode _type() {
    return com.fensalor.corba.ee.PortableActivationIDL.ORBAlreadyRegisteredHelper.type();
  }

}
