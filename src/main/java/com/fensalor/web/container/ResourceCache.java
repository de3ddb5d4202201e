/*
 * Keeps resource contents in memory within a byte total of maxsize. Each entry sits in two singly
 * linked lists: a hash bucket by name (next) and a size class by floor(log2(size)) (next2), and
 * sortedMax marks the largest non-empty class, which supplies the eviction victim. store inserts
 * an entry in STATE_INIT under the cache lock, reads the bytes outside it, then publishes the
 * final state and wakes retrieve callers waiting on that entry. retrieve compares a valid entry's
 * last-modified time against the resource at most every RESOURCE_CHECK_INTERVAL milliseconds and
 * drops the entry when it has changed.
 */
package com.fensalor.web.container;

import java.io.IOException;
import java.io.InputStream;

/**
 * 资源缓存管理
 */
public class ResourceCache {

	private long maxsize;
	private long cursize;
	private CachedResource[] cache;
	/**
	 * Indexed by log2size; sizes are ints, so the index is at most 30, which fits in the 40 slots.
	 */
	private CachedResource[] sorted;
	/**
	 * Largest size class holding an entry, or 0 when the cache is empty.
	 */
	private int sortedMax;
	private static final int NUM_BUCKETS = 1024/2;
	private static final int LOG2_SIZE_LIMIT = 40;
	private static final int STATE_INIT = 0;
	private static final int STATE_OK = 1;
	private static final int STATE_ERROR = 2;
	private static final long RESOURCE_CHECK_INTERVAL = 5000;

	/**
	 * 创建一个缓存，并设置最大容量
	 * 
	 * @param maxsize 最大容量
	 */
	public ResourceCache(long maxsize) {
		this.maxsize = maxsize;
		cursize = 0;
		cache = new CachedResource[NUM_BUCKETS];
		sorted = new CachedResource[LOG2_SIZE_LIMIT];
		sortedMax = 0;
	}

	/**
	 * 清空缓存
	 */
	public synchronized void reset() {
		int i = cache.length;
		while (--i >= 0)
			cache[i] = null;
		i = sorted.length;
		while (--i >= 0)
			sorted[i] = null;
		cursize = 0;
		sortedMax = 0;
	}

	/**
	 * 获取缓存的最大容量 
	 * @return 最大容量 
	 */
	public long getMaxSize() {
		return maxsize;
	}

	/**
	 * 获取缓存当前容量
	 * @return 当前容量
	 */
	public long getCurrentSize() {
		return cursize;
	}

	/**
	 * 从缓存中取出给定名字的资源
	 * @param name 资源名
	 * @return 指定资源
	 */
	public CachedResource retrieve(String name) {
		// Masking clears the sign bit so the index stays within 0 to 511.
		int index = (name.hashCode() & 0x7FFFFFFF) % NUM_BUCKETS;
		CachedResource cached = lookupEntry(index, name);
		if (cached == null)
			return null;
		if (cached.state == STATE_INIT) {
			synchronized (cached) {
				// The waiter count lets store skip notifyAll when no thread is waiting.
				++cached.waiters;
				while (cached.state == STATE_INIT)
					try {
						cached.wait();
					} catch (InterruptedException e) {
						// On interrupt the flag is restored and waiting stops; a state still INIT
						// then returns null below.
						Thread.currentThread().interrupt();
						break;
					}
				--cached.waiters;
			}
		}
		if (cached.state != STATE_OK)
			return null;
		long t = System.currentTimeMillis();
		if (t - cached.lastCheckTime > RESOURCE_CHECK_INTERVAL) {
			synchronized (cached) {
				if (cached.state != STATE_OK) {
					return null;
				}
				long mod = cached.resource.getLastModified();
				if (cached.lastMod == mod) {
					cached.lastCheckTime = t;
					return cached;
				}
				// The entry is marked ERROR before removal so threads that already hold it see it
				// as stale.
				cached.state = STATE_ERROR;
				removeEntry(cached);
			}
			return null;
		}
		return cached;
	}

