package com.fensalor.web.jsp.runtime;

import com.fensalor.util.BeanUtils;
import com.fensalor.web.resources.Resources;

import java.beans.IntrospectionException;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.el.ELException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.operamasks.el.eval.Coercion;

/**
 * The <code>JspRuntime</code> class is an utility class provided for
 * supporting JSP standard actions.
 */
public final class JspRuntime {

    /**
     * Used to implements &lt;jsp:getProperty .../&gt; standard action.
     * <p>The request attribute named by <code>name</code> is a bean that has
     * a property with name <code>property</code>, the value of the property
     * is returned.</p>
     * @param context the page context of current JSP page
     * @param name the name of target bean
     * @param property the name of target bean's property
     * @return the property value
     * @throws Exception if any exceptions occurred in the processing
     */
    public static final Object getProperty(PageContext context,
                                           String name, String property)
        throws Exception
    {
        // findAttribute searches the page, request, session and application scopes in that order,
        // so the bean need not be a request attribute.
        Object bean = context.findAttribute(name);
        if (bean==null) {
            throw new JspException(Resources._T("JSPRT_OBJECT_NOT_FOUND", name));
        }
        // An IntrospectionException from this lookup is not caught here and reaches the caller
        // unchanged. A missing getter ends in JSPRT_PROPERTY_NOT_FOUND below.
        Method method = BeanUtils.getReadMethod(bean.getClass(), property);
        if (method != null) {
            try {
                return method.invoke(bean);
            } catch (InvocationTargetException ex) {
                // Unwrap the reflection wrapper so the caller sees the getter's own exception. A
                // throwable that is neither Exception nor Error is wrapped in JspException.
                Throwable t = ex.getTargetException();
                if (t instanceof Exception)
                    throw (Exception)t;
                if (t instanceof Error)
                    throw (Error)t;
                throw new JspException(t);
            }
        }
        throw new JspException(Resources._T("JSPRT_PROPERTY_NOT_FOUND",property));
    }

    /**
     * Used to implements &lt;jsp:setProperty .../&gt; standard action.
     * <p>The request attribute named by <code>name</code> is a bean that has
     * properties whose names map those of request parameters, these property
     * values are set from the corresponding request parameters.</p>
     * @param context the page context of current JSP page
     * @param name the name of target bean
     * @throws Exception if any exceptions occurred in the processing
     */
    public static void setProperties(PageContext context, String name)
            throws Exception {
        Object bean = context.findAttribute(name);
        if (bean == null)
            throw new JspException(Resources._T("JSPRT_OBJECT_NOT_FOUND",name));

        HttpServletRequest req = (HttpServletRequest)context.getRequest();
        // An IntrospectionException ends the loop silently. Properties already set keep their new
        // values.
        try {
            for (Enumeration e=req.getParameterNames(); e.hasMoreElements(); ) {
                String param = (String)e.nextElement();
                String[] old = req.getParameterValues(param);
                // A parameter with no values, or with a single empty value, leaves its property
                // untouched. This matches the JSP rule for property="*".
                if (old != null && old.length != 0 &&
                        !(old.length == 1 && old[0].length() == 0)) {
                    // Parameters with no matching property, or whose property has no setter, are
                    // skipped without error.
                    BeanUtils.BeanProperty property = BeanUtils.getProperty(bean.getClass(), param);
                    if (property != null && property.getWriteMethod() != null)
                        set(bean, property, old);
                }
            }
        } catch (IntrospectionException ex) {}
    }

