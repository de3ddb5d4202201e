package com.fensalor.corba.rmi.generator;

import java.util.HashMap;
import java.util.Map;

/**
 * A Java type as RMI-IIOP sees it. The full type code is one kind bit (low 24 bits) plus
 * category bits: 0x1000000 primitive, 0x2000000 compound, 0x4000000 class, 0x8000000 interface,
 * 0x10000000 special class, 0x20000000 special interface.
 * <p>
 * Kind bits: 0x1 void, 0x2 boolean, 0x4 byte, 0x8 char, 0x10 short, 0x20 int, 0x40 long,
 * 0x80 float, 0x100 double, 0x200 String, 0x400 any (Object, Serializable...), 0x800 CORBA
 * object, 0x1000 java.rmi.Remote, 0x2000 remote interface, 0x4000 abstract interface,
 * 0x8000 non-conforming interface, 0x10000 value, 0x20000 remote implementation,
 * 0x40000 non-conforming class, 0x80000 array.
 * <p>
 * Types are kept in a per-thread table while a stub or tie is generated; removeTypes() ends a
 * generation.
 */
public class Type {

    private static final ThreadLocal<Map<Class, Type>> types =
        new ThreadLocal<Map<Class, Type>>() {
            protected Map<Class, Type> initialValue() {
                return new HashMap<Class, Type>();
            }
        };

    protected Class classDef;
    protected int fullTypeCode;
    protected boolean destroyed = false;
    private String signature;
    private String idlName;

    protected Type(Class c, int fullTypeCode) {
        this.classDef = c;
        this.fullTypeCode = fullTypeCode;
    }

    /**
     * Returns the type of a class, made and registered on first use.
     */
    public static Type makeType(Class c) {
        Type t = getType(c);
        if (t != null)
            return t;
        if (c.isPrimitive())
            return forPrimitive(c);
        if (c.isArray())
            return ArrayType.forArray(c);
        return CompoundType.forCompound(c);
    }

    protected static Type getType(Class c) {
        return types.get().get(c);
    }

    protected static void putType(Class c, Type t) {
        types.get().put(c, t);
    }

    /**
     * Drops every type this thread made, releasing their references.
     */
    public static void removeTypes() {
        Map<Class, Type> map = types.get();
        for (Type t : map.values().toArray(new Type[map.size()]))
            t.destroy();
        map.clear();
    }

    private static Type forPrimitive(Class c) {
        int code;
        String sig, idl;
        if (c == void.class)         { code = 0x1;   sig = "V"; idl = "void"; }
        else if (c == boolean.class) { code = 0x2;   sig = "Z"; idl = "boolean"; }
        else if (c == byte.class)    { code = 0x4;   sig = "B"; idl = "octet"; }
        else if (c == char.class)    { code = 0x8;   sig = "C"; idl = "wchar"; }
        else if (c == short.class)   { code = 0x10;  sig = "S"; idl = "short"; }
        else if (c == int.class)     { code = 0x20;  sig = "I"; idl = "long"; }
        else if (c == long.class)    { code = 0x40;  sig = "J"; idl = "long long"; }
        else if (c == float.class)   { code = 0x80;  sig = "F"; idl = "float"; }
        else                         { code = 0x100; sig = "D"; idl = "double"; }
        Type t = new Type(c, code | 0x1000000);
        t.setSignature(sig);
        t.setIDLName(idl);
        putType(c, t);
        return t;
    }

    /**
     * True when every bit of the mask is set in the full type code.
     */
    public boolean isType(int typeCodeMask) {
        return (fullTypeCode & typeCodeMask) == typeCodeMask;
    }

    /** The kind bit of the type (low 24 bits). */
    public int getTypeCode() {
        return fullTypeCode & 0xFFFFFF;
    }

    public int getFullTypeCode() {
        return fullTypeCode;
    }

    public boolean isPrimitive() {
        return isType(0x1000000);
    }

    public boolean isCompound() {
        return isType(0x2000000);
    }

    public boolean isInterface() {
        return classDef != null && classDef.isInterface();
    }

    public Class getClassDef() {
        return classDef;
    }

    /** The Java class name. */
    public String getName() {
        return classDef.getName();
    }

    /** The scoped IDL name, e.g. "a::b::C". */
    public String getIDLName() {
        return idlName;
    }

    protected void setIDLName(String idlName) {
        this.idlName = idlName;
    }

    /** The JVM descriptor, e.g. "I" or "Ljava/lang/String;". */
    public String getSignature() {
        return signature;
    }

    protected void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * The repository ID: IDL-style for CORBA objects, RMI-style (hash 0) for other types.
     */
    public String getRepositoryID() {
        if (isType(0x800) && classDef != org.omg.CORBA.Object.class)
            return "IDL:" + classDef.getName().replace('.', '/') + ":1.0";
        return "RMI:" + classDef.getName() + ":0000000000000000";
    }

    /** Slots (stack words) a value takes: 2 for long and double, 0 for void, else 1. */
    public int getSize() {
        if (classDef == long.class || classDef == double.class)
            return 2;
        if (classDef == void.class)
            return 0;
        return 1;
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof Type))
            return false;
        return classDef != null && classDef == ((Type) obj).classDef;
    }

    public int hashCode() {
        return classDef == null ? 0 : classDef.hashCode();
    }

    protected void destroy() {
        destroyed = true;
    }
}
