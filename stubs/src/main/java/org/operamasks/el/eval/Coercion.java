/*
 * Stand-in for the outside EL library's type coercions (org.operamasks.el.eval, which can't be
 * had). It hands them to com.sun.el.lang.ELSupport (org.glassfish.web:el-impl:2.2). typeof gives
 * the codes JspRuntime.convert switches on.
 */
package org.operamasks.el.eval;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.el.ELException;

import com.sun.el.lang.ELSupport;

public class Coercion {

    private static final Class[] TYPES = {
        null,
        Boolean.TYPE, Boolean.class, Byte.TYPE, Byte.class, Character.TYPE, Character.class,
        Short.TYPE, Short.class, Integer.TYPE, Integer.class, Long.TYPE, Long.class,
        Float.TYPE, Float.class, Double.TYPE, Double.class,
        String.class, BigInteger.class, BigDecimal.class
    };

    /**
     * 1-16: boolean, Boolean, byte, Byte, char, Character, short, Short, int, Integer, long,
     * Long, float, Float, double, Double; 17 String, 18 BigInteger, 19 BigDecimal, 20 an enum,
     * 21 Object, 0 any other type.
     */
    public static int typeof(Class type) {
        for (int i = 1; i < TYPES.length; i++) {
            if (TYPES[i] == type)
                return i;
        }
        if (type.isEnum())
            return 20;
        if (type == Object.class)
            return 21;
        return 0;
    }

    public static Object coerce(Object v, Class<?> t) throws ELException {
        try {
            return ELSupport.coerceToType(v, t);
        } catch (IllegalArgumentException ex) {
            throw new ELException(ex.getMessage(), ex);
        }
    }

    public static Object coerceToAny(Object v, Class<?> t) throws ELException {
        return coerce(v, t);
    }

    public static String coerceToString(Object v) {
        return ELSupport.coerceToString(v);
    }

    public static Boolean coerceToBoolean(Object v) throws ELException {
        return (Boolean)coerce(v, Boolean.class);
    }

    public static Character coerceToCharacter(Object v) throws ELException {
        return (Character)coerce(v, Character.class);
    }

    public static Byte coerceToByte(Object v) throws ELException {
        return (Byte)coerce(v, Byte.class);
    }

    public static Short coerceToShort(Object v) throws ELException {
        return (Short)coerce(v, Short.class);
    }

    public static int coerceToInt(Object v) throws ELException {
        return coerceToInteger(v).intValue();
    }

    public static Integer coerceToInteger(Object v) throws ELException {
        return (Integer)coerce(v, Integer.class);
    }

    public static Long coerceToLong(Object v) throws ELException {
        return (Long)coerce(v, Long.class);
    }

    public static Float coerceToFloat(Object v) throws ELException {
        return (Float)coerce(v, Float.class);
    }

    public static Double coerceToDouble(Object v) throws ELException {
        return (Double)coerce(v, Double.class);
    }

    public static BigInteger coerceToBigInteger(Object v) throws ELException {
        return (BigInteger)coerce(v, BigInteger.class);
    }

    public static BigDecimal coerceToBigDecimal(Object v) throws ELException {
        return (BigDecimal)coerce(v, BigDecimal.class);
    }

    @SuppressWarnings("unchecked")
    public static <E extends Enum<E>> Enum<E> coerceToEnum(Object v, Class<E> t)
            throws ELException {
        return (Enum<E>)coerce(v, t);
    }
}
