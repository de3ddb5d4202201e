/*
 * Streamable holder for one ORBPortInfo struct, an ORB id paired with a port; ORBPortInfoHelper
 * does all of the reading, writing and TypeCode work.
 */
package com.fensalor.corba.ee.PortableActivationIDL;

/**
 * The ORBPortInfoHolder class, a Holder class for 'ORBPortInfo' idl struct type.
 *
 */
public final class ORBPortInfoHolder implements org.omg.CORBA.portable.Streamable {

  public com.fensalor.corba.ee.PortableActivationIDL.ORBPortInfo value = null;

  public ORBPortInfoHolder() {}

  public ORBPortInfoHolder(com.fensalor.corba.ee.PortableActivationIDL.ORBPortInfo initialValue) {
    // The struct is kept by reference, so later edits to its orbId or port change what _write
    // sends.
    this.value = initialValue;
  }

  public void _read(org.omg.CORBA.portable.InputStream i) {
    this.value = com.fensalor.corba.ee.PortableActivationIDL.ORBPortInfoHelper.read(i);
  }

  public void _write(org.omg.CORBA.portable.OutputStream o) {
    com.fensalor.corba.ee.PortableActivationIDL.ORBPortInfoHelper.write(o, this.value);
  }

  public org.omg.CORBA.TypeCode _type() {
    return com.fensalor.corba.ee.PortableActivationIDL.ORBPortInfoHelper.type();
  }

}
