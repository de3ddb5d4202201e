/*
 * Streamable holder for a sequence of ORBPortInfo structs stored as a Java array, with
 * ORBPortInfoListHelper handling the reading, the writing and the TypeCode.
 */
package com.fensalor.corba.ee.PortableActivationIDL;

/**
 * The ORBPortInfoListHolder class, a Holder class for 'ORBPortInfoList' idl sequence type.
 *
 */
public final class ORBPortInfoListHolder implements org.omg.CORBA.portable.Streamable {

  public com.fensalor.corba.ee.PortableActivationIDL.ORBPortInfo[] value = null;

  public ORBPortInfoListHolder() {}

  public ORBPortInfoListHolder(com.fensalor.corba.ee.PortableActivationIDL.ORBPortInfo[] initialValue) {
    this.value = initialValue;
  }

  public void _read(org.omg.CORBA.portable.InputStream i) {
    // Replaces the array with the one the helper decodes; the old array is neither reused nor
    // resized.
    this.value = com.fensalor.corba.ee.PortableActivationIDL.ORBPortInfoListHelper.read(i);
  }

  public void _write(org.omg.CORBA.portable.OutputStream o) {
    com.fensalor.corba.ee.PortableActivationIDL.ORBPortInfoListHelper.write(o, this.value);
  }

  public org.omg.CORBA.TypeCode _type() {
    return com.fensalor.corba.ee.PortableActivationIDL.ORBPortInfoListHelper.type();
  }

}
