/*
 * Streamable holder for a NoSuchEndPoint exception instance, forwarding _read, _write and _type to
 * NoSuchEndPointHelper.
 */
package com.fensalor.corba.ee.PortableActivationIDL;

/**
 * The NoSuchEndPointHolder class, a holder class for 'NoSuchEndPoint' idl exception type.
 *
 */
public final class NoSuchEndPointHolder implements org.omg.CORBA.portable.Streamable {

  /**
   * Null until a constructor, _read or the caller sets it; _write passes it to the helper as it
   * is.
   */
  public com.fensalor.corba.ee.PortableActivationIDL.NoSuchEndPoint value = null;

  public NoSuchEndPointHolder() {}

  public NoSuchEndPointHolder(com.fensalor.corba.ee.PortableActivationIDL.NoSuchEndPoint initialValue) {
    this.value = initialValue;
  }

  public void _read(org.omg.CORBA.portable.InputStream i) {
    // Replaces any earlier exception object with the one decoded from the stream.
    this.value = com.fensalor.corba.ee.PortableActivationIDL.NoSuchEndPointHelper.read(i);
  }

  public void _write(org.omg.CORBA.portable.OutputStream o) {
    com.fensalor.corba.ee.PortableActivationIDL.NoSuchEndPointHelper.write(o, this.value);
  }

  public org.omg.CORBA.TypeCode _type() {
    return com.fensalor.corba.ee.PortableActivationIDL.NoSuchEndPointHelper.type();
  }

}
