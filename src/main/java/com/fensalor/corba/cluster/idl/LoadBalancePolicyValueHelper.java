/*
 * Marshals LoadBalancePolicyValue as an IDL enum whose TypeCode lists the member names in the same
 * order as the integer values.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class LoadBalancePolicyValueHelper {

	private static String _id = "IDL:fensalor.com/Cluster/LoadBalancePolicyValue:1.0";
	private static TypeCode __typeCode = null;

	public static void insert(Any a, LoadBalancePolicyValue s) {
		OutputStream out = a.create_output_stream();
		Any a2 = a;
		a2.type(type());
		write(out, s);
		a2.read_value(out.create_input_stream(), type());
	}

	public static LoadBalancePolicyValue extract(Any a) {
		// No type check is made, so the Any must already hold a policy value.
		return read(a.create_input_stream());
	}

	synchronized public static org.omg.CORBA.TypeCode type() {
		if (__typeCode == null) {
			// The name order must match the integer constants, because the wire carries only the
			// position.
			__typeCode = ORB.init().create_enum_tc(id(),"LoadBalancePolicyValue", new String[] {"STICKY", "ROUND_ROBIN", "RANDOM", "WEIGHTED"});
		}
		return __typeCode;
	}

	public static String id() {
		return _id;
	}

	public static LoadBalancePolicyValue read(InputStream istream) {
		// A 32-bit value is mapped back through from_int, so an unknown value fails with
		// BAD_PARAM.
		return LoadBalancePolicyValue.from_int(istream.read_long());
	}

	public static void write(OutputStream ostream, LoadBalancePolicyValue value) {
		ostream.write_long(value.value());
    }
}
