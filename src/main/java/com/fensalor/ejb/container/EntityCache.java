/*
 * Caches entity bean contexts in a chained hash table keyed by primary key, owning container and
 * optional transaction. The same entries are ordered in an LRU list, so recycle can passivate the
 * surplus once the count exceeds maxSize. A separate map holds soft references to EntityComponents
 * by ObjectKey, and recycle drains the reference queue to drop entries the collector cleared.
 * Table and LRU changes share this object's monitor, while the component map has its own lock.
 */
package com.fensalor.ejb.container;

import com.fensalor.util.Utils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.transaction.Transaction;

/**
 * use a LRU to track the Least Recenly used EJB, and passivate
 * them if the number of EJBs exceed the <code>maxSize</code>.
 */
public final class EntityCache {
	private int maxSize;
	private LRUList lru = new LRUList();
	private EntityContextImpl[] table;
	private int size;
	private int threshold;
	private static final int INITIAL_CAPACITY = 101;
	private static final float LOAD_FACTOR = 0.75F;
	private Map<ObjectKey,SoftRef> activeComponents = Utils.newMap();
	private ReferenceQueue refQueue = new ReferenceQueue();

	public EntityCache(int maxSize) {
		this.maxSize = maxSize;
		table = new EntityContextImpl[INITIAL_CAPACITY];
		threshold = (int)(INITIAL_CAPACITY * LOAD_FACTOR);
	}

	public int size() {
		return size;
	}
	
	public synchronized EntityContextImpl get(Object key, Transaction hash_tx, Container container) {
		int hash_code = key.hashCode();
		if (hash_tx != null)
			hash_code ^= hash_tx.hashCode();
		EntityContextImpl[] tab = table;
		// Masking off the sign bit keeps the index non-negative: a hash of -5 becomes 2147483643,
		// which lands in slot 29 of 101.
		for (EntityContextImpl e = tab[(hash_code & 0x7FFFFFFF) % tab.length]; e != null; e = e.hash_next) {
			if (e.hash_code == hash_code && e.container == container && e.key.equals(key) &&
			  (e.hash_tx == hash_tx || (hash_tx != null && hash_tx.equals(e.hash_tx)))) {
				return e;
			}
		}
		return null;
	}
	
	public synchronized void add(EntityContextImpl ec, Transaction hash_tx) {
		// Duplicates are rejected only when assertions are enabled. Otherwise a second context for
		// the same key is chained ahead of the first, and get returns the newer one.
		assert get(ec.key, hash_tx, ec.container) == null;

		if (size >= threshold)
			rehash();
		int hash_code = ec.key.hashCode();
		if (hash_tx != null)
			hash_code ^= hash_tx.hashCode();
		EntityContextImpl[] tab = table;
		int index = (hash_code & 0x7FFFFFFF) % tab.length;
		ec.hash_tx = hash_tx;
		ec.hash_code = hash_code;
		// The new entry goes to the head of its bucket. Its hash_code is kept on the entry so
		// remove and rehash never recompute it from the key.
		ec.hash_next = tab[index];
		tab[index] = ec;
		size++;
		lru.add(ec);
	}
	
	public synchronized boolean remove(EntityContextImpl ec) {
		EntityContextImpl[] tab = table;
		int index = (ec.hash_code & 0x7FFFFFFF) % tab.length;
		EntityContextImpl next = tab[index];
		EntityContextImpl prev = null;
		while (next != null) {
			// Matching is by identity, not key equality, and removal also drops the entry from the
			// LRU; an entry not found leaves both structures untouched.
			if (next == ec) {
				if (prev != null)
					prev.hash_next = next.hash_next;
				else
					tab[index] = next.hash_next;
				size--;
				lru.remove(ec);
				return true;
			}
			prev = next;
			next = next.hash_next;
		}
		return false;
	}

	public final EntityContextImpl get(Object key, Container container) {
		return get(key, null, container);
	}

	public final void add(EntityContextImpl ec) {
		add(ec, null);
	}