    /**
     * Used to implements &lt;jsp:setProperty .../&gt; standard action.
     * <p>The request attribute named by <code>name</code> is a bean that has
     * a property with name <code>property</code>, the corresponding request
     * parameter value of the property name <code>param</code> is set to
     * the property.</p>
     * @param context the page context of current JSP page
     * @param name the name of target bean
     * @param property property the name of target bean's property
     * @param param the name of the request parameter
     * @throws Exception if any exceptions occurred in the processing
     */
    public static void setProperty(PageContext context, String name,
                                   String property, String param)
            throws Exception {
        Object bean = context.findAttribute(name);
        if (bean == null)
            throw new JspException(Resources._T("JSPRT_OBJECT_NOT_FOUND",name));

        // Same empty-value rule as setProperties. A missing parameter or a lone empty string
        // leaves the property unchanged rather than setting it to null or zero.
        String[] old = ((HttpServletRequest)context.getRequest()).
            getParameterValues(param);
        if (old == null || old.length == 0 ||
                (old.length == 1 && old[0].length() == 0)) {
            return;
        }
        setProperty(bean, property, old);
    }

    /**
     * Used to implements &lt;jsp:setProperty .../&gt; standard action.
     * <p>The request attribute named by <code>name</code> is a bean that has
     * a property with name <code>property</code>, the <code>value</code> is
     * set to the property.</p>
     * @param context the page context of current JSP page
     * @param name the name of target bean
     * @param property property the name of target bean's property
     * @param value the value of the property
     * @throws Exception if any exceptions occurred in the processing
     */
    public static void setProperty(PageContext context, String name,
                                   String property, Object value)
            throws Exception {
        Object bean = context.findAttribute(name);
        if (bean == null)
            throw new JspException(Resources._T("JSPRT_OBJECT_NOT_FOUND",name));

        setProperty(bean, property, value);
    }

    /**
     * Used to implements &lt;jsp:setProperty .../&gt; standard action.
     * <p>The request attribute named by <code>name</code> is a bean that has
     * a property with name <code>property</code>, the <code>value</code> is
     * set to the property.</p>
     * @param bean the target bean
     * @param property property the name of target bean's property
     * @param value the value of the property
     * @throws Exception if any exceptions occurred in the processing
     */
    public static void setProperty(Object bean, String property, Object value)
            throws Exception {
        try {
            // A real bean property wins over a Map entry of the same name. The Map fallback is
            // used only when introspection finds no property.
            BeanUtils.BeanProperty prop = BeanUtils.getProperty(bean.getClass(), property);
            if (prop != null) {
                set(bean, prop, value);
            } else if (bean instanceof Map) {
                // Setting null on a Map removes the key rather than storing a null value.
                if (value == null)
                    ((Map)bean).remove(property);
                else
                    ((Map)bean).put(property, value);
            } else {
                throw new JspException(Resources._T("JSPRT_PROPERTY_NOT_FOUND",
                    property));
            }
        } catch (IntrospectionException ex) {
            // An introspection failure is reported as a missing property, and the original cause
            // is not kept.
            throw new JspException(Resources._T("JSPRT_PROPERTY_NOT_FOUND",
                property));
        }
    }

    /**
     * Applies the value through the property's setter. A String[] aimed at a non-array property is
     * reduced to its first element, and any String is converted to the property type before the
     * call.
     */
    private static final void set(Object bean,
                                  BeanUtils.BeanProperty property,
                                  Object value)
            throws Exception {
        Method method = property.getWriteMethod();
        Class clazz = property.getType();
        if (method == null) {
            throw new JspException(Resources._T("JSPRT_SETTER_NOT_FOUND",
                property.getName()));
        }

        // Request parameters arrive as String[], and a scalar property takes only the first value,
        // so {"5","7"} becomes "5". An empty array yields null.
        if (!clazz.isArray() && value != null && value instanceof String[]) {
            String[] v = (String[])value;
            value = v.length == 0 ? null : v[0];
        }
        if (value instanceof String) {
            // An editor declared on the property descriptor takes precedence over the built-in
            // conversion. It is instantiated fresh on each call and needs a public no-arg
            // constructor.
            Class editorClass = property.getDescriptor().getPropertyEditorClass();
            if (editorClass != null) {
                PropertyEditor editor = (PropertyEditor)editorClass.newInstance();
                editor.setAsText((String)value);
                value = editor.getValue();
            } else {
                value = convert((String)value, clazz);
            }
        }
        try {
            method.invoke(bean, value);
        } catch (InvocationTargetException ex) {
            // Unwrapped the same way as in getProperty, so the setter's own exception reaches the
            // caller.
            Throwable t = ex.getTargetException();
            if (t instanceof Exception) {
                throw (Exception)t;
            } else if (t instanceof Error) {
                throw (Error)t;
            } else {
                throw new JspException(t);
            }
        }
    }

