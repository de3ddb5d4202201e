/*
 * Streamable holder for one EndPointInfo struct, which carries an endpoint type string and a port;
 * reading, writing and the TypeCode all come from EndPointInfoHelper.
 */
package com.fensalor.corba.ee.PortableActivationIDL;

/**
 * The EndPointInfoHolder class, a Holder class for 'EndPointInfo' idl struct type.
 *
 */
public final class EndPointInfoHolder implements org.omg.CORBA.portable.Streamable {

  public com.fensalor.corba.ee.PortableActivationIDL.EndPointInfo value = null;

  public EndPointInfoHolder() {}

  public EndPointInfoHolder(com.fensalor.corba.ee.PortableActivationIDL.EndPointInfo initialValue) {
    this.value = initialValue;
  }

  public void _read(org.omg.CORBA.portable.InputStream i) {
    // The previous value object is dropped, not modified, so other references to it keep the old
    // endpoint data.
    this.value = com.fensalor.corba.ee.PortableActivationIDL.EndPointInfoHelper.read(i);
  }

  public void _write(org.omg.CORBA.portable.OutputStream o) {
    com.fensalor.corba.ee.PortableActivationIDL.EndPointInfoHelper.write(o, this.value);
  }

  public org.omg.CORBA.TypeCode _type() {
    return com.fensalor.corba.ee.PortableActivationIDL.EndPointInfoHelper.type();
  }

}
