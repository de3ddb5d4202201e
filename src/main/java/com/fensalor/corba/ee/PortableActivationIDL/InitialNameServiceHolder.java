/*
 * Streamable holder for an InitialNameService object reference, letting the ORB read or write it
 * through the public value field while InitialNameServiceHelper handles the encoding and the
 * TypeCode.
 */
package com.fensalor.corba.ee.PortableActivationIDL;

/**
 * The InitialNameServiceHolder class, a Holder class for 'InitialNameService' idl interface type.
 *
 */
public final class InitialNameServiceHolder implements org.omg.CORBA.portable.Streamable {

  public com.fensalor.corba.ee.PortableActivationIDL.InitialNameService value = null;

  public InitialNameServiceHolder() {}

  public InitialNameServiceHolder(com.fensalor.corba.ee.PortableActivationIDL.InitialNameService initialValue) {
    this.value = initialValue;
  }

  public void _read(org.omg.CORBA.portable.InputStream i) {
    // Overwrites value with the reference the helper decodes from the stream.
    this.value = com.fensalor.corba.ee.PortableActivationIDL.InitialNameServiceHelper.read(i);
  }

  public void _write(org.omg.CORBA.portable.OutputStream o) {
    com.fensalor.corba.ee.PortableActivationIDL.InitialNameServiceHelper.write(o, this.value);
  }

  public org.omg.CORBA.TypeCode _type() {
    // The TypeCode comes from the helper, so holder and helper always report the same type.
    return com.fensalor.corba.ee.PortableActivationIDL.InitialNameServiceHelper.type();
  }

}