    /**
     * Get the Method used to read bean property.
     * @param clazz the bean class
     * @param property the bean property
     * @return the method or null if not exists
     */
    public static final Method getReadMethod(Class clazz, String property) {
        // Introspection errors are folded into null, so callers cannot tell a failed lookup from
        // an absent property.
        try {
            return BeanUtils.getReadMethod(clazz, property);
        } catch (IntrospectionException e) {}
        return null;
    }

    /**
     * Get the Method used to write bean property.
     * @param clazz the bean class
     * @param property the bean property
     * @return the method or null if not exists
     */
    public static final Method getWriteMethod(Class clazz, String property) {
        try {
            return BeanUtils.getWriteMethod(clazz, property);
        } catch (IntrospectionException e) {}
        return null;
    }

    /**
     * Convert the boolean value to a Boolean object.
     * @param v the boolean value to be converted
     * @return the converted value
     */
    public static final Object convert(boolean v) {
        // These overloads let a caller box any primitive, or pass an Object through, with one
        // convert(...) call chosen by static overload resolution. Each primitive form returns a
        // new wrapper instance.
        return new Boolean(v);
    }

    /**
     * Convert the byte value to a Byte object.
     * @param v the byte value to be converted
     * @return the converted value
     */
    public static final Object convert(byte v) {
        return new Byte(v);
    }

    /**
     * Convert the char value to a Character object.
     * @param v the char value to be converted
     * @return the converted value
     */
    public static final Object convert(char v) {
        return new Character(v);
    }

    /**
     * Convert the float value to a Float object.
     * @param v the float value to be converted
     * @return the converted value
     */
    public static final Object convert(float v) {
        return new Float(v);
    }

    /**
     * Convert the double value to a Double object.
     * @param v the double value to be converted
     * @return the converted value
     */
    public static final Object convert(double v) {
        return new Double(v);
    }

    /**
     * Convert the int value to a Integer object.
     * @param v the int value to be converted
     * @return the converted value
     */
    public static final Object convert(int v) {
        return new Integer(v);
    }

    /**
     * Convert the long value to a Long object.
     * @param v the long value to be converted
     * @return the converted value
     */
    public static final Object convert(long v) {
        return new Long(v);
    }

    /**
     * Convert the short value to a Short object.
     * @param v the short value to be converted
     * @return the converted value
     */
    public static final Object convert(short v) {
        return new Short(v);
    }

    /**
     * Don't convert the value object but return itself.
     * @param v the value object to be converted
     * @return the original value
     */
    public static final Object convert(Object v) {
        return v;
    }

