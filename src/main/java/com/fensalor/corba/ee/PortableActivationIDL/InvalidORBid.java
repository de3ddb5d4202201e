package com.fensalor.corba.ee.PortableActivationIDL;

/**
 * The InvalidORBid class, for  'InvalidORBid' idl exception type.
 *
 */
public final class InvalidORBid extends org.omg.CORBA.UserException {

  public InvalidORBid() {
    super(InvalidORBidHelper.id());
  }

  public InvalidORBid(String reason) {
    // The message is the repository ID, then two spaces, then the reason.
    super(InvalidORBidHelper.id() + "  " + reason);
  }

}
