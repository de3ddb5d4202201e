/*
 * Streamable holder for a Locator object reference; LocatorHelper supplies all marshalling and the
 * TypeCode, and the holder only keeps the current reference in value.
 */
package com.fensalor.corba.ee.PortableActivationIDL;

/**
 * The LocatorHolder class, a Holder class for 'Locator' idl interface type.
 *
 */
public final class LocatorHolder implements org.omg.CORBA.portable.Streamable {

  public com.fensalor.corba.ee.PortableActivationIDL.Locator value = null;

  public LocatorHolder() {}

  public LocatorHolder(com.fensalor.corba.ee.PortableActivationIDL.Locator initialValue) {
    // Stored as given, with no copy made and no null check.
    this.value = initialValue;
  }

  public void _read(org.omg.CORBA.portable.InputStream i) {
    this.value = com.fensalor.corba.ee.PortableActivationIDL.LocatorHelper.read(i);
  }

  public void _write(org.omg.CORBA.portable.OutputStream o) {
    com.fensalor.corba.ee.PortableActivationIDL.LocatorHelper.write(o, this.value);
  }

  public org.omg.CORBA.TypeCode _type() {
    return com.fensalor.corba.ee.PortableActivationIDL.LocatorHelper.type();
  }

}
