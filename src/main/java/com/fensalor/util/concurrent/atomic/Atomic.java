package com.fensalor.util.concurrent.atomic;

/**
 * Static factory for the atomic types. Every method forwards to the one builder chosen when this
 * class is initialized, so callers depend only on the interfaces and never on a concrete class.
 */
public final class Atomic {
    /**
     * One factory method per interface and constructor shape. Both builders must implement every
     * method, so a new atomic type needs a method here and in both subclasses.
     */
    static abstract class AtomicBuilder {
        abstract AtomicBoolean Boolean();
        abstract AtomicBoolean Boolean(boolean initialValue);
        abstract AtomicInteger Integer();
        abstract AtomicInteger Integer(int initialValue);
        abstract AtomicIntegerArray IntegerArray(int length);
        abstract AtomicIntegerArray IntegerArray(int[] array);
        abstract AtomicLong Long();
        abstract AtomicLong Long(long initialValue);
        abstract AtomicLongArray LongArray(int length);
        abstract AtomicLongArray LongArray(long[] array);
        abstract <T> AtomicReference<T> Reference();
        abstract <T> AtomicReference<T> Reference(T initialValue);
        abstract <T> AtomicReferenceArray<T> ReferenceArray(int length);
        abstract <T> AtomicReferenceArray<T> ReferenceArray(T[] array);
        abstract <T> AtomicMarkableReference<T> MarkableReference(T v, boolean mark);
        abstract <T> AtomicStampedReference<T> StampedReference(T v, int stamp);
    } 

    /**
     * Builds the adapter classes. It is selected only when the probe in getAtomicBuilder can load
     * java.util.concurrent.atomic.AtomicBoolean.
     */
    static final class AtomicAdapterBuilder extends AtomicBuilder {
        AtomicBoolean Boolean() {
            return new com.fensalor.util.concurrent.atomic.adapter.AtomicBooleanAdapter();
        }

        AtomicBoolean Boolean(boolean initialValue) {
            return new com.fensalor.util.concurrent.atomic.adapter.AtomicBooleanAdapter(initialValue);
        }

        AtomicInteger Integer() {
            return new com.fensalor.util.concurrent.atomic.adapter.AtomicIntegerAdapter();
        }

        AtomicInteger Integer(int initialValue) {
            return new com.fensalor.util.concurrent.atomic.adapter.AtomicIntegerAdapter(initialValue);
        }

        AtomicIntegerArray IntegerArray(int length) {
            return new com.fensalor.util.concurrent.atomic.adapter.AtomicIntegerArrayAdapter(length);
        }

        AtomicIntegerArray IntegerArray(int[] array) {
            return new com.fensalor.util.concurrent.atomic.adapter.AtomicIntegerArrayAdapter(array);
        }

        AtomicLong Long() {
            return new com.fensalor.util.concurrent.atomic.adapter.AtomicLongAdapter();
        }

        AtomicLong Long(long initialValue) {
            return new com.fensalor.util.concurrent.atomic.adapter.AtomicLongAdapter(initialValue);
        }

        AtomicLongArray LongArray(int length) {
            return new com.fensalor.util.concurrent.atomic.adapter.AtomicLongArrayAdapter(length);
        }

        AtomicLongArray LongArray(long[] array) {
            return new com.fensalor.util.concurrent.atomic.adapter.AtomicLongArrayAdapter(array);
        }

        <T> AtomicReference<T> Reference() {
            return new com.fensalor.util.concurrent.atomic.adapter.AtomicReferenceAdapter<T>();
        }

        <T> AtomicReference<T> Reference(T initialValue) {
            return new com.fensalor.util.concurrent.atomic.adapter.AtomicReferenceAdapter<T>(initialValue);
        }

        <T> AtomicReferenceArray<T> ReferenceArray(int length) {
            return new com.fensalor.util.concurrent.atomic.adapter.AtomicReferenceArrayAdapter<T>(length);
        }

        <T> AtomicReferenceArray<T> ReferenceArray(T[] array) {
            return new com.fensalor.util.concurrent.atomic.adapter.AtomicReferenceArrayAdapter<T>(array);
        }

