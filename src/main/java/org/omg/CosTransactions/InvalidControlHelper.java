/*
 * Marshals the field-less InvalidControl exception to and from CORBA streams and Any values. On
 * the wire it is nothing but its repository id: write emits the id, and read consumes it and hands
 * back a fresh instance. insert and extract go through that pair, while type builds the exception
 * type code once and keeps it for every later caller.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class InvalidControlHelper
{
    private static String _id = "IDL:omg.org/CosTransactions/InvalidControl:1.0";
    private static TypeCode __typeCode = null;
    /**
     * Marks an in-progress build, so a re-entrant type() call returns a recursive type code
     * instead of looping.
     */
    private static boolean __active = false;

    public static void insert(Any any, InvalidControl invalidcontrol)
    {
        OutputStream outputstream = any.create_output_stream();
        any.type(type());
        write(outputstream, invalidcontrol);
        // The bytes just written are loaded back into the Any under the type code, replacing what
        // it held.
        any.read_value(outputstream.create_input_stream(), type());
    }

    public static InvalidControl extract(Any any)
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
                    typecode = ORB.init().create_exception_tc(InvalidControlHelper.id(), "InvalidControl", structmember);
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

    public static InvalidControl read(InputStream inputstream)
    {
        InvalidControl invalidcontrol = new InvalidControl();
        // Reads and drops the id; no members follow, so the stream is left just past it.
        inputstream.read_string();
        return invalidcontrol;
    }

    public static void write(OutputStream outputstream, InvalidControl invalidcontrol)
    {
        outputstream.write_string(id());
    }

    public InvalidControlHelper()
    {
    }

}
