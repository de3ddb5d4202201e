package com.fensalor.util.asm;

import com.fensalor.org.objectweb.asm.Type;

/**
 * Class to descriptor conversions for the assemblers.
 */
public final class AsmType {

    private AsmType() {}

    /**
     * The number of local variable slots (and operand stack words) a value of the class takes:
     * 2 for long and double, 0 for void, 1 otherwise.
     */
    public static int getSize(Class c) {
        if (c == long.class || c == double.class)
            return 2;
        if (c == void.class)
            return 0;
        return 1;
    }

    /**
     * Internal name of a class ("java/lang/String"); for an array its descriptor ("[I").
     */
    static String internalName(Class c) {
        return Type.getInternalName(c);
    }

    /**
     * Internal name of a class given by its Java name ("a.b.C" gives "a/b/C").
     */
    static String internalName(String className) {
        return className.replace('.', '/');
    }

    static String descriptor(Class c) {
        return Type.getDescriptor(c);
    }

    static String methodDescriptor(Class returnType, Class[] params) {
        StringBuilder buf = new StringBuilder("(");
        if (params != null) {
            for (int i = 0; i < params.length; i++)
                buf.append(Type.getDescriptor(params[i]));
        }
        buf.append(')');
        buf.append(Type.getDescriptor(returnType));
        return buf.toString();
    }

    static String[] internalNames(Class[] classes) {
        if (classes == null)
            return null;
        String[] names = new String[classes.length];
        for (int i = 0; i < classes.length; i++)
            names[i] = Type.getInternalName(classes[i]);
        return names;
    }

    static String[] internalNames(String[] classNames) {
        if (classNames == null)
            return null;
        String[] names = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++)
            names[i] = internalName(classNames[i]);
        return names;
    }
}
