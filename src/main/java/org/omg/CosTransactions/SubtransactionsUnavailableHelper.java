/*
 * Converts SubtransactionsUnavailable to and from CORBA streams and Any values, and builds its
 * exception TypeCode. Because the exception has no members, its stream form is only the repository
 * ID string.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.Any;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TypeCode;

abstract public class SubtransactionsUnavailableHelper {
    private static String _id = "IDL:omg.org/CosTransactions/SubtransactionsUnavailable:1.0";

    /**
     * Encodes into a scratch stream, then loads those bytes into the Any together with the
     * TypeCode.
     */
    public static void insert(Any a, SubtransactionsUnavailable that) {
        org.omg.CORBA.portable.OutputStream out = a.create_output_stream();
        a.type(type());
        write(out, that);
        a.read_value(out.create_input_stream(), type());
    }

    public static SubtransactionsUnavailable extract(Any a) {
        return read(a.create_input_stream());
    }

    private static TypeCode __typeCode = null;
    private static boolean __active = false;

    /**
     * Builds the TypeCode once and caches it; __active marks a build in progress, so a nested call
     * during that build gets a recursive TypeCode naming the ID instead of starting a second
     * build.
     */
    synchronized public static TypeCode type() {
        if (__typeCode == null) {
            synchronized (TypeCode.class) {
                if (__typeCode == null) {
                    if (__active) {
                        return org.omg.CORBA.ORB.init().create_recursive_tc(_id);
                    }
                    __active = true;
                    StructMember[] _members0 = new StructMember[0];
                    TypeCode _tcOf_members0 = null;
                    __typeCode = org.omg.CORBA.ORB.init().create_exception_tc(SubtransactionsUnavailableHelper.id(), "SubtransactionsUnavailable", _members0);
                    __active = false;
                }
            }
        }
        return __typeCode;
    }

    public static String id() {
        return _id;
    }

    public static SubtransactionsUnavailable read(org.omg.CORBA.portable.InputStream istream) {
        SubtransactionsUnavailable value = new SubtransactionsUnavailable();
        // read and discard the repository ID
        istream.read_string();
        return value;
    }

    /**
     * Nothing from value is written, so a reason given to the constructor never reaches the
     * reader; read rebuilds the exception with the bare ID message.
     */
    public static void write(org.omg.CORBA.portable.OutputStream ostream, SubtransactionsUnavailable value) {
        // write the repository ID
        ostream.write_string(id());
    }
}
