/*
 * Wraps a BadServerDefinition exception instance in a Streamable so the ORB can marshal it; _read,
 * _write and _type each forward to BadServerDefinitionHelper and add no logic of their own.
 */
package com.fensalor.corba.ee.PortableActivationIDL;

/**
 * The BadServerDefinitionHolder class, a Holder class for 'BadServerDefinition' idl exception type.
 *
 */
public final class BadServerDefinitionHolder implements org.omg.CORBA.portable.Streamable {

  public com.fensalor.corba.ee.PortableActivationIDL.BadServerDefinition value = null;

  public BadServerDefinitionHolder() {}

  public BadServerDefinitionHolder(com.fensalor.corba.ee.PortableActivationIDL.BadServerDefinition initialValue) {
    this.value = initialValue;
  }

  public void _read(org.omg.CORBA.portable.InputStream i) {
    this.value = com.fensalor.corba.ee.PortableActivationIDL.BadServerDefinitionHelper.read(i);
  }

  public void _write(org.omg.CORBA.portable.OutputStream o) {
    // Whatever value holds, null included, is handed unchanged to the helper, so set value before
    // writing.
    com.fensalor.corba.ee.PortableActivationIDL.BadServerDefinitionHelper.write(o, this.value);
  }

  public org.omg.CORBA.TypeCode _type() {
    return com.fensalor.corba.ee.PortableActivationIDL.BadServerDefinitionHelper.type();
  }

}
