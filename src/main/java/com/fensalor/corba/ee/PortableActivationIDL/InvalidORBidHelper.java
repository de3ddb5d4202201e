/*
 * Marshals the InvalidORBid exception, which has no members, and builds its exception TypeCode. On
 * the wire the exception is only its repository id string: write emits id(), and read consumes one
 * string and returns a fresh InvalidORBid. type() builds the TypeCode once from an empty member
 * array and caches it.
 */
package com.fensalor.corba.ee.PortableActivationIDL;

/**
 * The InvalidORBidHelper class, a helper class for 'InvalidORBid' idl exception type.
 *
 */
abstract public class InvalidORBidHelper {

  private static String _id = "IDL:PortableActivationIDL/InvalidORBid:1.0";
  private static org.omg.CORBA.TypeCode __typeCode = null;
  private static boolean __active = false;

  public static void insert(org.omg.CORBA.Any a, com.fensalor.corba.ee.PortableActivationIDL.InvalidORBid that) {
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream();
    a.type(type());
    write(out, that);
    a.read_value(out.create_input_stream(), type());
  }

  public static com.fensalor.corba.ee.PortableActivationIDL.InvalidORBid extract(org.omg.CORBA.Any a) {
    return read(a.create_input_stream());
  }

  public static synchronized org.omg.CORBA.TypeCode type() {
    if (__typeCode == null) {
      synchronized (org.omg.CORBA.TypeCode.class) {
        if (__typeCode == null) {
          // A nested call made while the TypeCode is being built gets a recursive TypeCode by
          // repository id instead of recursing.
          if (__active) return org.omg.CORBA.ORB.init().create_recursive_tc ( _id );
          __active = true;

          org.omg.CORBA.StructMember[] _members = null;
          _members = new org.omg.CORBA.StructMember[0]; // 0

          org.omg.CORBA.TypeCode _tcOf_members0 = null;

          __typeCode = org.omg.CORBA.ORB.init().create_exception_tc(id(), "InvalidORBid", _members);
          __active = false;
        }
      }
    }
    return __typeCode;
  }

  public static String id() {
    return _id;
  }

  public static com.fensalor.corba.ee.PortableActivationIDL.InvalidORBid read(org.omg.CORBA.portable.InputStream istream) {
    // The no-arg constructor is used, so a reason given to the sender's InvalidORBid(String) is
    // not restored; for example, writing new InvalidORBid("x") and reading it back yields an
    // exception whose message is just the repository id.
    com.fensalor.corba.ee.PortableActivationIDL.InvalidORBid value = new com.fensalor.corba.ee.PortableActivationIDL.InvalidORBid();
    // read and discard the repository ID
    istream.read_string();
    return value;
  }

  public static void write(org.omg.CORBA.portable.OutputStream ostream, com.fensalor.corba.ee.PortableActivationIDL.InvalidORBid value) {
    // write the repository ID
    ostream.write_string(id());
  }

}
