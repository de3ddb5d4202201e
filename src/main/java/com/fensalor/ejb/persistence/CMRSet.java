package com.fensalor.ejb.persistence;

import com.fensalor.deploy.runtime.EJBRelationRole;
import com.fensalor.ejb.container.Component;
import com.fensalor.ejb.container.EJBLocalObjectImpl;
import com.fensalor.ejb.container.EntityContainer;
import com.fensalor.util.Utils;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.ejb.EJBException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

/**
 * The set used to hold the related entity set for a collection valued cmr-field.
 */
public final class CMRSet extends AbstractSet 
{
	/** The EJB relation role representing this set. */
	private EJBRelationRole sourceRole;
	
	/** The source component that owns this collection. */
	private Component source;
	
	/**
	 * The object that is used as the key for the source component. It is assumed
	 * that a component should never change its key. Thus a reference to the key
	 * is kept and used in place of the component itself whenever possible.
	 */
	private Object sourceKey;
	
	/** The EJB relation role representing the collection's elements. */
	private EJBRelationRole sinkRole;
	
	/**
	 * The cmr-field that is used for the collection's elements to hold the
	 * related ejb.
	 */
	private CMRField sinkField;
	
	/** The EJBLocalObject class for the elements in the collection. */
	private Class sinkType;
	
	/**
	 * Whether we need to manage joins in the collection. We won't need to
	 * manage joins if the related ejb holds a foreign key that equals to the
	 * source ejb's primary key.
	 */
	private boolean needJoins;
	
	/** Whether this collection is readonly. Update operations are not allowed. */
	private boolean readonly;
	
	/** The persistence manager of this collection. */
	private PersistenceManagerSupport pm;

	/** The transaction manager. */
	private TransactionManager tm;
	
	/** 
	 * The underlying cache. Used to hold referred entities; null until it is
	 * first loaded.
	 */
	private Set<EntityWrapper> cache;

	/**
	 * The added entities. Remembers all the entities that were added before
	 * the cache is loaded, so that add can be called without loading from
	 * the database.
	 */
	private Set<EntityWrapper> added;

	/**
	 * The removed entities. Remembers all the entities that were removed before
	 * the cache is loaded.
	 */
	private Set<EntityWrapper> removed;

	CMRSet(EJBRelationRole role, Component source) {
		sourceRole = role;
		this.source = source;
		sourceKey = source.getKey();
		sinkRole = sourceRole.getSink();
		sinkField = sinkRole.getCMRField();
		// Join info on the relation means membership is kept in a join table. Otherwise the
		// element holds a foreign key equal to sourceKey.
		needJoins = sourceRole.getRelation().getJoinInfo() != null;
		EntityContainer container = (EntityContainer) 
			sinkRole.getSourceEJB().getContainer();
		sinkType = container.getEJBLocalObjectClass();
		pm = (PersistenceManagerSupport) container.getPersistenceManager();
		tm = container.getTransactionManager();
		cache = null;
		added = Utils.newSet();
		removed = Utils.newSet();
	}

	void setReadOnly() {
		this.readonly = true;
	}

	void checkState(boolean checkReadOnly) {
		try {
			if (tm.getStatus() == Status.STATUS_NO_TRANSACTION)
				throw new IllegalStateException(
						"Attempt to access a collection valued cmr-field "
								+ "outside the scope of a transaction context.");
		} catch (SystemException e) {
			throw new EJBException(e);
		}
		if (checkReadOnly && readonly)
			throw new UnsupportedOperationException(
					"Cannot modify a readonly entity bean's "
							+ "collection valued cmr-field.");
	}

	/**
	 * Load from the database, then replay the adds and removes buffered while cache was null. Both
	 * buffers are cleared, so they are consulted only before the first load.
	 */
	private void populateCache() {
		cache = pm.findAllByForeignKey(sinkRole, sourceKey);
		for (EntityWrapper wrapper : added) {
			cache.add(wrapper);
		}
		added.clear();
		for (EntityWrapper wrapper : removed) {
			cache.remove(wrapper);
		}
		removed.clear();
	}

