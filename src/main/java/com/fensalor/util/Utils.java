package com.fensalor.util;

import com.fensalor.server.VMOptions;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Utilities class.
 *
 */
public class Utils {

    /**
     * This array must stay sorted for the binary search in findPrimitiveClass, and PRIMITIVE_TYPES
     * must match it index for index.
     */
    private static final String[] PRIMITIVE_NAMES = {
        "boolean", "byte", "char",
        "double", "float", "int", "long",
        "short", "void" };

    private static final Class[] PRIMITIVE_TYPES = {
        Boolean.TYPE, Byte.TYPE, Character.TYPE,
        Double.TYPE, Float.TYPE, Integer.TYPE, Long.TYPE,
        Short.TYPE, Void.TYPE };

    private Utils() {
        // prevent instantiation
    }

    /**
     * Return whether the given class name is available in this environment.
     * @param className a <code>String</code> class name
     * @return <code>true</code> if the class can be loaded, else
     * <code>false</code>
     */
    public static boolean classAvailable(String className) {
        try {
            // Catching Throwable also counts linkage and initializer errors as unavailable. A
            // class that is found gets initialized.
            Class.forName(className);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Gets the corresponding wrapper class of a primitive type.
     * @param clazz a <code>Class</code> object
     * @return the corresponding wrapper class of a primitive type.
     * If clazz is not a primitive class, just return clazz.
     */
    public static Class getWrapperClass(Class clazz) {
        if (clazz.isPrimitive()) {
            // void is primitive as well and falls through to null.
            if (clazz == boolean.class)
                return Boolean.class;
            else if (clazz == byte.class)
                return Byte.class;
            else if (clazz == char.class)
                return Character.class;
            else if (clazz == short.class)
                return Short.class;
            else if (clazz == int.class)
                return Integer.class;
            else if (clazz == long.class)
                return Long.class;
            else if (clazz == float.class)
                return Float.class;
            else if (clazz == double.class)
                return Double.class;
            else
                return null;
        } else
            return clazz;
    }

    /**
     * Find a class or primitive type by name. The name
     * should be a fully qualified class name or primitive name,
     * an optionally followed by a number of array dimensions, e.g.
     * java.lang.String or int[].
     */
    public static Class findClass(String name) throws ClassNotFoundException {
        return findClass(name, null);
    }

    /**
     * Find a class or primitive type by name. The name
     * should be a fully qualified class name or primitive name,
     * an optionally followed by a number of array dimensions, e.g.
     * java.lang.String or int[].
     */
    public static Class findClass(String name, ClassLoader loader)
        throws ClassNotFoundException
    {
        // A null or empty name returns null instead of throwing.
        if (name == null || name.length() == 0)
            return null;

        // Count the number of array dimensions.
        int dims = 0;
        // Each trailing "[]" adds one dimension: "int[][]" leaves "int" with dims 2.
        while (name.endsWith("[]")) {
            dims += 1;
            name = name.substring(0, name.length()-2);
        }

        // Look for primitive types.
        Class clazz = findPrimitiveClass(name);
        if (clazz == null) {
            // Not a primitive type, look for a class.
            if (loader != null)
                clazz = loader.loadClass(name);
            else {
                // Without a loader, the thread's context loader is used. If that is null,
                // Class.forName falls back to the bootstrap loader.
                ClassLoader context = Thread.currentThread().
                    getContextClassLoader();
                clazz = Class.forName(name, true, context);
            }
        }

        if (dims == 0)
            return clazz;
        else
            return Array.newInstance(clazz, new int[dims]).getClass();
    }

    private static Class findPrimitiveClass(String name) {
        // Is it a primitive class?
        int index = Arrays.binarySearch(PRIMITIVE_NAMES, name);
        if (index >= 0)
            return PRIMITIVE_TYPES[index];
        else
            return null;
    }

    /**
     * Capitalize a string.
     * @param s a <code>String</code>
     * @return the modified string
     */
    public static String capitalize(String s) {
        // This throws on an empty string, and only the first char changes.
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * De-capitalize a string.
     * @param s a <code>String</code>
     * @return the modified string
     */
    public static String decapitalize(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static Pool<List<?>> listPool = new Pool<List<?>>(1000);

    @SuppressWarnings("unchecked")
    public static <T> List<T> createList() {
        // The list may be one that was handed back through returnList. Callers must drop their
        // references once they return it.
        List<T> list = (List<T>)listPool.get();
        if (list == null)
            list = new ArrayList<T>();
        return list;
    }

    public static void returnList(List<?> list) {
        assert (list instanceof ArrayList<?>);
        // Lists of 100 or more elements are not pooled, since clear keeps an ArrayList's capacity
        // and pooling would keep large arrays alive. The assert runs only when assertions are
        // enabled.
        if (list.size() < 100) {
            list.clear();
            listPool.put(list);
        }
    }

    public static <T> T[] prependToList(T[] a, T i) {
        // The new array takes the runtime component type of a, so an element of an incompatible
        // type throws ArrayStoreException.
        T[] einarr = (T[])Array.newInstance(a.getClass().
                                            getComponentType(), a.length+1);
        einarr[0] = i;
        if (a.length > 0) {
            System.arraycopy(a, 0, einarr, 1, a.length);
        }
        return einarr;
    }

    public static <T> T[] addToList(T[] a, T i) {
        T[] einarr = (T[])Array.newInstance(a.getClass().
                                            getComponentType(), a.length+1);
        System.arraycopy(a, 0, einarr, 0, a.length);
        einarr[a.length] = i;
        return einarr;
    }

    public static <T> T[] preAddToList(T[] a, T i) {
        T[] einarr = (T[])Array.newInstance(a.getClass().
                                            getComponentType(), a.length+1);
        einarr[0] = i;
        System.arraycopy(a, 0, einarr, 1, a.length);
        return einarr;
    }

    /**
     * A call with a single extra element binds to addToList(T[], T), not to this varargs form.
     */
    public static <T> T[] addToList(T[] src, T ... arr) {
        T[] einarr = (T[])Array.newInstance(src.getClass().
                                            getComponentType(), src.length+arr.length);
        System.arraycopy(src, 0, einarr, 0, src.length);
        System.arraycopy(arr, 0, einarr, src.length, arr.length);
        return einarr;
    }

    public static <T> T[] removeFromList(T[] a, int i) {
        // i must be in 0..a.length-1: [a, b, c] with i = 1 gives [a, c]. An empty array throws
        // NegativeArraySizeException.
        T[] einarr = (T[])Array.newInstance(a.getClass().
                                            getComponentType(), a.length-1);
        if (i>0) {
            System.arraycopy(a, 0, einarr, 0, i);
        }
        System.arraycopy(a, i+1, einarr, i, a.length-i-1);
        return einarr;
    }

    /**
     * Create a new map.
     * @return a new <code>Map</code> object
     */
    public static <K,V> Map<K,V> newMap() {
        return new HashMap<K,V>();
    }

    /**
     * Create a new sorted map.
     * @return a new <code>Map</code> object
     */
    public static <K,V> SortedMap<K,V> newSortedMap() {
        return new TreeMap<K,V>();
    }

    public static <K,V> Map<K,V> synchronizedMap() {
        return Collections.synchronizedMap(new HashMap<K,V>());
    }

    public static <K,V> Map<K,V> synchronizedSortedMap() {
        return Collections.synchronizedSortedMap(new TreeMap<K,V>());
    }

    public static <K,V> ConcurrentMap<K,V> concurrentMap() {
        return new ConcurrentHashMap<K,V>();
    }

    /**
     * Create a new list.
     * @return a new <code>List</code> object
     */
    public static <E> List<E> newList() {
        return new ArrayList<E>();
    }
    
    /**
     * Create a new list.
     * @param capacity the initial capacity of the list
     * @return a new <code>List</code> object
     */
    public static <E> List<E> newList(int capacity) {
        return new ArrayList<E>(capacity);
    }

    /**
     * Create a new linked list.
     * @return a new <code>LinkedList</code> object
     */
    public static <E> LinkedList<E> newLinkedList() {
        return new LinkedList<E>();
    }
    
    /**
     * Create a new CopyOnWrite list.
     */
    public static <E> CopyOnWriteArrayList<E> newCopyOnWriteList() {
        return new CopyOnWriteArrayList<E>();
    }

    public static <E> List<E> synchronizedList() {
        return Collections.synchronizedList(new ArrayList<E>());
    }

    /**
     * Create a new set.
     * @return a new <code>Set</code> object
     */
    public static <E> Set<E> newSet() {
        return new HashSet<E>();
    }

    /**
     * Create a new sorted set.
     * @return a new <code>SortedSet</code> object
     */
    public static <E> SortedSet<E> newSortedSet() {
        return new TreeSet<E>();
    }

    public static <E> Set<E> synchronizedSet() {
        return Collections.synchronizedSet(new HashSet<E>());
    }

    public static <E> SortedSet<E> synchronizedSortedSet() {
        return Collections.synchronizedSortedSet(new TreeSet<E>());
    }

    public static <E> CopyOnWriteArraySet<E> newCopyOnWriteSet() {
        return new CopyOnWriteArraySet<E>();
    }

    public static <K,V> Map<K,V> emptyMap() {
        // These are shared immutable instances, so adding to them throws
        // UnsupportedOperationException.
        return (Map<K,V>)Collections.EMPTY_MAP;
    }

    public static <E> Set<E> emptySet() {
        return Collections.EMPTY_SET;
    }

    public static <E> List<E> emptyList() {
        return Collections.EMPTY_LIST;
    }

    public static <E> BlockingQueue<E> newBlockingQueue(int capacity) {
        return new LinkedBlockingQueue<E>(capacity);
    }

    private static boolean nanoTimePresent;

    static {
        // Check whether System.nanoTime is available.
        try {
            // The check is done by reflection so the class still loads on VMs without nanoTime.
            System.class.getMethod("nanoTime");
            nanoTimePresent = true;
        } catch (Throwable t) {
            nanoTimePresent = false;
        }
    }

    /**
     * Return a nanosecond timestamp.  For use in interval timing.
     */
    public static long nanoTime() {
        // Only differences between two calls have meaning. The fallback counts whole milliseconds,
        // so 5 ms becomes 5,000,000.
        if (nanoTimePresent)
            return System.nanoTime();
        else
            return System.currentTimeMillis() * 1000L * 1000L;
    }

    /*
     * Runtime test for annotations.
     */

    /**
     * Have annotations been loaded and are they supported?
     */
    public static final boolean isAnnotationSupported;

    static {
        // This is checked once at class load. When it is false, the wrappers below return false or
        // null.
        isAnnotationSupported = classAvailable("java.lang.annotation.Annotation");
    }

    /**
     * Wrapper for Class.isAnnotationPresent. Returns false
     * if there is no support for annotations.
     */
    public static boolean isAnnotationPresent(Class<?> clazz, 
         Class<? extends Annotation> c) {
         if (isAnnotationSupported)
            return clazz.isAnnotationPresent(c);
         return false;
     }

    /**
     * Wrapper for Class.getAnnotation. Returns null
     * if there is no support for annotations.
     */
     public static <A extends Annotation> A getAnnotation(Class<?> clazz, 
         Class<A> c) {
         if (isAnnotationSupported)
             return clazz.getAnnotation(c);
         return null;
     }

    /**
     * Wrapper for Method.isAnnotationPresent. Returns false
     * if there is no support for annotations.
     */
     public static boolean isAnnotationPresent(Method method, 
         Class<? extends Annotation> c) {
         if (isAnnotationSupported)
             return method.isAnnotationPresent(c);
         return false;
     }

    /**
     * Wrapper for Method.getAnnotation. Returns null
     * if there is no support for annotations.
     */
     public static <A extends Annotation> A getAnnotation(Method method, 
         Class<A> c) {
         if (isAnnotationSupported)
             return method.getAnnotation(c);
         return null;
     }

    /**
     * Wrapper for Field.isAnnotationPresent. Returns false
     * if there is no support for annotations.
     */
     public static boolean isAnnotationPresent(Field field, 
         Class<? extends Annotation> c) {
         if (isAnnotationSupported)
             return field.isAnnotationPresent(c);
         return false;
     }

    /**
     * Wrapper for Field.getAnnotation. Returns null
     * if there is no support for annotations.
     */
     public static <A extends Annotation> A getAnnotation(Field field, 
         Class<A> c) {
         if (isAnnotationSupported)
             return field.getAnnotation(c);
         return null;
     }


    public static String valueOf(Object obj) {
        // When VMOptions.jspNullParam() is set, null prints as "null"; otherwise it prints as an
        // empty string.
        if (VMOptions.jspNullParam()) {
            return obj == null ? "null" : obj.toString();
        }
        else {
            return obj == null ? "" : obj.toString();
        }
    }

    public static String urlDecode(String s) {
        try {
            // This returns null after printing the trace if the encoding is unsupported. '+'
            // becomes a space, and a malformed escape throws IllegalArgumentException.
            return java.net.URLDecoder.decode(s, "UTF-8");
        } catch(java.io.UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String urlDecode(String s, String enc) {
        try {
            return java.net.URLDecoder.decode(s, enc);
        } catch(java.io.UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static int gcd(int a, int b) {
        // Euclid's algorithm: gcd(12, 18) steps through (18, 12), (12, 6) and (6, 0) and returns
        // 6. A b of zero or less returns a unchanged.
        while (b>0) {
            int tmp = a%b;
            a = b;
            b = tmp;
        }
        return a;
    }
}