    /**
     * convert the String value to the class type
     * @param v the String value to be converted
     * @param type the target type
     * @return the converted value
     */
    public static final Object convert(String v, Class type) {
        // Empty input maps to the type's zero value for numbers and characters, and to null for
        // enums and editor-handled types, so an empty form field raises no parse error. Non-empty
        // numeric text goes through valueOf and throws NumberFormatException on bad input, such as
        // "1.5" for an Integer.
        if (v == null) {
            return null;
        }
        switch (Coercion.typeof(type)) {
        case 1:
        case 2:
            // Boolean.valueOf is true only for "true" in any letter case. Every other string, the
            // empty one included, gives false.
            return Boolean.valueOf(v);
        case 3:
        case 4:
            return v.length()==0? new Byte((byte)0) : Byte.valueOf(v);
        case 5:
        case 6:
            // Only the first character is kept: "abc" gives 'a', and an empty string gives '\0'.
            return v.length()==0? new Character('\0') : new Character(v.charAt(0));
        case 7:
        case 8:
            return v.length()==0? new Short((short)0) : Short.valueOf(v);
        case 9:
        case 10:
            return v.length()==0? new Integer(0) : Integer.valueOf(v);
        case 11:
        case 12:
            return v.length()==0? new Long(0l) : Long.valueOf(v);
        case 13:
        case 14:
            return v.length()==0? new Float(0.0f) : Float.valueOf(v);
        case 15:
        case 16:
            return v.length()==0? new Double(0.0) : Double.valueOf(v);
        case 17:
            // The string itself is returned here, whereas the branch below returns a distinct
            // String object equal to v.
            return v;
        case 20:
            // Enum.valueOf needs the exact constant name and throws IllegalArgumentException
            // otherwise.
            return v.length()==0? null : Enum.valueOf(type, v);
        case 21:
            return new String(v);
        default:
            // PropertyEditorManager supplies the editor registered for the type. If the editor
            // rejects an empty string, the result is null; any other rejection is rethrown.
            PropertyEditor editor = PropertyEditorManager.findEditor(type);
            if (editor != null) {
                try {
                    editor.setAsText(v);
                    return editor.getValue();
                } catch (IllegalArgumentException ex) {
                    if (v.length() == 0)
                        return null;
                    else
                        throw ex;
                }
            } else {
                // Without an editor, only the empty string is accepted, and it becomes null.
                if (v.length() == 0)
                    return null;
                throw new IllegalArgumentException(Resources._T("JSPRT_COERCE_ERROR", v, type.getName()));
            }
        }
    }

    /**
     * Evaluate an expression
     * @param context the current page context
     * @param text the text of the expression
     * @param expectedType the expected target object type
     * @return the evaluated value
     * @see Coercion#coerce(Object,Class)
     * @deprecated replaced by {@link PageContextBase#evaluateExpression(String,Class)}
     */
    @Deprecated
    public static final Object evaluateExpression(PageContext context,
                                                  String text,
                                                  Class expectedType) {
        // The cast requires the page context to be a PageContextBase. Any other implementation
        // fails with ClassCastException.
        return ((PageContextBase)context).evaluateExpression(text, expectedType);
    }

    /**
     * Coerce value to String type.
     * @deprecated replaced by {@link Coercion#coerceToString(Object)}.
     */
    @Deprecated
    public static String coerceToString(Object v) {
        return Coercion.coerceToString(v);
    }

    /**
     * Coerce value to BigDecimal type.
     * @deprecated replaced by {@link Coercion#coerceToBigDecimal(Object)}.
     */
    @Deprecated
    public static BigDecimal coerceToBigDecimal(Object v) throws ELException {
        return Coercion.coerceToBigDecimal(v);
    }

    /**
     * Coerce value to BigInteger type.
     * @deprecated replaced by {@link Coercion#coerceToBigInteger(Object)}.
     */
    @Deprecated
    public static BigInteger coerceToBigInteger(Object v) throws ELException {
        return Coercion.coerceToBigInteger(v);
    }

    /**
     * Coerce value to Double type.
     * @deprecated replaced by {@link Coercion#coerceToDouble(Object)}.
     */
    @Deprecated
    public static Double coerceToDouble(Object v) throws ELException {
        return Coercion.coerceToDouble(v);
    }

    /**
     * Coerce value to Float type.
     * @deprecated replaced by {@link Coercion#coerceToFloat(Object)}.
     */
    @Deprecated
    public static Float coerceToFloat(Object v) throws ELException {
        return Coercion.coerceToFloat(v);
    }

    /**
     * Coerce value to Long type.
     * @deprecated replaced by {@link Coercion#coerceToLong(Object)}.
     */
    @Deprecated
    public static Long coerceToLong(Object v) throws ELException {
        return Coercion.coerceToLong(v);
    }

    /**
     * Coerce value to int type.
     * @deprecated replaced by {@link Coercion#coerceToInt(Object)}.
     */
    @Deprecated
    public static int coerceToInt(Object v) throws ELException {
        return Coercion.coerceToInt(v);
    }

