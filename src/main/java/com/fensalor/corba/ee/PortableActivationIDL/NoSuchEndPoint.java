package com.fensalor.corba.ee.PortableActivationIDL;

/**
 * The NoSuchEndPoint class, for 'NoSuchEndPoint' idl exception type.
 *
 */


public final class NoSuchEndPoint extends org.omg.CORBA.UserException {

  public NoSuchEndPoint() {
    super(NoSuchEndPointHelper.id());
  }

  public NoSuchEndPoint(String reason) {
    // The message is the repository ID, then two spaces, then the reason.
    super(NoSuchEndPointHelper.id() + "  " + reason);
  }

}
