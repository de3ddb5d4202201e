package com.fensalor.corba.ee.PortableActivationIDL;

/**
 * The ORBPortInfo class, for 'ORBPortInfo' idl struct type.
 *
 */
public final class ORBPortInfo implements org.omg.CORBA.portable.IDLEntity {

  public String orbId = null;
  /**
   * The port is kept as a plain int, and no range check is made.
   */
  public int port = 0;

  public ORBPortInfo() {}

  public ORBPortInfo(String orbId, int port) {
    this.orbId = orbId;
    this.port = port;
  }

}
