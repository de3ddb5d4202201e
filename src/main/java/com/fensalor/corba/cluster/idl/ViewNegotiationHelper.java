/*
 * Marshals the ViewNegotiation struct to and from CORBA streams and Any values, and builds its
 * TypeCode on first use. read and write must use the same field order: the view id as an IDL
 * unsigned long, then the load balance policy, then the node list, each handled by that field's
 * own helper. insert and the Holder both take the TypeCode from type(), which builds it once and
 * caches it in a static field.
 */
package com.fensalor.corba.cluster.idl;

/**
 * The ViewNegotiationHelper class, a helper class for 'ViewNegotiation' idl struct type.
 */
abstract public class ViewNegotiationHelper {

  /**
   * Repository id used both for the struct TypeCode and for the recursive placeholder returned
   * during construction.
   */
  private static String _id = "IDL:fensalor.com/Cluster/ViewNegotiation/ViewNegotiation:1.0";
  /**
   * Cached struct TypeCode, null until the first call to type() finishes building it.
   */
  private static org.omg.CORBA.TypeCode __typeCode = null;
  /**
   * True only while type() is building the TypeCode, so that a nested call coming from a member's
   * helper can be detected.
   */
  private static boolean __active = false;

  public static void insert(org.omg.CORBA.Any a, com.fensalor.corba.cluster.idl.ViewNegotiation that) {
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream();
    a.type(type());
    write(out, that);
    // Loads the bytes just written back into the Any as its value, decoded with the same struct
    // TypeCode.
    a.read_value(out.create_input_stream(), type());
  }

  public static com.fensalor.corba.cluster.idl.ViewNegotiation extract(org.omg.CORBA.Any a) {
    return read(a.create_input_stream());
  }

  public static synchronized org.omg.CORBA.TypeCode type() {
    if (__typeCode == null) {
      synchronized (org.omg.CORBA.TypeCode.class) {
        if (__typeCode == null) {
          // A re-entrant call during construction, such as a member type whose TypeCode refers
          // back to this struct, gets a recursive TypeCode by repository id instead of looping
          // forever.
          if (__active) return org.omg.CORBA.ORB.init().create_recursive_tc ( _id );
          __active = true;

          int _memberCount = 3;
          org.omg.CORBA.StructMember[] _members = null;
          _members = new org.omg.CORBA.StructMember[_memberCount]; // 3

          org.omg.CORBA.TypeCode _tcOf_members0 = null;

          // view_id
          _tcOf_members0 = org.omg.CORBA.ORB.init().get_primitive_tc ( org.omg.CORBA.TCKind.tk_ulong );
          // IDL unsigned long maps to Java int, so a view id above 2147483647 reads back negative
          // in Java even though the same 32 bits travel on the wire.
          _tcOf_members0 = org.omg.CORBA.ORB.init().create_alias_tc( 
            com.fensalor.corba.cluster.idl.ViewIdHelper.id(), "ViewId", _tcOf_members0);
          _members[0] = new org.omg.CORBA.StructMember( 
            "view_id", _tcOf_members0, null);

          // load_balance_policy
          _tcOf_members0 = com.fensalor.corba.cluster.idl.LoadBalancePolicyValueHelper.type();
          _members[1] = new org.omg.CORBA.StructMember( 
            "load_balance_policy", _tcOf_members0, null);

          // node_list
          _tcOf_members0 = com.fensalor.corba.cluster.idl.ClusterNodeHelper.type();
          // A bound of 0 makes node_list an unbounded sequence, which is then wrapped in the
          // ClusterNodeList alias.
          _tcOf_members0 = org.omg.CORBA.ORB.init().create_sequence_tc( 0, _tcOf_members0 );
          _tcOf_members0 = org.omg.CORBA.ORB.init().create_alias_tc( 
            com.fensalor.corba.cluster.idl.ClusterNodeListHelper.id(), "ClusterNodeList", _tcOf_members0);
          _members[2] = new org.omg.CORBA.StructMember( 
            "node_list", _tcOf_members0, null);
          __typeCode = org.omg.CORBA.ORB.init().create_struct_tc(id(), "ViewNegotiation", _members);
          __active = false;
        }
      }
    }
    return __typeCode;
  }

  public static String id() {
    return _id;
  }

  public static com.fensalor.corba.cluster.idl.ViewNegotiation read(org.omg.CORBA.portable.InputStream istream) {
    com.fensalor.corba.cluster.idl.ViewNegotiation value = new com.fensalor.corba.cluster.idl.ViewNegotiation();
    // Reads in exactly the order write emits; changing the order in one method and not the other
    // would misread every later field.
    value.view_id = istream.read_ulong();
    value.load_balance_policy = com.fensalor.corba.cluster.idl.LoadBalancePolicyValueHelper.read(istream);
    value.node_list = com.fensalor.corba.cluster.idl.ClusterNodeListHelper.read(istream);
    return value;
  }

  public static void write(org.omg.CORBA.portable.OutputStream ostream, com.fensalor.corba.cluster.idl.ViewNegotiation value) {
    ostream.write_ulong(value.view_id);
    com.fensalor.corba.cluster.idl.LoadBalancePolicyValueHelper.write(ostream, value.load_balance_policy);
    com.fensalor.corba.cluster.idl.ClusterNodeListHelper.write(ostream, value.node_list);
  }

}
