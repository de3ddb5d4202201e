/*
 * Caches statement handles keyed by query text and flags, keeping at most maxSize of them in an
 * access list with the newest first. add evicts from the tail, and get checks a handle out by
 * removing it. Map and list changes happen under the lock, and replaced or evicted handles are
 * invalidated after it is released.
 */
package com.fensalor.jdbc.adapter;

import com.fensalor.util.Sequence;
import com.fensalor.util.Utils;

import java.util.List;
import java.util.Map;

/** A simple LRU cache which maintains an access list of a given maximum size.
  *
  */

final class StatementCache {

  private int maxSize;
  private Map<Object, StatementHandle> handles = Utils.newMap();
  private Sequence<StatementHandle> lru = new Sequence<StatementHandle>();

  public StatementCache(int maxSize) {
    if (maxSize <= 0)
      throw new IllegalArgumentException("Invalid cache size: " + maxSize);
    this.maxSize = maxSize;
  }

  public int getMaxSize() {
    return maxSize;
  }

  public void setMaxSize(int maxSize) {
    if (maxSize < 0)
      throw new IllegalArgumentException("Invalid cache size: " + maxSize);
    // Zero is allowed here, unlike in the constructor; the next add then evicts everything and
    // invalidates the new handle instead of caching it.
    this.maxSize = maxSize; 
  }

  private void remove(StatementHandle h) {
    handles.remove(getKey(h)); h.remove();
  }

  public void add(StatementHandle h) {
    List<StatementHandle> closed = Utils.newList();
    synchronized (this) {
      StatementHandle old = handles.get(getKey(h));
      if (old != null) {
        remove(old);
        if (old != h) closed.add(old);
      }
      // Each pass must shrink lru through remove for the loop to end; with maxSize 2 and two
      // cached handles, one is evicted, so the new handle brings the count back to two.
      while (lru.size() > 0 && lru.size() >= maxSize) {
        StatementHandle h2 = lru.last();
        remove(h2);
        closed.add(h2);
      }
      if (maxSize > 0) {
        handles.put(getKey(h), h);
        lru.addFirst(h);
      } else {
        closed.add(h);
      }
    }
    closeAll(closed);
  }

  public StatementHandle get(String query, int flags) {
    StatementHandle h = null;
    synchronized (this) {
      h = handles.get(getKey(query, flags));
      if (h != null) remove(h);
    }
    // closed is read outside the lock; a closed handle is dropped from the cache rather than
    // reset.
    if (h == null || h.closed) {
      return null;
    } else {
      h.reset(); return h;
    }
  }

  public void close() {
    List<StatementHandle> list = Utils.newList(lru.size());
    synchronized (this) {
      lru.drainTo(list);
      handles.clear();
    }
    closeAll(list);
  }

  private void closeAll(List<StatementHandle> handles) {
    for (StatementHandle h: handles) {
      h.invalidate();
    }
  }

  private Object getKey(StatementHandle h) {
    if (h == null) throw new NullPointerException();
    return getKey(h.query, h.flags);
  }

  private Object getKey(String query, int flags) {
    // For example, query "SELECT 1" with flags 3 gives the key "SELECT 1#3".
    return query + "#" + flags;
  }
}
