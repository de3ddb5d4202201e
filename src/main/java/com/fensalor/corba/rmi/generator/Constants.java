/*
 * Resolves, once per class load, reflective handles to the CORBA, RMI-IIOP and project methods
 * that generated code calls, and shares them as package-private static finals across the generator
 * package. The Class constants come first: static initialisers run in declaration order, so each
 * is set before the static block reads it to build a getMethod lookup. The block then fills every
 * Method field, and later code only reads them. Each lookup goes through public API types with
 * Class.getMethod, so each target must be public, on the named class or one of its supertypes.
 */
package com.fensalor.corba.rmi.generator;

import java.lang.reflect.Method;

/**
 * Classes and methods the stub and tie generator emits calls to. The methods are looked up once;
 * a failed lookup stops class initialisation with NoSuchMethodError.
 */
final class Constants {

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private Constants() {}

    /**
     * A shared zero-length parameter-type array; with no elements it cannot be altered, so all
     * callers can safely share it.
     */
    static final Class[] NO_ARGS = new Class[0];

    /**
     * These must stay above the static block, because Java rejects a static block that reads a
     * static field by simple name before its declaration.
     */
    static final Class java_lang_String = String.class;
    static final Class java_lang_Object = Object.class;
    static final Class java_lang_Throwable = Throwable.class;
    static final Class java_rmi_Remote = java.rmi.Remote.class;
    static final Class java_rmi_RemoteException = java.rmi.RemoteException.class;
    static final Class java_rmi_ServerException = java.rmi.ServerException.class;
    static final Class java_rmi_UnexpectedException = java.rmi.UnexpectedException.class;
    static final Class java_io_Serializable = java.io.Serializable.class;
    static final Class javax_rmi_CORBA_Tie = javax.rmi.CORBA.Tie.class;
    static final Class CORBA_Object = org.omg.CORBA.Object.class;
    static final Class CORBA_ORB = org.omg.CORBA.ORB.class;
    /**
     * The CORBA 2.3 ORB is kept apart from the base ORB because set_delegate is looked up on this
     * subclass.
     */
    static final Class CORBA_2_3_ORB = org.omg.CORBA_2_3.ORB.class;
    static final Class CORBA_SystemException = org.omg.CORBA.SystemException.class;
    static final Class CORBA_BAD_OPERATION = org.omg.CORBA.BAD_OPERATION.class;
    static final Class CORBA_BAD_PARAM = org.omg.CORBA.BAD_PARAM.class;
    static final Class CORBA_portable_InputStream = org.omg.CORBA.portable.InputStream.class;
    static final Class CORBA_portable_OutputStream = org.omg.CORBA.portable.OutputStream.class;
    /**
     * The 2.3 portable streams are needed for the value-type calls: write_value(Serializable,
     * Class), read_value(Class) and read_abstract_interface are looked up on these, not on the
     * base streams.
     */
    static final Class CORBA_2_3_portable_InputStream = org.omg.CORBA_2_3.portable.InputStream.class;
    static final Class CORBA_2_3_portable_OutputStream = org.omg.CORBA_2_3.portable.OutputStream.class;
    static final Class CORBA_portable_ResponseHandler = org.omg.CORBA.portable.ResponseHandler.class;
    static final Class CORBA_portable_ServantObject = org.omg.CORBA.portable.ServantObject.class;
    static final Class CORBA_portable_RemarshalException = org.omg.CORBA.portable.RemarshalException.class;
    static final Class CORBA_portable_ApplicationException = org.omg.CORBA.portable.ApplicationException.class;
    static final Class CORBA_portable_UnknownException = org.omg.CORBA.portable.UnknownException.class;
    static final Class CORBA_portable_ObjectImpl = org.omg.CORBA.portable.ObjectImpl.class;
    static final Class PortableServer_POA = org.omg.PortableServer.POA.class;
    /**
     * The POA operations are looked up on POAOperations rather than on POA.
     */
    static final Class PortableServer_POAOperations = org.omg.PortableServer.POAOperations.class;
    static final Class PortableServer_Servant = org.omg.PortableServer.Servant.class;
    static final Class javax_rmi_CORBA_Util = javax.rmi.CORBA.Util.class;
    static final Class javax_rmi_CORBA_Stub = javax.rmi.CORBA.Stub.class;
    static final Class javax_rmi_PortableRemoteObject = javax.rmi.PortableRemoteObject.class;
    /**
     * The parameter type of deactivate_object, which takes the object id as a byte array.
     */
    static final Class BYTE_ARRAY_CLASS = byte[].class;

