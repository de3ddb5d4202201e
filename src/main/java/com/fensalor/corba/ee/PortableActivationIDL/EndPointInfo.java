package com.fensalor.corba.ee.PortableActivationIDL;

/**
 * The EndPointInfo class, for 'EndPointInfo' idl struct type.
 *
 */
public final class EndPointInfo implements org.omg.CORBA.portable.IDLEntity {

  public String endpointType = null;
  /**
   * The port is kept as a plain int, and no range check is made.
   */
  public int port = 0;

  public EndPointInfo() {}

  public EndPointInfo(String endpointType, int port) {
    this.endpointType = endpointType;
    this.port = port;
  }

}
