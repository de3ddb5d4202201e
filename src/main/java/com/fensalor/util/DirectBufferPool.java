/*
 * Reuses 8192-byte direct ByteBuffers through a Pool created with 20. Requests up to that size
 * reuse a pooled buffer or allocate a new one, with the limit cut to the request. Larger requests
 * get a new buffer of their own. Release only takes back buffers whose capacity equals the
 * standard size.
 */
package com.fensalor.util;

import java.nio.ByteBuffer;

public final class DirectBufferPool {
	private static final int DIRECT_BUFFER_SIZE = 8192;
	private static Pool<ByteBuffer> bufferPool = new Pool<ByteBuffer>(20);

	private DirectBufferPool() {
	}

	/**
	 * 得到指定大小的DirectBuffer,如果请求的长度大于DIRECT_BUFFER_SIZE将重新创建一个ByteBuffer,当释放时
	 * 该ByteBuffer也不进行回收
	 * 
	 * @param requestSize 请求的长度
	 * @return 可用长度为requestSize的DirectBuffer
	 */
	public static ByteBuffer getDirectBuffer(int requestSize) {
		if (requestSize > DIRECT_BUFFER_SIZE)
			return ByteBuffer.allocateDirect(requestSize);

		ByteBuffer bb = getDirectBuffer();
		// E.g. a request for 100 returns an 8192-capacity buffer with position 0 and limit 100,
		// cleared first if it came from the pool.
		bb.limit(requestSize);
		return bb;
	}

	/**
	 * 得到一个默认大小的DirectBuffer
	 * 
	 * @return 默认大小的DirectBuffer
	 */
	public static ByteBuffer getDirectBuffer() {
		ByteBuffer bb = bufferPool.get();
		if (bb == null)
			bb = ByteBuffer.allocateDirect(DIRECT_BUFFER_SIZE);
		else
			bb.clear();
		return bb;
	}

	/**
	 * 释放当前的ByteBuffer
	 * 
	 * @param oldbb 要释放的ByteBuffer
	 */
	public static void releaseDirectBuffer(ByteBuffer oldbb) {
		// Larger one-off buffers fail this test and are left to the garbage collector.
		if (oldbb.capacity() == DIRECT_BUFFER_SIZE)
			bufferPool.put(oldbb);
	}

}