    /**
     * Blank finals: each must be assigned exactly once in the static block, and the catch ending
     * in a throw is what lets the compiler accept them as definitely assigned.
     */
    static final Method _String__equals;
    static final Method _ObjectImpl___orb;
    static final Method _ObjectImpl___request;
    static final Method _ObjectImpl___invoke;
    static final Method _ObjectImpl___releaseReply;
    static final Method _ObjectImpl___servant_preinvoke;
    static final Method _ObjectImpl___servant_postinvoke;
    static final Method _Util__copyObject;
    static final Method _Util__copyObjects;
    static final Method _Util__isLocal;
    static final Method _Util__mapSystemException;
    static final Method _Util__wrapException;
    static final Method _Util__writeAny;
    static final Method _Util__readAny;
    static final Method _Util__writeRemoteObject;
    static final Method _Util__writeAbstractObject;
    static final Method _Util__writeValueOpt;
    static final Method _Util__readValueOpt;
    static final Method _OutputStream__write_boolean;
    static final Method _OutputStream__write_octet;
    static final Method _OutputStream__write_wchar;
    static final Method _OutputStream__write_short;
    static final Method _OutputStream__write_long;
    static final Method _OutputStream__write_longlong;
    static final Method _OutputStream__write_float;
    static final Method _OutputStream__write_double;
    static final Method _OutputStream__write_string;
    static final Method _OutputStream__write_Object;
    static final Method _OutputStream__write_value;
    static final Method _InputStream__read_boolean;
    static final Method _InputStream__read_octet;
    static final Method _InputStream__read_wchar;
    static final Method _InputStream__read_short;
    static final Method _InputStream__read_long;
    static final Method _InputStream__read_longlong;
    static final Method _InputStream__read_float;
    static final Method _InputStream__read_double;
    static final Method _InputStream__read_string;
    static final Method _InputStream__read_Object;
    static final Method _InputStream__read_Object_Class;
    static final Method _InputStream__read_value;
    static final Method _InputStream__read_abstract_interface;
    static final Method _ApplicationException__getInputStream;
    static final Method _ApplicationException__getId;
    static final Method _ResponseHandler__createReply;
    static final Method _ResponseHandler__createExceptionReply;
    static final Method _Servant___poa;
    static final Method _Servant___orb;
    static final Method _Servant___this_object;
    static final Method _POAOperations__servant_to_id;
    static final Method _POAOperations__deactivate_object;
    static final Method _ORB_2_3__set_delegate;
    static final Method _PortableRemoteObject__narrow;

