package com.fensalor.jmx.remote.jmxmp.mux;

/**
 * A holder of one object whose reference may be replaced.
 */
public class ObjectHolder<T> {
    private T object;

    /**
     * Create an empty holder.
     */
    public ObjectHolder() {
    }

    /**
     * Replace the held object.
     * @param object the object to hold.
     */
    public void set(T object) {
        this.object = object;
    }

    /**
     * @return the held object, or null if none was set.
     */
    public T get() {
        return object;
    }
}
