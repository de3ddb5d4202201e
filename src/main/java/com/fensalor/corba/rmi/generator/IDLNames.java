package com.fensalor.corba.rmi.generator;

import java.util.HashSet;
import java.util.Set;

/**
 * Java to IDL name mapping: scoped type names, exception names, boxed array names, repository
 * IDs, and the operation names of remote methods (attributes, overloads, IDL keywords, leading
 * underscores).
 */
public class IDLNames {

    private static final Set<String> keywords = new HashSet<String>();
    static {
        String[] kw = {
            "abstract", "any", "attribute", "boolean", "case", "char", "const", "context",
            "custom", "default", "double", "enum", "exception", "factory", "false", "fixed",
            "float", "in", "inout", "interface", "local", "long", "module", "native", "Object",
            "octet", "oneway", "out", "private", "public", "raises", "readonly", "sequence",
            "short", "string", "struct", "supports", "switch", "TRUE", "truncatable",
            "typedef", "unsigned", "union", "ValueBase", "valuetype", "void", "wchar",
            "wstring"
        };
        for (int i = 0; i < kw.length; i++)
            keywords.add(kw[i].toLowerCase());
    }

    private IDLNames() {}

    /**
     * Replaces every occurrence of from by to.
     */
    public static String replace(String source, String from, String to) {
        StringBuilder buf = new StringBuilder();
        int start = 0, i;
        while ((i = source.indexOf(from, start)) >= 0) {
            buf.append(source, start, i).append(to);
            start = i + from.length();
        }
        buf.append(source.substring(start));
        return buf.toString();
    }

    /**
     * The scoped IDL name of a Java class name: "a.b.C" gives "a::b::C"; an inner class
     * "a.B$C" gives "a::B__C". Boxed IDL entities live in module org::omg::boxedIDL.
     */
    public static String getTypeName(String javaName, boolean boxed) {
        String[] parts = javaName.split("\\.");
        StringBuilder buf = new StringBuilder();
        if (boxed)
            buf.append("org::omg::boxedIDL::");
        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                buf.append("::");
            buf.append(getIdentifier(parts[i].replace("$", "__")));
        }
        return buf.toString();
    }

    /**
     * The IDL exception name of a value type name: a trailing "Exception" becomes "Ex", other
     * names get "Ex" appended ("a::FooException" gives "a::FooEx").
     */
    public static String getExceptionName(String idlName) {
        if (idlName.endsWith("Exception"))
            return idlName.substring(0, idlName.length() - "Exception".length()) + "Ex";
        return idlName + "Ex";
    }

    /**
     * The boxed sequence name of an array: int[][] gives
     * "org::omg::boxedRMI::seq2_long", a.b.C[] gives "org::omg::boxedRMI::a::b::seq1_C".
     */
    public static String getArrayName(Type element, int dimension) {
        String idl = element.getIDLName();
        String module = "", name = idl;
        int i = idl.lastIndexOf("::");
        if (i >= 0) {
            module = idl.substring(0, i + 2);
            name = idl.substring(i + 2);
        }
        return "org::omg::boxedRMI::" + module + "seq" + dimension + "_" + name.replace(' ', '_');
    }

    /**
     * The repository ID of a scoped IDL name: "a::b::C" gives "IDL:a/b/C:1.0".
     */
    public static String getIDLRepositoryID(String idlName) {
        return "IDL:" + replace(idlName, "::", "/") + ":1.0";
    }

    /**
     * An identifier made safe for IDL: a leading underscore gets a "J" before it, and an IDL
     * keyword gets a leading "_".
     */
    static String getIdentifier(String name) {
        if (name.startsWith("_"))
            return "J" + name;
        if (keywords.contains(name.toLowerCase()))
            return "_" + name;
        return name;
    }

    /**
     * Gives every method its IDL operation name. Getters (getX() or boolean isX() without
     * arguments) become "_get_x", setters setX(T) with a matching getter "_set_x"; overloaded
     * names get "__" and their mangled argument types appended.
     */
    public static void setMethodNames(RemoteMethod[] methods) {
        String[] names = new String[methods.length];
        for (int i = 0; i < methods.length; i++) {
            String attr = getAttributeName(methods[i], methods);
            names[i] = attr != null ? attr : getIdentifier(methods[i].getName());
        }
        for (int i = 0; i < methods.length; i++) {
            boolean overloaded = false;
            for (int j = 0; j < methods.length; j++) {
                if (i != j && names[i].equals(names[j]))
                    overloaded = true;
            }
            if (overloaded)
                methods[i].setIDLName(names[i] + getOverloadSuffix(methods[i]));
            else
                methods[i].setIDLName(names[i]);
        }
    }

    private static String getOverloadSuffix(RemoteMethod m) {
        StringBuilder buf = new StringBuilder("__");
        Type[] args = m.getArguments();
        for (int i = 0; i < args.length; i++) {
            if (i > 0)
                buf.append("__");
            buf.append(replace(args[i].getIDLName(), "::", "_").replace(' ', '_'));
        }
        return buf.toString();
    }

    private static String getAttributeName(RemoteMethod m, RemoteMethod[] all) {
        String name = m.getName();
        Class[] params = m.getMethodDef().getParameterTypes();
        Class ret = m.getMethodDef().getReturnType();
        if (params.length == 0 && ret != void.class) {
            if (name.startsWith("get") && name.length() > 3)
                return "_get_" + decapitalize(name.substring(3));
            if (name.startsWith("is") && name.length() > 2 && ret == boolean.class)
                return "_get_" + decapitalize(name.substring(2));
        }
        if (params.length == 1 && ret == void.class && name.startsWith("set") && name.length() > 3) {
            String prop = name.substring(3);
            for (int i = 0; i < all.length; i++) {
                Class[] p = all[i].getMethodDef().getParameterTypes();
                Class r = all[i].getMethodDef().getReturnType();
                String n = all[i].getName();
                if (p.length == 0 && r == params[0] &&
                    (n.equals("get" + prop) || (r == boolean.class && n.equals("is" + prop))))
                    return "_set_" + decapitalize(prop);
            }
        }
        return null;
    }

    /**
     * "Foo" gives "foo"; a name starting with two capitals ("URL") stays as it is.
     */
    private static String decapitalize(String s) {
        if (s.length() > 1 && Character.isUpperCase(s.charAt(0)) && Character.isUpperCase(s.charAt(1)))
            return s;
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }
}
