/*
 * Every ORB operation here throws a NO_IMPLEMENT made by none(), so any call into this class fails
 * at once, unlike a working ORB; only the constructor and objectReferenceCreated complete, and the
 * latter hands its IOR back unchanged.
 */
package com.sun.corba.se.internal.Interceptors;

import com.sun.corba.se.internal.core.IOR;
import com.sun.corba.se.internal.core.ServerRequest;
import com.sun.corba.se.internal.core.ServerResponse;
import com.sun.corba.se.internal.ior.ObjectKey;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Stand-in for the class of the same name of the JDK 1.4 ORB (com.sun.corba.se.internal / connection /
 * interceptor), which this JVM does not have. Only the members that corba/plugin/sun/orb14 calls; the
 * orb14 plugin is never chosen here (ORBFactory picks orb15 when openjdk-orb is present).
 * openjdk-orb carries a class of this name as an empty JDK 8 shell, without these members; the
 * stand-ins jar comes first on the compile class path.
 */
public class PIORB extends com.sun.corba.se.internal.core.ORB {

    private static NO_IMPLEMENT none() {
        return new NO_IMPLEMENT("JDK 1.4 ORB not available");
    }

    public PIORB() {
    }

    /** Hook for each object reference the ORB creates. */
    protected IOR objectReferenceCreated(IOR ior) {
        return ior;
    }

    public ServerResponse process(ServerRequest request) { throw none(); }
    public IOR locate(ObjectKey key) { throw none(); }
    protected void startingDispatch() { throw none(); }
    protected void finishedDispatch() { throw none(); }
    protected ServerResponse handleThrowableDuringServerDispatch(ServerRequest request,
        Throwable t, org.omg.CORBA.CompletionStatus status) { throw none(); }
    public void register_initial_reference(String name, org.omg.CORBA.Object obj)
        throws org.omg.CORBA.ORBPackage.InvalidName { throw none(); }
    public void setPersistentServerId(int id) { throw none(); }
    public void setPersistentServerPort(int port) { throw none(); }
    public org.omg.CORBA.portable.InputStream newInputStream(byte[] data, int size) { throw none(); }
    public org.omg.CORBA.portable.OutputStream newOutputStream() { throw none(); }

    // org.omg.CORBA.ORB
    protected void set_parameters(String[] args, java.util.Properties props) { throw none(); }
    protected void set_parameters(java.applet.Applet app, java.util.Properties props) { throw none(); }
    public String[] list_initial_services() { throw none(); }
    public org.omg.CORBA.Object resolve_initial_references(String name)
        throws org.omg.CORBA.ORBPackage.InvalidName { throw none(); }
    public String object_to_string(org.omg.CORBA.Object obj) { throw none(); }
    /**
     * A working ORB turns an IOR or corbaloc string into an object reference here; this one throws
     * instead.
     */
    public org.omg.CORBA.Object string_to_object(String str) { throw none(); }
    public org.omg.CORBA.NVList create_list(int count) { throw none(); }
    public org.omg.CORBA.NamedValue create_named_value(String s, org.omg.CORBA.Any any, int flags) { throw none(); }
    public org.omg.CORBA.ExceptionList create_exception_list() { throw none(); }
    public org.omg.CORBA.ContextList create_context_list() { throw none(); }
    public org.omg.CORBA.Context get_default_context() { throw none(); }
    public org.omg.CORBA.Environment create_environment() { throw none(); }
    public org.omg.CORBA.portable.OutputStream create_output_stream() { throw none(); }
    public void send_multiple_requests_oneway(org.omg.CORBA.Request[] req) { throw none(); }
    public void send_multiple_requests_deferred(org.omg.CORBA.Request[] req) { throw none(); }
    public boolean poll_next_response() { throw none(); }
    public org.omg.CORBA.Request get_next_response() { throw none(); }
    public org.omg.CORBA.TypeCode get_primitive_tc(org.omg.CORBA.TCKind kind) { throw none(); }
    public org.omg.CORBA.TypeCode create_struct_tc(String id, String name, org.omg.CORBA.StructMember[] members) { throw none(); }
    public org.omg.CORBA.TypeCode create_union_tc(String id, String name, org.omg.CORBA.TypeCode discriminator_type, org.omg.CORBA.UnionMember[] members) { throw none(); }
    public org.omg.CORBA.TypeCode create_enum_tc(String id, String name, String[] members) { throw none(); }
    public org.omg.CORBA.TypeCode create_alias_tc(String id, String name, org.omg.CORBA.TypeCode original_type) { throw none(); }
    public org.omg.CORBA.TypeCode create_exception_tc(String id, String name, org.omg.CORBA.StructMember[] members) { throw none(); }
    public org.omg.CORBA.TypeCode create_interface_tc(String id, String name) { throw none(); }
    public org.omg.CORBA.TypeCode create_string_tc(int bound) { throw none(); }
    public org.omg.CORBA.TypeCode create_wstring_tc(int bound) { throw none(); }
    public org.omg.CORBA.TypeCode create_sequence_tc(int bound, org.omg.CORBA.TypeCode element_type) { throw none(); }
    public org.omg.CORBA.TypeCode create_recursive_sequence_tc(int bound, int offset) { throw none(); }
    public org.omg.CORBA.TypeCode create_array_tc(int length, org.omg.CORBA.TypeCode element_type) { throw none(); }
    /**
     * Like every other org.omg.CORBA.ORB method in this class, this throws rather than making an
     * Any as a working ORB would.
     */
    public org.omg.CORBA.Any create_any() { throw none(); }
}