        <T> AtomicMarkableReference<T> MarkableReference(T v, boolean mark) {
            return new com.fensalor.util.concurrent.atomic.adapter.AtomicMarkableReferenceAdapter<T>(v, mark);
        }

        <T> AtomicStampedReference<T> StampedReference(T v, int stamp) {
            return new com.fensalor.util.concurrent.atomic.adapter.AtomicStampedReferenceAdapter<T>(v, stamp);
        }        
    }

    /**
     * Builds this package's own implementations. It is the fallback whenever the probe in
     * getAtomicBuilder throws anything.
     */
    static final class AtomicImplBuilder extends AtomicBuilder {
        AtomicBoolean Boolean() {
            return new com.fensalor.util.concurrent.atomic.impl.AtomicBooleanImpl();
        }

        AtomicBoolean Boolean(boolean initialValue) {
            return new com.fensalor.util.concurrent.atomic.impl.AtomicBooleanImpl(initialValue);
        }

        AtomicInteger Integer() {
            return new com.fensalor.util.concurrent.atomic.impl.AtomicIntegerImpl();
        }

        AtomicInteger Integer(int initialValue) {
            return new com.fensalor.util.concurrent.atomic.impl.AtomicIntegerImpl(initialValue);
        }

        AtomicIntegerArray IntegerArray(int length) {
            return new com.fensalor.util.concurrent.atomic.impl.AtomicIntegerArrayImpl(length);
        }

        AtomicIntegerArray IntegerArray(int[] array) {
            return new com.fensalor.util.concurrent.atomic.impl.AtomicIntegerArrayImpl(array);
        }

        AtomicLong Long() {
            return new com.fensalor.util.concurrent.atomic.impl.AtomicLongImpl();
        }

        AtomicLong Long(long initialValue) {
            return new com.fensalor.util.concurrent.atomic.impl.AtomicLongImpl(initialValue);
        }

        AtomicLongArray LongArray(int length) {
            return new com.fensalor.util.concurrent.atomic.impl.AtomicLongArrayImpl(length);
        }

        AtomicLongArray LongArray(long[] array) {
            return new com.fensalor.util.concurrent.atomic.impl.AtomicLongArrayImpl(array);
        }

        <T> AtomicReference<T> Reference() {
            return new com.fensalor.util.concurrent.atomic.impl.AtomicReferenceImpl<T>();
        }

        <T> AtomicReference<T> Reference(T initialValue) {
            return new com.fensalor.util.concurrent.atomic.impl.AtomicReferenceImpl<T>(initialValue);
        }

        <T> AtomicReferenceArray<T> ReferenceArray(int length) {
            return new com.fensalor.util.concurrent.atomic.impl.AtomicReferenceArrayImpl<T>(length);
        }

        <T> AtomicReferenceArray<T> ReferenceArray(T[] array) {
            return new com.fensalor.util.concurrent.atomic.impl.AtomicReferenceArrayImpl<T>(array);
        }

        <T> AtomicMarkableReference<T> MarkableReference(T v, boolean mark) {
            return new com.fensalor.util.concurrent.atomic.impl.AtomicMarkableReferenceImpl<T>(v, mark);
        }

        <T> AtomicStampedReference<T> StampedReference(T v, int stamp) {
            return new com.fensalor.util.concurrent.atomic.impl.AtomicStampedReferenceImpl<T>(v, stamp);
        }
    }

    /**
     * The builder is chosen once, during class initialization, and never changes. Every instance
     * created in the same class loader therefore comes from the same family, adapters or impls,
     * never a mix.
     */
    private static final AtomicBuilder builder = getAtomicBuilder();

    /**
     * Returns a new AtomicBoolean.
     *
     * @return a new instance of AtomicBoolean
     */
    public static AtomicBoolean Boolean() {
        // Both builders call new on each request, so every call returns a fresh, unshared
        // instance.
        return builder.Boolean();
    }

    /**
     * Returns a new AtomicBoolean with the specified initial value.
     *
     * @param initialValue the initial value
     * @return a new instance of AtomicBoolean
     */
    public static AtomicBoolean Boolean(boolean initialValue) {
        return builder.Boolean(initialValue);
    }