    static {
        try {
            // The equals(Object) overload, so the lookup passes Object as its parameter type, not
            // String.
            _String__equals = java_lang_String.getMethod("equals", java_lang_Object);
            _ObjectImpl___orb = CORBA_portable_ObjectImpl.getMethod("_orb");
            // The _request overload taking the operation name and a boolean flag.
            _ObjectImpl___request = CORBA_portable_ObjectImpl.getMethod("_request", java_lang_String, boolean.class);
            _ObjectImpl___invoke = CORBA_portable_ObjectImpl.getMethod("_invoke", CORBA_portable_OutputStream);
            _ObjectImpl___releaseReply = CORBA_portable_ObjectImpl.getMethod("_releaseReply", CORBA_portable_InputStream);
            // Takes the operation name and the expected servant type as a Class.
            _ObjectImpl___servant_preinvoke = CORBA_portable_ObjectImpl.getMethod("_servant_preinvoke", java_lang_String, Class.class);
            _ObjectImpl___servant_postinvoke = CORBA_portable_ObjectImpl.getMethod("_servant_postinvoke", CORBA_portable_ServantObject);
            _Util__copyObject = javax_rmi_CORBA_Util.getMethod("copyObject", java_lang_Object, CORBA_ORB);
            // copyObjects takes an Object array, so its parameter type is the array class, not
            // Object.
            _Util__copyObjects = javax_rmi_CORBA_Util.getMethod("copyObjects", Object[].class, CORBA_ORB);
            _Util__isLocal = javax_rmi_CORBA_Util.getMethod("isLocal", javax_rmi_CORBA_Stub);
            _Util__mapSystemException = javax_rmi_CORBA_Util.getMethod("mapSystemException", CORBA_SystemException);
            _Util__wrapException = javax_rmi_CORBA_Util.getMethod("wrapException", java_lang_Throwable);
            _Util__writeAny = javax_rmi_CORBA_Util.getMethod("writeAny", CORBA_portable_OutputStream, java_lang_Object);
            _Util__readAny = javax_rmi_CORBA_Util.getMethod("readAny", CORBA_portable_InputStream);
            _Util__writeRemoteObject = javax_rmi_CORBA_Util.getMethod("writeRemoteObject", CORBA_portable_OutputStream, java_lang_Object);
            _Util__writeAbstractObject = javax_rmi_CORBA_Util.getMethod("writeAbstractObject", CORBA_portable_OutputStream, java_lang_Object);
            // These two come from the project's own Util class in com.fensalor.corba.rmi, not from
            // javax.rmi.CORBA.Util, so renaming or changing the parameters of writeValueOpt or
            // readValueOpt there makes this lookup fail and the class fail to load.
            _Util__writeValueOpt = com.fensalor.corba.rmi.Util.class.getMethod("writeValueOpt", CORBA_portable_OutputStream, java_io_Serializable);
            _Util__readValueOpt = com.fensalor.corba.rmi.Util.class.getMethod("readValueOpt", CORBA_portable_InputStream);
            _OutputStream__write_boolean = CORBA_portable_OutputStream.getMethod("write_boolean", boolean.class);
            _OutputStream__write_octet = CORBA_portable_OutputStream.getMethod("write_octet", byte.class);
            _OutputStream__write_wchar = CORBA_portable_OutputStream.getMethod("write_wchar", char.class);
            _OutputStream__write_short = CORBA_portable_OutputStream.getMethod("write_short", short.class);
            // Under the IDL mapping a long is a Java int and a longlong a Java long, so write_long
            // is looked up with int.class and write_longlong with long.class.
            _OutputStream__write_long = CORBA_portable_OutputStream.getMethod("write_long", int.class);
            _OutputStream__write_longlong = CORBA_portable_OutputStream.getMethod("write_longlong", long.class);
            _OutputStream__write_float = CORBA_portable_OutputStream.getMethod("write_float", float.class);
            _OutputStream__write_double = CORBA_portable_OutputStream.getMethod("write_double", double.class);
            _OutputStream__write_string = CORBA_portable_OutputStream.getMethod("write_string", java_lang_String);
            _OutputStream__write_Object = CORBA_portable_OutputStream.getMethod("write_Object", CORBA_Object);
            _OutputStream__write_value = CORBA_2_3_portable_OutputStream.getMethod("write_value", java_io_Serializable, Class.class);
            // Readers take no arguments, so these lookups pass no parameter types and pick the
            // no-argument overload.
            _InputStream__read_boolean = CORBA_portable_InputStream.getMethod("read_boolean");
            _InputStream__read_octet = CORBA_portable_InputStream.getMethod("read_octet");
            _InputStream__read_wchar = CORBA_portable_InputStream.getMethod("read_wchar");
            _InputStream__read_short = CORBA_portable_InputStream.getMethod("read_short");
            _InputStream__read_long = CORBA_portable_InputStream.getMethod("read_long");
            _InputStream__read_longlong = CORBA_portable_InputStream.getMethod("read_longlong");
            _InputStream__read_float = CORBA_portable_InputStream.getMethod("read_float");
            _InputStream__read_double = CORBA_portable_InputStream.getMethod("read_double");
            _InputStream__read_string = CORBA_portable_InputStream.getMethod("read_string");
            _InputStream__read_Object = CORBA_portable_InputStream.getMethod("read_Object");
            // A second handle for the read_Object overload that takes the expected Class; it is
            // distinct from the no-argument read_Object above.
            _InputStream__read_Object_Class = CORBA_portable_InputStream.getMethod("read_Object", Class.class);
            _InputStream__read_value = CORBA_2_3_portable_InputStream.getMethod("read_value", Class.class);
            _InputStream__read_abstract_interface = CORBA_2_3_portable_InputStream.getMethod("read_abstract_interface");
            _ApplicationException__getInputStream = CORBA_portable_ApplicationException.getMethod("getInputStream");
            _ApplicationException__getId = CORBA_portable_ApplicationException.getMethod("getId");
            // Both reply factories are looked up without parameters.
            _ResponseHandler__createReply = CORBA_portable_ResponseHandler.getMethod("createReply");
            _ResponseHandler__createExceptionReply = CORBA_portable_ResponseHandler.getMethod("createExceptionReply");
            _Servant___poa = PortableServer_Servant.getMethod("_poa");
            _Servant___orb = PortableServer_Servant.getMethod("_orb");
            _Servant___this_object = PortableServer_Servant.getMethod("_this_object");
            _POAOperations__servant_to_id = PortableServer_POAOperations.getMethod("servant_to_id", PortableServer_Servant);
            _POAOperations__deactivate_object = PortableServer_POAOperations.getMethod("deactivate_object", BYTE_ARRAY_CLASS);
            // set_delegate takes a plain Object, so the lookup passes Object as the parameter
            // type.
            _ORB_2_3__set_delegate = CORBA_2_3_ORB.getMethod("set_delegate", java_lang_Object);
            _PortableRemoteObject__narrow = javax_rmi_PortableRemoteObject.getMethod("narrow", java_lang_Object, Class.class);
        } catch (NoSuchMethodException e) {
            // Because NoSuchMethodError is an Error, class initialisation throws it as it is,
            // without wrapping it in ExceptionInInitializerError; any later use of the class then
            // fails with NoClassDefFoundError. The message of the failed lookup is kept.
            throw new NoSuchMethodError(e.getMessage());
        }
    }
}
