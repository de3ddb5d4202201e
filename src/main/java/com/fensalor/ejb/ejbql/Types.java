/*
 * Classifies the Java types of EJB-QL operands by comparing identity against Class constants,
 * treating each primitive and its wrapper as the same kind. Numeric membership is decided by a set
 * filled in the static initializer, which admits byte and short in both forms as well as int,
 * long, float and double.
 */
package com.fensalor.ejb.ejbql;

import java.util.Vector;

/**
 * EJB-QL语言常用的数据类型.
 */
final class Types {

    static final Class STRING_OBJECT_TYPE = String.class;
    static final Class INTEGER_PRIMITIVE_TYPE = Integer.TYPE;
    static final Class INTEGER_OBJECT_TYPE = Integer.class;
    static final Class LONG_PRIMITIVE_TYPE = Long.TYPE;
    static final Class LONG_OBJECT_TYPE = Long.class;
    static final Class FLOAT_PRIMITIVE_TYPE = Float.TYPE;
    static final Class FLOAT_OBJECT_TYPE = Float.class;
    static final Class DOUBLE_PRIMITIVE_TYPE = Double.TYPE;
    static final Class DOUBLE_OBJECT_TYPE = Double.class;
    static final Class BOOLEAN_PRIMITIVE_TYPE = Boolean.TYPE;
    static final Class BOOLEAN_OBJECT_TYPE = Boolean.class;

    /**
     * Filled once when the class loads; Vector.contains compares with equals, which is identity
     * for Class, and a null argument simply returns false.
     */
    private static Vector numericTypes = new Vector();

    /**
     * Only String itself counts, so char, Character and other CharSequence types are not string
     * types here.
     */
    public static boolean isStringType(Class c) {
        return c == STRING_OBJECT_TYPE;
    }

    public static boolean isIntegerType(Class c) {
        return (c == INTEGER_PRIMITIVE_TYPE || c == INTEGER_OBJECT_TYPE);
    }

    public static boolean isLongType(Class c) {
        return (c == LONG_PRIMITIVE_TYPE || c == LONG_OBJECT_TYPE);
    }

    public static boolean isFloatType(Class c) {
        return (c == FLOAT_PRIMITIVE_TYPE || c == FLOAT_OBJECT_TYPE);
    }

    public static boolean isDoubleType(Class c) {
        return (c == DOUBLE_PRIMITIVE_TYPE || c == DOUBLE_OBJECT_TYPE);
    }

    public static boolean isBooleanType(Class c) {
        return (c == BOOLEAN_PRIMITIVE_TYPE || c == BOOLEAN_OBJECT_TYPE);
    }

    public static boolean isNumericType(Class c) {
        return numericTypes.contains(c);
    }

    static {
        numericTypes.add(INTEGER_PRIMITIVE_TYPE);
        numericTypes.add(INTEGER_OBJECT_TYPE);
        numericTypes.add(LONG_PRIMITIVE_TYPE);
        numericTypes.add(LONG_OBJECT_TYPE);
        numericTypes.add(FLOAT_PRIMITIVE_TYPE);
        numericTypes.add(FLOAT_OBJECT_TYPE);
        numericTypes.add(DOUBLE_PRIMITIVE_TYPE);
        numericTypes.add(DOUBLE_OBJECT_TYPE);
        numericTypes.add(Byte.TYPE);
        numericTypes.add(Byte.class);
        numericTypes.add(Short.TYPE);
        numericTypes.add(Short.class);
    }
}