    /**
     * Coerce value to Integer type.
     * @deprecated replaced by {@link Coercion#coerceToInteger(Object)}.
     */
    @Deprecated
    public static Integer coerceToInteger(Object v) throws ELException {
        return Coercion.coerceToInteger(v);
    }

    /**
     * Coerce value to Short type.
     * @deprecated replaced by {@link Coercion#coerceToShort(Object)}.
     */
    @Deprecated
    public static Short coerceToShort(Object v) throws ELException {
        return Coercion.coerceToShort(v);
    }

    /**
     * Coerce value to Byte type.
     * @deprecated replaced by {@link Coercion#coerceToByte(Object)}.
     */
    @Deprecated
    public static Byte coerceToByte(Object v) throws ELException {
        return Coercion.coerceToByte(v);
    }

    /**
     * Coerce value to Character type.
     * @deprecated replaced by {@link Coercion#coerceToCharacter(Object)}.
     */
    @Deprecated
    public static Character coerceToCharacter(Object v) throws ELException {
        return Coercion.coerceToCharacter(v);
    }

    /**
     * Coerce value to Boolean type.
     * @deprecated replaced by {@link Coercion#coerceToBoolean(Object)}.
     */
    @Deprecated
    public static Boolean coerceToBoolean(Object v) throws ELException {
        return Coercion.coerceToBoolean(v);
    }

    /**
     * Coerce value to Enum type.
     * @deprecated replaced by {@link Coercion#coerceToEnum(Object,Class)}.
     */
    @Deprecated
    public static <E extends Enum<E>> Enum<E> coerceToEnum(Object v, Class<E> t)
            throws ELException {
        return Coercion.coerceToEnum(v, t);
    }

    /**
     * Coerce Object to any type.
     * @deprecated replaced by {@link Coercion#coerceToAny(Object,Class)}.
     */
    @Deprecated
    public static Object coerceToAny(Object v, Class<?> t) throws ELException {
        return Coercion.coerceToAny(v, t);
    }

    /**
     * Coerce value to type.
     * @see Coercion#coerce(Object,Class)
     * @deprecated replaced by {@link Coercion#coerce(Object,Class)}.
     */
    @Deprecated
    public static Object coerce(Object v, Class<?> t) throws ELException {
        return Coercion.coerce(v, t);
    }

    /**
     * Get Iterator from a object.
     * @param o the object
     * @return the created Iterator
     * @exception JspException
     */
    public static Iterator getIterator(Object o) throws JspException {
        // Checks run in this order. A null yields an empty iteration rather than an error, and an
        // object that is both a Map and a Collection iterates as a Map.
        if (o == null) {
            return Collections.EMPTY_LIST.iterator();
        } else if (o instanceof Map) {
            // Map iteration yields Map.Entry objects, not keys or values.
            return ((Map)o).entrySet().iterator();
        } else if (o instanceof Collection) {
            return ((Collection)o).iterator();
        } else if (o instanceof Iterator) {
            // An Iterator is returned as is, so looping over it consumes the caller's own
            // iterator; an Enumeration is consumed the same way.
            return (Iterator)o;
        } else if (o instanceof Enumeration) {
            return toIterator((Enumeration)o);
        } else if (o instanceof Object[]) {
            // Object[] matches every array of a reference type, such as String[]. Primitive arrays
            // are never Object[] and need the boxing iterators below.
            return toIterator((Object[])o);
        } else if (o instanceof boolean[]) {
            return toIterator((boolean[])o);
        } else if (o instanceof byte[]) {
            return toIterator((byte[])o);
        } else if (o instanceof char[]) {
            return toIterator((char[])o);
        } else if (o instanceof short[]) {
            return toIterator((short[])o);
        } else if (o instanceof int[]) {
            return toIterator((int[])o);
        } else if (o instanceof long[]) {
            return toIterator((long[])o);
        } else if (o instanceof float[]) {
            return toIterator((float[])o);
        } else if (o instanceof double[]) {
            return toIterator((double[])o);
        } else {
            throw new JspException(Resources._T("JSPRT_UNSUPPORTED_FOREACH_TYPE"));
        }
    }

