/*
 * Streamable holder for an InvalidORBid exception instance; _read, _write and _type forward to
 * InvalidORBidHelper, so only the repository id travels, not any reason text.
 */
package com.fensalor.corba.ee.PortableActivationIDL;

/**
 * The InvalidORBidHolder class, a Holder class for 'InvalidORBid' idl exception type.
 *
 */
public final class InvalidORBidHolder implements org.omg.CORBA.portable.Streamable {

  public com.fensalor.corba.ee.PortableActivationIDL.InvalidORBid value = null;

  public InvalidORBidHolder() {}

  public InvalidORBidHolder(com.fensalor.corba.ee.PortableActivationIDL.InvalidORBid initialValue) {
    this.value = initialValue;
  }

  public void _read(org.omg.CORBA.portable.InputStream i) {
    // Each read gives a new exception object built from that id alone.
    this.value = com.fensalor.corba.ee.PortableActivationIDL.InvalidORBidHelper.read(i);
  }

  public void _write(org.omg.CORBA.portable.OutputStream o) {
    com.fensalor.corba.ee.PortableActivationIDL.InvalidORBidHelper.write(o, this.value);
  }

  public org.omg.CORBA.TypeCode _type() {
    return com.fensalor.corba.ee.PortableActivationIDL.InvalidORBidHelper.type();
  }

}
