/*
 * Marshals the ViewContext struct, whose single view_id member is typed as the ViewId alias over
 * an unsigned 32-bit integer. The client interceptor uses insert to put its current view into an
 * Any before encoding it with the codec.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class ViewContextHelper {

	private static String  _id = "IDL:fensalor.com/Cluster/ViewContext/ViewContext:1.0";
	private static TypeCode __typeCode = null;
	/**
	 * Guards TypeCode construction against re-entry; a nested call returns a recursive TypeCode.
	 */
	private static boolean __active = false;

	public static void insert(Any a, ViewContext s) {
		OutputStream out = a.create_output_stream();
		Any a2 = a;
		a2.type(type());
		write(out, s);
		a2.read_value(out.create_input_stream(), type());
	}

	public static ViewContext extract(Any a) {
		return read(a.create_input_stream());
	}

	synchronized public static org.omg.CORBA.TypeCode type() {
		if (__typeCode == null) {
			synchronized(TypeCode.class) {
				if (__typeCode == null) {
					if (__active) {
						return ORB.init().create_recursive_tc(_id);
					}
					__active = true;
					StructMember[] _members;
					TypeCode _tcOf_members0 = null;
					_tcOf_members0 = ORB.init().get_primitive_tc(TCKind.tk_ulong);
					// The alias is built inline with the same id and name as ViewIdHelper's, so
					// both TypeCodes describe the same type.
					_tcOf_members0 = ORB.init().create_alias_tc(ViewIdHelper.id(),
						"ViewId", _tcOf_members0);
					_members = new StructMember[1];
					_members[0] = new StructMember("view_id", _tcOf_members0, null);
					__typeCode = ORB.init().create_struct_tc(id(),"ViewContext", _members);
					__active = false;
				}
			}
		}
		return __typeCode;
	}

	public static String id() {
		return _id;
	}

	public static ViewContext read(InputStream istream) {
		ViewContext value = new ViewContext();
		// The unsigned wire value fills a signed int, so 3,000,000,000 reads back as
		// -1,294,967,296.
		value.view_id = istream.read_ulong();
		return value;
	}

	public static void write(OutputStream ostream, ViewContext value) {
		ostream.write_ulong(value.view_id);
	}
}