    /**
     * The array is read in place, not copied, so writes to it during iteration are seen by later
     * next() calls.
     */
    private static Iterator toIterator(final Object[] a) {
        return new Iterator () {
            int i = 0;
            public boolean hasNext() {
                return i < a.length;
            }
            public Object next() {
                return a[i++];
            }
            public void remove() {
                // Remove not implemented.
            }
        };
    }

    /**
     * In this and the following primitive forms, each element is boxed into a new wrapper as it is
     * read.
     */
    private static Iterator toIterator(final boolean[] a) {
        return new Iterator () {
            int i = 0;
            public boolean hasNext() {
                return i < a.length;
            }
            public Object next() {
                return new Boolean(a[i++]);
            }
            public void remove() {
                // Remove not implemented.
            }
        };
    }

    private static Iterator toIterator(final byte[] a) {
        return new Iterator () {
            int i = 0;
            public boolean hasNext() {
                return i < a.length;
            }
            public Object next() {
                return new Byte(a[i++]);
            }
            public void remove() {
                // Remove not implemented.
            }
        };
    }

    private static Iterator toIterator(final char[] a) {
        return new Iterator () {
            int i = 0;
            public boolean hasNext() {
                return i < a.length;
            }
            public Object next() {
                return new Character(a[i++]);
            }
            public void remove() {
                // Remove not implemented.
            }
        };
    }

    private static Iterator toIterator(final short[] a) {
        return new Iterator () {
            int i = 0;
            public boolean hasNext() {
                return i < a.length;
            }
            public Object next() {
                return new Short(a[i++]);
            }
            public void remove() {
                // Remove not implemented.
            }
        };
    }

    private static Iterator toIterator(final int[] a) {
        return new Iterator () {
            int i = 0;
            public boolean hasNext() {
                return i < a.length;
            }
            public Object next() {
                return new Integer(a[i++]);
            }
            public void remove() {
                // Remove not implemented.
            }
        };
    }

    private static Iterator toIterator(final long[] a) {
        return new Iterator () {
            int i = 0;
            public boolean hasNext() {
                return i < a.length;
            }
            public Object next() {
                return new Long(a[i++]);
            }
            public void remove() {
                // Remove not implemented.
            }
        };
    }

    private static Iterator toIterator(final float[] a) {
        return new Iterator () {
            int i = 0;
            public boolean hasNext() {
                return i < a.length;
            }
            public Object next() {
                return new Float(a[i++]);
            }
            public void remove() {
                // Remove not implemented.
            }
        };
    }

    private static Iterator toIterator(final double[] a) {
        return new Iterator () {
            int i = 0;
            public boolean hasNext() {
                return i < a.length;
            }
            public Object next() {
                return new Double(a[i++]);
            }
            public void remove() {
                // Remove not implemented.
            }
        };
    }

    /**
     * Wraps a one-pass Enumeration; once it is exhausted it cannot be restarted.
     */
    private static Iterator toIterator(final Enumeration e) {
        return new Iterator () {
            public boolean hasNext() {
                return e.hasMoreElements();
            }
            public Object next() {
                return e.nextElement();
            }
            public void remove() {
                // Remove not implemented.
            }
        };
    }