	/**
	 * 将资源加载到缓存中
	 * @param name 资源名
	 * @param resource 资源
	 * @return 资源
	 */
	public CachedResource store(String name, Resource resource) {
		// ignore directories
		if (!(resource.exists() && !resource.isCollection()))
			return null;
		int size = resource.getContentLength();
		if (size < 0)
			return null;
		// Example: 5000 bytes gives 12, since 4096 <= 5000 < 8192.
		int log2 = log2(size);
		// Early rejection without the lock: the entry does not fit and no larger size class exists
		// to evict from.
		if (cursize + size > maxsize && log2 >= sortedMax)
			return null;
		int index = (name.hashCode() & 0x7FFFFFFF) % NUM_BUCKETS;
		CachedResource cached = new CachedResource();
		cached.name = name;
		cached.index = index;
		cached.resource = resource;
		cached.size = size;
		cached.log2size = log2;
		cached.mimeType = resource.getContentType();
		cached.lastMod = resource.getLastModified();
		cached.contents = null;
		cached.lastCheckTime = System.currentTimeMillis();
		// Concurrent retrieve calls block on this state until loading finishes.
		cached.state = STATE_INIT;
		cached.waiters = 0;

		synchronized (this) {
			CachedResource c0 = lookupEntry(index, name);
			if (c0 != null) {
				switch (c0.state) {
				case STATE_INIT:
					// already being loading.
					return null;
				// A fully loaded entry with the same name is replaced.
				case STATE_OK:
					removeEntry(c0);
					break;
				default:
					return null;
				}
			}
			if (cursize + size > maxsize) {
				// check sorted entries
				if (log2 >= sortedMax)
					return null;
				// Evicts one entry, the head of the largest size class, which is larger than the
				// new entry's class.
				removeEntry(sorted[sortedMax]);
			}
			insertEntry(cached);
		}

		// Loading runs outside the cache lock, so other names stay usable during the I/O.
		int state = loadResource(cached, resource);
		if (state == STATE_ERROR)
			removeEntry(cached);

		// The state is published under the entry's monitor, which is the same monitor retrieve
		// waits on.
		synchronized (cached) {
			cached.state = state;
			if (cached.waiters > 0)
				cached.notifyAll();
			return (state == STATE_OK) ? cached : null;
		}
	}

	/**
	 * 将资源放入缓存中
	 * @param cached 加载的资源entry
	 */
	private synchronized void insertEntry(CachedResource cached) {
		cursize += cached.size;

		cached.next = cache[cached.index];
		cache[cached.index] = cached;

		// The entry is pushed at the head of both its bucket list and its size-class list.
		cached.next2 = sorted[cached.log2size];
		sorted[cached.log2size] = cached;
		if (cached.log2size > sortedMax)
			sortedMax = cached.log2size;
	}

	/**
	 * 将资源从缓存中移除
	 * @param cached 资源
	 */
	private synchronized void removeEntry(CachedResource cached) {
		CachedResource x = null, y = sorted[cached.log2size];
		while (y != null && y != cached) {
			x = y;
			y = y.next2;
		}

		if (y != null) {
			if (x == null)
				sorted[cached.log2size] = cached.next2;
			else
				x.next2 = cached.next2;
			// When the removed entry was in the largest class, sortedMax moves down to the next
			// non-empty class.
			if (cached.log2size == sortedMax) { // update max
				while (sortedMax > 0 && sorted[sortedMax] == null)
					--sortedMax;
			}
		}
		x = null;
		y = cache[cached.index];
		while (y != null && y != cached) {
			x = y;
			y = y.next;
		}
		if (y != null) {
			if (x == null)
				cache[cached.index] = cached.next;
			else
				x.next = cached.next;
			// The size is subtracted only when the entry was found, so removing it a second time
			// leaves cursize unchanged.
			cursize -= cached.size;
		}
	}

	/**
	 * 在指定的桶中按名字查找缓存的资源
	 * @param index 索引
	 * @param name 名字
	 * @return 缓存的资源，不存在时为null
	 */
	private synchronized CachedResource lookupEntry(int index, String name) {
		CachedResource cached = cache[index];
		while (cached != null && !cached.name.equals(name))
			cached = cached.next;
		return cached;
	}

	/**
	 * 加载相应的资源
	 * @param cached 资源
	 * @param resource 要加载的资源
	 * @return 状态
	 */
	private int loadResource(CachedResource cached, Resource resource) {
		InputStream in = null;
		try {
			in = resource.getInputStream();
		} catch (Throwable e) {
			return STATE_ERROR;
		}
		try {
			// The buffer size is the length recorded in store, and reading stops after that many
			// bytes.
			cached.contents = new byte[cached.size];
			int off = 0;
			while (off < cached.size) {
				int len = in.read(cached.contents, off, cached.size - off);
				// A stream shorter than the recorded size counts as a load error.
				if (len == -1)
					throw new IOException("Unexpected end of file");
				off += len;
			}
			return STATE_OK;
		} catch (Throwable e) {
			return STATE_ERROR;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Floor of log2: 0 and 1 give 0, 1023 gives 9, and 1024 gives 10.
	 */
	private static final int log2(long size) {
		if (size <= 0)
			return 0;
		int log = -1;
		while (size  > 0) {
			log++;
			size >>= 1;
		}
		return log;
	}

}