	/**
	 * Add the specified EJBLocalObject into the set.
	 * 
	 * @param obj
	 *            The EJBLocalObject to be added into the set.
	 */
	public boolean add(Object obj) {
		checkState(true);
		if (!sinkType.isInstance(obj)) {
			throw new IllegalArgumentException(
					"Wrong argument type for collection add");
		}
		Component comp = ((EJBLocalObjectImpl) obj).getComponent();
		if (comp.isRemoved()) {
			throw new IllegalArgumentException("The entity bean has been removed");
		}
		// When the source side is single-valued, membership is the element's back reference, so
		// add sets the element's cmr-field to source instead of touching this set.
		if (sourceRole.isOne()) {
			return pm.setCmrValue(comp, sinkField, source, false);
		} else if (!containsComponent(comp)) {
			return doAdd(comp);
		} else {
			return false;
		}
	}

	/**
	 * Adds the component without checking; the caller has already done the
	 * checking.
	 */
	boolean doAdd(Component comp) {
		// For join-table relations, write the join row, then update the element's opposite set
		// when one is returned so that both caches stay consistent.
		if (needJoins) {
			pm.addJoin(sinkRole, comp.getKey(), sourceRole, sourceKey);
			CMRSet dual = pm.getInternalCmrSet(comp, sinkField);
			if (dual != null) {
				dual.addCache(source);
			}
		}
		return addCache(comp);
	}

	private boolean addCache(Component comp) {
		EntityWrapper wrapper = new EntityWrapper(comp);
		// Before the load, changes are only buffered; adding cancels a pending remove. The return
		// value reflects the buffer, not the database.
		if (cache == null) {
			removed.remove(wrapper);
			return added.add(wrapper);
		} else {
			return cache.add(wrapper);
		}
	}

	/**
	 * Remove the specified EJBLocalObject in the set.
	 * 
	 * @param obj
	 *            The EJBLocalObject to be removed out the set.
	 */
	public boolean remove(Object obj) {
		checkState(true);
		if (!sinkType.isInstance(obj)) {
			throw new IllegalArgumentException(
					"Wrong argument type for collection remove");
		}
		Component comp = ((EJBLocalObjectImpl) obj).getComponent();
		if (comp.isRemoved()) {
			throw new IllegalArgumentException("The entity bean has been removed");
		}
		if (sourceRole.isOne()) {
			return containsComponent(comp)
					&& pm.setCmrValue(comp, sinkField, null, true);
		} else if (containsComponent(comp)) {
			return doRemove(comp);
		} else {
			return false;
		}
	}

	/**
	 * Called by iterators after the cache entry is already gone. It only clears the back
	 * reference, or the join row and the dual set. A many-valued source side requires a join
	 * table.
	 */
	void removeComponent(Component comp) {
		if (sourceRole.isOne()) {
			pm.setCmrValue(comp, sinkField, null, true);
		} else {
			assert (needJoins == true);
			pm.removeJoin(sinkRole, comp.getKey(), sourceRole, sourceKey);
			CMRSet dual = pm.getInternalCmrSet(comp, sinkField);
			if (dual != null) {
				dual.removeCache(source);
			}
		}
	}

	boolean doRemove(Component comp) {
		if (needJoins) {
			pm.removeJoin(sinkRole, comp.getKey(), sourceRole, sourceKey);
			CMRSet dual = pm.getInternalCmrSet(comp, sinkField);
			if (dual != null) {
				dual.removeCache(source);
			}
		}
		return removeCache(comp);
	}

	private boolean removeCache(Component comp) {
		EntityWrapper wrapper = new EntityWrapper(comp);
		if (cache == null) {
			added.remove(wrapper);
			return removed.add(wrapper);
		} else {
			return cache.remove(wrapper);
		}
	}

