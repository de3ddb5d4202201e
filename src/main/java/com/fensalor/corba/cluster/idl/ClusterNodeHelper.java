/*
 * Converts ClusterNode values to and from CORBA streams and Any values, and supplies their
 * TypeCode. write and read handle the fields in the order host name, port, weight, and the
 * TypeCode lists the members in that same order. Any field change must therefore be made in all
 * three places alike.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class ClusterNodeHelper {

	private static String _id = "IDL:fensalor.com/Cluster/ClusterNode/ClusterNode:1.0";
	private static TypeCode __typeCode = null;
	/**
	 * Set while the TypeCode is being built, so a re-entrant call gets a recursive TypeCode
	 * instead of recursing without end.
	 */
	private static boolean __active = false;

	public static void insert(Any a, ClusterNode s) {
		OutputStream out = a.create_output_stream();
		Any a2 = a;
		a2.type(type());
		write(out, s);
		// The value is written to a stream made by the Any and then read back into the Any, which
		// leaves the Any holding both the type and the marshalled data.
		a2.read_value(out.create_input_stream(), type());
	}

	public static ClusterNode extract(Any a) {
		// No type check is made, so the Any must already hold a ClusterNode.
		return read(a.create_input_stream());
	}

	synchronized public static org.omg.CORBA.TypeCode type() {
		if (__typeCode == null) {
			synchronized (TypeCode.class) {
				if (__typeCode == null) {
					if (__active) {
						return ORB.init().create_recursive_tc(_id);
					}
					__active = true;
					StructMember[] _members;
					TypeCode _tcOf_members0 = null;
					_tcOf_members0 = ORB.init().create_string_tc(0);
					_members = new StructMember[3];
					_members[0] = new StructMember("host_name", _tcOf_members0, null);
					_tcOf_members0 = ORB.init().get_primitive_tc(TCKind.tk_ushort);
					_members[1] = new StructMember("port", _tcOf_members0, null);
					_tcOf_members0 = ORB.init().get_primitive_tc(TCKind.tk_ushort);
					_members[2] = new StructMember("weight", _tcOf_members0, null);
					__typeCode = ORB.init().create_struct_tc(id(),"ClusterNode", _members);
					__active = false;
				}
			}
		}
		return __typeCode;
	}

	public static String id() {
		return _id;
	}

	public static ClusterNode read(InputStream istream) {
		ClusterNode value = new ClusterNode();
		value.host_name = istream.read_string();
		// Ports and weights are unsigned 16-bit values on the wire but signed shorts here, so a
		// port of 40000 reads back as -25536.
		value.port = istream.read_ushort();
		value.weight = istream.read_ushort();
		return value;
	}

	public static void write(OutputStream ostream, ClusterNode value) {
		ostream.write_string(value.host_name);
		ostream.write_ushort(value.port);
		ostream.write_ushort(value.weight);
	}
}
