/*
 * Marshals the ViewId alias, a plain Java int sent as an unsigned 32-bit value, and builds its
 * alias TypeCode once.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class ViewIdHelper {

	private static String  _id = "IDL:fensalor.com/Cluster/ViewId:1.0";
	private static TypeCode __typeCode = null;

	public static void insert(Any a, int s) {
		OutputStream out = a.create_output_stream();
		Any a2 = a;
		a2.type(type());
		write(out, s);
		a2.read_value(out.create_input_stream(), type());
	}

	public static int extract(Any a) {
		return read(a.create_input_stream());
	}

	synchronized public static org.omg.CORBA.TypeCode type() {
		if (__typeCode == null) {
			// The primitive unsigned long TypeCode is wrapped in an alias so that the repository
			// id travels with it.
			__typeCode = ORB.init().get_primitive_tc(TCKind.tk_ulong);
			__typeCode = ORB.init().create_alias_tc(id(),"ViewId",__typeCode);
		}
		return __typeCode;
	}

	public static String id() {
		return _id;
	}

	public static int read(InputStream istream) {
		int value = 0;
		// Reading and writing keep the bit pattern, so an id of -1 goes out as 4,294,967,295 and
		// comes back as -1.
		value = istream.read_ulong();
		return value;
	}

	public static void write(OutputStream ostream, int value) {
		ostream.write_ulong(value);
	}
}