	public int size() {
		checkState(false);
		if (cache == null)
			populateCache();
		return cache.size();
	}

	public boolean contains(Object obj) {
		checkState(false);
		if (!sinkType.isInstance(obj))
			return false;
		Component comp = ((EJBLocalObjectImpl) obj).getComponent();
		return containsComponent(comp);
	}

	boolean containsComponent(Component comp) {
		if (cache != null) {
			return cache.contains(new EntityWrapper(comp));
		} else if (!needJoins) {
			return sourceKey.equals(pm.getForeignKey(comp, sinkField));
		} else {
			return pm.hasJoin(sinkRole, comp.getKey(), sourceRole,
					sourceKey);
		}
	}

	public boolean containsAll(Collection col) {
		checkState(false);
		for (Object obj : col) {
			if (!contains(obj))
				return false;
		}
		return true;
	}

	public boolean addAll(Collection col) {
		checkState(true);
		// We have to take a snapshot first if col was a CMRSet
		// because of the iteration data sharing.
		if (col instanceof CMRSet)
			col = new ArrayList(col);
		boolean modified = false;
		for (Object obj : col) {
			modified |= add(obj);
		}
		return modified;
	}

	public boolean removeAll(Collection col) {
		checkState(true);
		// We have to take a snapshot first if col was a CMRSet.
		if (col instanceof CMRSet)
			col = new ArrayList(col);
		boolean modified = false;
		for (Object obj : col) {
			modified |= remove(obj);
		}
		return modified;
	}

	public boolean retainAll(Collection col) {
		checkState(true);
		// We have to take a snapshot first if col was a CMRSet.
		if (col instanceof CMRSet)
			col = new ArrayList(col);
		boolean modified = false;
		// Removing through the iterator also updates the back reference or join row and the dual
		// set for each dropped element.
		Iterator iterator = iterator();
		while (iterator.hasNext()) {
			if (!col.contains(iterator.next())) {
				iterator.remove();
				modified = true;
			}
		}
		return modified;
	}

	public void clear() {
		checkState(true);
		Iterator iterator = iterator();
		while (iterator.hasNext()) {
			iterator.next();
			iterator.remove();
		}
	}

	/**
	 * Return the iterator to traverse all entities in this collection.
	 */
	public Iterator iterator() {
		checkState(false);
		if (cache == null)
			populateCache();
		return new EJBLocalObjectIterator(cache.iterator());
	}

	/**
	 * Unlike iterator(), this performs no transaction or read-only check.
	 */
	Iterator<Component> components() {
		if (cache == null)
			populateCache();
		return new ComponentIterator(cache.iterator());
	}

	/**
	 * Iterates the EJBLocalObjects cached in the collection.
	 */
	private class EJBLocalObjectIterator implements Iterator {
		private Iterator<EntityWrapper> iter;
		private Component comp;

		EJBLocalObjectIterator(Iterator<EntityWrapper> iter) {
			this.iter = iter;
		}

		public boolean hasNext() {
			checkState(false);
			return iter.hasNext();
		}

		public Object next() {
			checkState(false);
			EntityWrapper wrapper = iter.next();
			// Each step resolves the cached wrapper to its live component through the persistence
			// manager. The component is remembered for remove.
			comp = pm.getComponent(wrapper);
			return comp.getEJBLocalObject();
		}

		public void remove() {
			checkState(true);
			iter.remove();
			removeComponent(comp);
		}
	}

	/**
	 * Iterates the Component cached in the collection.
	 */
	private class ComponentIterator implements Iterator<Component> {
		private Iterator<EntityWrapper> iter;
		private Component comp;

		ComponentIterator(Iterator<EntityWrapper> iter) {
			this.iter = iter;
		}

		public boolean hasNext() {
			return iter.hasNext();
		}

		public Component next() {
			EntityWrapper wrapper = iter.next();
			comp = pm.getComponent(wrapper);
			return comp;
		}

		public void remove() {
			iter.remove();
			removeComponent(comp);
		}
	}
}
