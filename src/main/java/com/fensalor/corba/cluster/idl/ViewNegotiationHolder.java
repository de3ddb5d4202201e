/*
 * Streamable wrapper that lets the ORB read or write a ViewNegotiation through its public value
 * field, with ViewNegotiationHelper doing all marshalling and supplying the TypeCode.
 */
package com.fensalor.corba.cluster.idl;

/**
 * The ViewNegotiationHolder class, a Holder class for 'ViewNegotiation' idl struct type.
 *
 */
public final class ViewNegotiationHolder implements org.omg.CORBA.portable.Streamable {

  public com.fensalor.corba.cluster.idl.ViewNegotiation value = null;

  public ViewNegotiationHolder() {}

  public ViewNegotiationHolder(com.fensalor.corba.cluster.idl.ViewNegotiation initialValue) {
    value = initialValue;
  }

  public void _read(org.omg.CORBA.portable.InputStream i) {
    // Replaces value with a newly read struct rather than updating the existing one.
    value = com.fensalor.corba.cluster.idl.ViewNegotiationHelper.read(i);
  }

  public void _write(org.omg.CORBA.portable.OutputStream o) {
    com.fensalor.corba.cluster.idl.ViewNegotiationHelper.write(o, value);
  }

  public org.omg.CORBA.TypeCode _type() {
    return com.fensalor.corba.cluster.idl.ViewNegotiationHelper.type();
  }

}