    /**
     * Returns a new AtomicInteger.
     *
     * @return a new instance of AtomicInteger
     */
    public static AtomicInteger Integer() {
        return builder.Integer();
    }

    /**
     * Returns a new AtomicInteger with the specified initial value.
     *
     * @param initialValue the initial value
     * @return a new instance of AtomicInteger
     */
    public static AtomicInteger Integer(int initialValue) {
        return builder.Integer(initialValue);
    }

    /**
     * Returns a new AtomicIntegerArray with the specified length.
     *
     * @param length the array length
     * @return a new instance of AtomicIntegerArray
     */
    public static AtomicIntegerArray IntegerArray(int length) {
        return builder.IntegerArray(length);
    }

    /**
     * Returns a new AtomicIntegerArray with the specified initial array.
     *
     * @param array the initial array
     * @return a new instance of AtomicIntegerArray
     */
    public static AtomicIntegerArray IntegerArray(int[] array) {
        return builder.IntegerArray(array);
    }

    /**
     * Returns a new AtomicLong.
     *
     * @return a new instance of AtomicLong
     */
    public static AtomicLong Long() {
        return builder.Long();
    }

    /**
     * Returns a new AtomicLong with the specified initial value.
     *
     * @param initialValue the initial value
     * @return a new instance of AtomicLong
     */
    public static AtomicLong Long(long initialValue) {
        return builder.Long(initialValue);
    }

    /**
     * Returns a new AtomicLongArray with the specified length.
     *
     * @param length the array length
     * @return a new instance of AtomicLongArray
     */
    public static AtomicLongArray LongArray(int length) {
        return builder.LongArray(length);
    }

    /**
     * Returns a new AtomicLongArray with the specified initial array.
     *
     * @param array the initial array
     * @return a new instance of AtomicLongArray
     */
    public static AtomicLongArray LongArray(long[] array) {
        return builder.LongArray(array);
    }

    /**
     * Returns a new AtomicReference.
     *
     * @return a new instance of AtomicReference
     */
    public static <T> AtomicReference<T> Reference() {
        return builder.<T>Reference();
    }

    /**
     * Returns a new AtomicReference with the specified initial value.
     *
     * @param initialValue the initial value
     * @return a new instance of AtomicReference
     */
    public static <T> AtomicReference<T> Reference(T initialValue) {
        return builder.<T>Reference(initialValue);
    }

    /**
     * Returns a new AtomicReferenceArray with the specified length.
     *
     * @param length the array length
     * @return a new instance of AtomicReferenceArray
     */
    public static <T> AtomicReferenceArray<T> ReferenceArray(int length) {
        return builder.<T>ReferenceArray(length);
    }

    /**
     * Returns a new AtomicReferenceArray with the specified initial array.
     *
     * @param array the initial array
     * @return a new instance of AtomicReferenceArray
     */
    public static <T> AtomicReferenceArray<T> ReferenceArray(T[] array) {
        return builder.<T>ReferenceArray(array);
    }

    /**
     * Returns a new AtomicMarkableReference.
     *
     * @return a new instance of AtomicMarkableReference
     */
    public static <T> AtomicMarkableReference<T> MarkableReference(T v, boolean mark) {
        // v and mark become the initial reference and mark of the new instance.
        return builder.<T>MarkableReference(v, mark);
    }

    /**
     * Returns a new AtomicStampedReference.
     *
     * @return a new instance of AtomicStampedReference
     */
    public static <T> AtomicStampedReference<T> StampedReference(T v, int stamp) {
        // v and stamp become the initial reference and stamp of the new instance.
        return builder.<T>StampedReference(v, stamp);
    }

    // Uses the java.util.concurrent based adapters when available, the own implementations otherwise.
    private static AtomicBuilder getAtomicBuilder() {
        try {
            // Only this one class is probed, and its presence is taken to mean the whole package
            // is usable. The returned Class is discarded; the call matters only for whether it
            // throws.
            Class.forName("java.util.concurrent.atomic.AtomicBoolean");
            return new AtomicAdapterBuilder();
        } catch (Throwable e) {
            return new AtomicImplBuilder();
        }
    }
}
