/*
 * Streamable holder for a sequence of EndPointInfo structs held as a Java array;
 * EndpointInfoListHelper does the reading, the writing and the TypeCode.
 */
package com.fensalor.corba.ee.PortableActivationIDL;

/**
 * The EndpointInfoListHolder class, a Holder class for 'EndpointInfoList' idl sequence type.
 *
 */
public final class EndpointInfoListHolder implements org.omg.CORBA.portable.Streamable {

  /**
   * Stays null, not an empty array, until something assigns it.
   */
  public com.fensalor.corba.ee.PortableActivationIDL.EndPointInfo[] value = null;

  public EndpointInfoListHolder() {}

  public EndpointInfoListHolder(com.fensalor.corba.ee.PortableActivationIDL.EndPointInfo[] initialValue) {
    // The caller's array is stored by reference, so later changes to its elements show up in what
    // _write sends.
    this.value = initialValue;
  }

  public void _read(org.omg.CORBA.portable.InputStream i) {
    this.value = com.fensalor.corba.ee.PortableActivationIDL.EndpointInfoListHelper.read(i);
  }

  public void _write(org.omg.CORBA.portable.OutputStream o) {
    com.fensalor.corba.ee.PortableActivationIDL.EndpointInfoListHelper.write(o, this.value);
  }

  public org.omg.CORBA.TypeCode _type() {
    return com.fensalor.corba.ee.PortableActivationIDL.EndpointInfoListHelper.type();
  }

}
