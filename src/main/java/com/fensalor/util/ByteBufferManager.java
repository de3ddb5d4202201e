package com.fensalor.util;

/**
 * A class to manage byte buffers.
 */
public class ByteBufferManager {

    /**
     * Fixed-size buffer of allocSize bytes, kept in a stack of at most POOL_SIZE free buffers.
     */
    private int allocSize;
    private byte[][] buffers;
    private int index;

    private static final int DEFAULT_ALLOC_SIZE = 8192;
    private static final int POOL_SIZE = 128;

    private ByteBufferManager(int allocSize) {
	this.allocSize = allocSize;
	buffers = new byte[POOL_SIZE][];
	index = 0;
    }

    /**
     * Allocates a Byte Buffer.  Will return a pool buffer if buffer
     * available, or will create a new one.
     */
    public byte[] allocBuffer() {
	// Only the pop is locked; a new buffer is allocated outside the lock when the pool is empty.
	synchronized (this) {
	    if (index > 0) return buffers[--index];
	}
	return new byte[allocSize];
    }

    public int getAllocSize()
    {
	return allocSize;
    }
   
    /**
     * Frees a byte buffer.  The call will be ignored if the pool is
     * full.
     */
    public void freeBuffer(byte[] buffer) {
	// Only buffers of exactly this manager's size may be returned.
	if (buffer.length != allocSize) throw new IllegalArgumentException();
	synchronized (this) {
	    // Beyond 128 pooled buffers, the extra one is simply dropped.
	    if (index < POOL_SIZE) buffers[index++] = buffer;
	}
    }

    //
    // Static members to provide a pool of managers
    //

    private static IntHashtable<ByteBufferManager> managers =
	IntHashtable.make();

    public static ByteBufferManager getManager() {
	return getManager(DEFAULT_ALLOC_SIZE);
    }

    /**
     * One shared manager per buffer size, created on first request under the map's lock.
     */
    public static ByteBufferManager getManager(int allocSize) {
	synchronized (managers) {
	    ByteBufferManager x = managers.get(allocSize);
	    if (x == null) {
		x = new ByteBufferManager(allocSize);
		managers.put(allocSize, x);
	    }
	    return x;
	}
    }

}