    /**
     * Write a big-endianed string to a output stream.
     * This method is used by the auto-generated JSP code.
     * @param os the output stream to write wo
     * @param str the string characters 
     * @param len the length of the string to be written
     * @throws IOException thrown by write method
     */
    public static final void writeUTF(OutputStream os, char[] str, int len)
            throws IOException {
        // The length prefix is four bytes, high byte first, and counts chars rather than encoded
        // bytes, so len 258 is written as 00 00 01 02. Only str[0..len) is written.
        os.write((len >>> 24) & 0xFF);
        os.write((len >>> 16) & 0xFF);
        os.write((len >>>  8) & 0xFF);
        os.write((len >>>  0) & 0xFF);
        for (int i=0; i<len; i++) {
            char c = str[i];
            // Chars 0x0001-0x007F take one byte, 0x0800 and above take three, and all others take
            // two. Char 0 takes the two-byte form C0 80, so the output never holds a zero byte,
            // and each half of a surrogate pair is encoded on its own.
            if ((c >= 0x0001) && (c <= 0x007F)) {
                os.write(c);
            } else if (c > 0x07FF) {
                // Three-byte example: 0x20AC becomes E2 82 AC.
                os.write(0xE0 | ((c >> 12) & 0x0F));
                os.write(0x80 | ((c >>  6) & 0x3F));
                os.write(0x80 | ((c >>  0) & 0x3F));
            } else {
                // Two-byte example: 0xE9 becomes C3 A9.
                os.write(0xC0 | ((c >>  6) & 0x1F));
                os.write(0x80 | ((c >>  0) & 0x3F));
            }
        }
    }

    /**
     * Read a big-endianed string from a input stream.
     * This method is used by the auto-generated JSP code.
     * @param is the input stream to read from
     * @return the string characters read
     * @throws IOException thrown by read method
     */
    public static final char[] readUTF(InputStream is) throws IOException {
        int i, len;
        int c, c2, c3;

        c = is.read();
        c2 = is.read();
        c3 = is.read();
        int c4 = is.read();
        // read() returns -1 at end of stream, and the OR of the four results is negative only if
        // one of them was -1.
        if ((c | c2 | c3 | c4) < 0)
            throw new UTFDataFormatException();
        // This is the big-endian char count written by writeUTF, so 00 00 01 02 gives 258. The
        // result array is sized to it.
        len = (c << 24) + (c2 << 16) + (c3 << 8) + (c4 << 0);

        char[] str= new char[len];

        i = 0;
        while (i < len) {
            if ((c = is.read()) == -1)
                throw new UTFDataFormatException();
            // The high nibble of the lead byte selects the form: 0-7 is one byte, 12-13 is two and
            // 14 is three. Continuation bytes (8-11) in lead position are rejected, as is 15. The
            // two-byte form accepts C0 80, which is how writeUTF's encoding of char 0 reads back.
            switch (c >> 4) {
                case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    /* 0xxxxxxx*/
                    str[i++] = (char)c;
                    break;
                case 12: case 13:
                    /* 110x xxxx   10xx xxxx*/
                    if ((c2 = is.read()) == -1 || ((c2 & 0xC0) != 0x80))
                        throw new UTFDataFormatException();
                    // Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                    str[i++] = (char)(((c & 0x1F) << 6) | (c2 & 0x3F));
                    break;
                case 14:
                    /* 1110 xxxx  10xx xxxx  10xx xxxx */
                    c2 = is.read();
                    c3 = is.read();
                    if (c2 == -1 || c3 == -1 ||
                        ((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80))
                        throw new UTFDataFormatException();
                    // Example: E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
                    str[i++] = (char)(((c & 0x0F) << 12) | ((c2 & 0x3F) << 6) |
                                                           ((c3 & 0x3F) << 0));
                    break;
                default:
                    /* 10xx xxxx,  1111 xxxx */
                    throw new UTFDataFormatException();
            }
        }
        return str;
    }

    /**
     * Get the throwable of exceptions thrown by JSP.
     * @return the throwable or null if not found.
     */
    public static Throwable getThrowable(ServletRequest request) {
        // The servlet error attribute wins. The JSP exception attribute is used only as a
        // fallback, and it is then copied under the servlet name so later lookups on this request
        // find it there.
        Throwable t = (Throwable)request.getAttribute("javax.servlet.error.exception");
        if (t == null) {
            t = (Throwable)request.getAttribute("javax.servlet.jsp.jspException");
            if (t != null)
                request.setAttribute("javax.servlet.error.exception", t);
        }
        return t;
    }

}