	public synchronized List<EntityContextImpl> getAll(Container container) {
		List entries = Utils.newList();
		EntityContextImpl[] tab = table;
		int i = tab.length;
		while (i-- > 0) {
			for (EntityContextImpl e = tab[i]; e != null; e = e.hash_next)
				if (e.container == container)
					entries.add(e);
		}
		return entries;
	}

	/**
	 * rehsah the table if more mapping is to be added
	 */
	private void rehash() {
		EntityContextImpl[] oldMap = table;
		int oldCapacity = oldMap.length;
		// Growth doubles plus one, so 101 slots become 203 with threshold 152. Entries are
		// relinked using their stored hash_code, which can reverse their order within a bucket,
		// and the LRU list is not touched.
		int newCapacity = oldCapacity * 2 + 1;
		EntityContextImpl[] newMap = new EntityContextImpl[newCapacity];
		threshold = (int)(newCapacity * LOAD_FACTOR);
		table = newMap;
		int i = oldCapacity;
		while (--i >= 0) {
			EntityContextImpl old = oldMap[i];
			while (old != null) {
				EntityContextImpl e = old;
				old = old.hash_next;
				int index = (e.hash_code & 0x7FFFFFFF) % newCapacity;
				e.hash_next = newMap[index];
				newMap[index] = e;
			}
		}
	}

	public synchronized void updateLru(EntityContextImpl ec) {
		lru.update(ec);
	}

	public void recycle() {
		passivateEJBs();
		removeStaleComponents();
	}

	private synchronized Context[] getPassivateList() {
		// Only the surplus over maxSize is collected. With maxSize 100 and 103 entries, n is 3;
		// lru.getLeast() fills index 2, then getPrevious fills 1 and 0.
		int n = lru.size() - maxSize;
		if (n <= 0)
			return null;
		Context[] toBePassivated = new Context[n];
		Context curr = lru.getLeast();
		while (--n >= 0) {
			toBePassivated[n] = curr;
			curr = lru.getPrevious(curr);
		}
		return toBePassivated;
	}

	private void passivateEJBs() {
		// The list is taken under the monitor, but passivateEJB is called on each container
		// without holding it. Entries are handled from the last index down, so the getLeast entry
		// goes first.
		Context[] toBePassivated = getPassivateList();
		if (toBePassivated == null)
			return;
		int n = toBePassivated.length;
		while(--n >= 0 ) {
			EntityContextImpl ec = (EntityContextImpl)toBePassivated[n];
			EntityContainer container = (EntityContainer)ec.getContainer();
			container.passivateEJB(ec);
		}
	}

	private static class SoftRef extends SoftReference<EntityComponent> {
		public ObjectKey key;

		public SoftRef(ObjectKey key, EntityComponent comp, ReferenceQueue queue) {
			super(comp, queue);
			this.key = key;
		}
	}

	public void addComponent(ObjectKey key, EntityComponent comp) {
		SoftRef ref = new SoftRef(key, comp, refQueue);
		synchronized (activeComponents) {
			activeComponents.put(key, ref);
		}
	}

	public EntityComponent getComponent(ObjectKey key) {
		SoftRef ref;
		synchronized (activeComponents) {
			ref = activeComponents.get(key);
		}
		if (ref != null) {
			EntityComponent comp = ref.get();
			//a destroyed component has its key cleared
			if (comp != null && comp.key != null)
				return comp;
		}
		return null;
	}

	private void removeStaleComponents() {
		SoftRef ref;
		while ((ref = (SoftRef)refQueue.poll()) != null) {
			synchronized (activeComponents) {
				// The identity check keeps a newer reference, stored under the same key by
				// addComponent, from being removed when an older, replaced one is enqueued.
				if (activeComponents.get(ref.key) == ref)
					activeComponents.remove(ref.key);
			}
		}
	}

	public void removeAllComponents(EntityContainer container) {
		synchronized (activeComponents) {
			for (Iterator iter = activeComponents.values().iterator(); iter.hasNext();) {
				SoftRef ref = (SoftRef)iter.next();
				EntityComponent comp = ref.get();
				if (comp == null || comp.getContainer() == container)
					iter.remove();
			}
		}
	}
}
