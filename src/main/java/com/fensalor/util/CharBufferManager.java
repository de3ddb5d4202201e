package com.fensalor.util;

/**
 * A class to manage character buffers.
 */
public class CharBufferManager {

    /**
     * Fixed-size char buffers of allocSize, at most POOL_SIZE kept free for reuse.
     */
    private int allocSize;
    private char[][] buffers;
    private int index;

    private static final int DEFAULT_ALLOC_SIZE = 8192;
    private static final int POOL_SIZE = 32;

    private CharBufferManager(int allocSize) {
	this.allocSize = allocSize;
	buffers = new char[POOL_SIZE][];
	index = 0;
    }

    /**
     * Allocates a Char Buffer.  Will return a pool buffer if buffer
     * available, or will create a new one.
     */
    public char[] allocBuffer() {
	// Only the pop is locked; a new array is allocated outside the lock.
	synchronized (this) {
	    if (index > 0) return buffers[--index];
	}
	return new char[allocSize];
    }

    /**
     * Frees a char buffer.  The call will be ignored if the pool is
     * full.
     */
    public void freeBuffer(char[] buffer) {
	// Only arrays of exactly this manager's size may be returned.
	if (buffer.length != allocSize) throw new IllegalArgumentException();
	synchronized (this) {
	    // Beyond 32 pooled buffers, the extra one is simply dropped.
	    if (index < POOL_SIZE) buffers[index++] = buffer;
	}
    }

    //
    // Static members to provide a pool of managers
    //

    private static IntHashtable<CharBufferManager> managers =
	IntHashtable.make();

    public static CharBufferManager getManager() {
	return getManager(DEFAULT_ALLOC_SIZE);
    }

    /**
     * One shared manager per size, created on first request under the map's lock.
     */
    public static CharBufferManager getManager(int allocSize) {
	synchronized (managers) {
	    CharBufferManager x = managers.get(allocSize);
	    if (x == null) {
		x = new CharBufferManager(allocSize);
		managers.put(allocSize, x);
	    }
	    return x;
	}
    }

}
