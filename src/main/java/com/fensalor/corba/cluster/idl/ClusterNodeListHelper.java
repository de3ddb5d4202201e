/*
 * Marshals arrays of ClusterNode as an IDL alias named ClusterNodeList, defined over an unbounded
 * sequence of the struct type that ClusterNodeHelper describes.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class ClusterNodeListHelper {

	private static String _id = "IDL:fensalor.com/Cluster/ClusterNodeList:1.0";
	private static TypeCode __typeCode = null;

	public static void insert(Any a, ClusterNode[] s) {
		OutputStream out = a.create_output_stream();
		Any a2 = a;
		a2.type(type());
		write(out, s);
		a2.read_value(out.create_input_stream(), type());
	}

	public static ClusterNode[] extract(Any a) {
		// No type check is made, so the Any must already hold a node list.
		return read(a.create_input_stream());
	}

	synchronized public static org.omg.CORBA.TypeCode type() {
		if (__typeCode == null) {
			TypeCode _tcOf_members0 = null;
			_tcOf_members0 = com.fensalor.corba.cluster.idl.ClusterNodeHelper.type();
			// A bound of 0 makes the sequence unbounded.
			_tcOf_members0 = ORB.init().create_sequence_tc(0, _tcOf_members0);
			__typeCode = ORB.init().create_alias_tc(id(),"ClusterNodeList",_tcOf_members0);
		}
		return __typeCode;
	}

	public static String id() {
		return _id;
	}

	public static ClusterNode[] read(InputStream istream) {
		ClusterNode value[] = null;
		// The length comes first as a signed 32-bit value, followed by that many node structs; a
		// list of 2 nodes is written as 2 and then two host, port and weight groups. A negative
		// length makes the array allocation throw.
		int _len0 = istream.read_long();
		value = new ClusterNode[_len0];
		for (int _o1 = 0; _o1 < value.length; ++_o1)
			value[_o1] = com.fensalor.corba.cluster.idl.ClusterNodeHelper.read(istream);
		return value;
	}

	public static void write(OutputStream ostream, ClusterNode[] value) {
		ostream.write_long(value.length);
		for (int _i0 = 0; _i0 < value.length; ++_i0)
			com.fensalor.corba.cluster.idl.ClusterNodeHelper.write(ostream, value[_i0]);
	}
}
