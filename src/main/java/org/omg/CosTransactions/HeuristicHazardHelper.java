/*
 * Marshals the field-less HeuristicHazard exception to and from CORBA streams and Any values. On
 * the wire the exception is only its repository id string: write emits it, and read consumes it
 * and then returns a new instance. insert and extract go through write and read, and type lazily
 * builds the one shared exception type code that insert sets on the Any.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class HeuristicHazardHelper
{
    private static String _id = "IDL:omg.org/CosTransactions/HeuristicHazard:1.0";
    private static TypeCode __typeCode = null;
    /**
     * True only while the type code is being built, so a re-entrant type() call gets a recursive
     * type code instead of recursing.
     */
    private static boolean __active = false;

    public static void insert(Any any, HeuristicHazard heuristichazard)
    {
        OutputStream outputstream = any.create_output_stream();
        any.type(type());
        write(outputstream, heuristichazard);
        // read_value loads the bytes just written back into the Any along with the type code,
        // replacing what it held before.
        any.read_value(outputstream.create_input_stream(), type());
    }

    public static HeuristicHazard extract(Any any)
    {
        return read(any.create_input_stream());
    }

    public static synchronized TypeCode type()
    {
        if(__typeCode == null)
            synchronized(TypeCode.class)
            {
                if(__typeCode == null)
                {
                    if(__active)
                        return ORB.init().create_recursive_tc(_id);
                    __active = true;
                    StructMember structmember[] = new StructMember[0];
                    TypeCode typecode = null;
                    typecode = ORB.init().create_exception_tc(HeuristicHazardHelper.id(), "HeuristicHazard", structmember);
                    __typeCode = typecode;
                    __active = false;
                }
            }
        return __typeCode;
    }

    public static String id()
    {
        return _id;
    }

    public static HeuristicHazard read(InputStream inputstream)
    {
        HeuristicHazard heuristichazard = new HeuristicHazard();
        // The id string is consumed and dropped; with an empty member list nothing else follows
        // it.
        inputstream.read_string();
        return heuristichazard;
    }

    public static void write(OutputStream outputstream, HeuristicHazard heuristichazard)
    {
        outputstream.write_string(id());
    }

    public HeuristicHazardHelper()
    {
    }

}
