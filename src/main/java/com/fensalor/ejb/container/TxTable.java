/*
 * Keeps one process-wide table mapping each transaction to an Entry, which is both the
 * Synchronization registered with that transaction and the list of bean contexts enrolled in it.
 * addEJBSync enrolls a context and registers the entry the first time. The transaction manager
 * then calls beforeCompletion and afterCompletion on the entry, which forward to each context's
 * container. Entries are reference counted by add and remove, and released entries go to a free
 * list of at most 100 for reuse.
 */
package com.fensalor.ejb.container;

import com.fensalor.util.Assoc;
import com.fensalor.util.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

final class TxTable
{
    private static TxTable singleton = new TxTable();
    public static final int UNREGISTERED = 0;
    public static final int AFTER_BEGIN = 1;
    public static final int BEFORE_COMPLETION = 2;
    public static final int AFTER_COMPLETION = 3;

    private Assoc<Transaction,Entry> table;
    /**
     * Head of the free list of released entries, linked through Entry.next.
     */
    private Entry pool;
    private int poolSize;
    private static final int MAX_POOL_SIZE = 100;

    public static TxTable getInstance() {
	return singleton;
    }

    private TxTable() {
	table = Assoc.make();
    }

    public int size() {
	return table.size();
    }

    public synchronized Entry get(Transaction tx) {
	return table.get(tx);
    }

    public synchronized Entry add(Transaction tx) {
	Entry entry = table.get(tx);
	if (entry != null) {
	    // Every add, including a repeat for the same transaction, needs a matching remove before
	    // the entry is released.
	    entry.count++;
	    return entry;
	}
	if ((entry = pool) != null) {
	    pool = pool.next;
	    poolSize--;
	}
	else {
	    entry = new Entry();
	}
	entry.tx = tx;
	// Reused entries are reset here; the ejbs list is kept and reused because release paths clear
	// it.
	entry.state = UNREGISTERED;
	entry.edge = null;
	entry.count = 1;
	table.put(tx, entry);
	return entry;
    }

    public synchronized void remove(Entry entry) {
	if (--entry.count > 0)
	    return;

	Entry e = table.remove(entry);
	assert e == entry;

	// Once 100 entries are pooled, further released entries are simply dropped.
	if (poolSize < MAX_POOL_SIZE) {
	    entry.next = pool;
	    pool = entry;
	    poolSize++;
	}
    }

    public void addEJBSync(Transaction tx, Context ctx)
	throws RollbackException, IllegalStateException, SystemException
    {
	Entry entry;
	boolean tx_registered = false;

	synchronized(this) {
	    Entry e = get(tx);
	    // An entry already registered only needs the context appended; an unregistered one goes
	    // through add and registration.
	    if (e != null && e.state != UNREGISTERED) {
		assert(e.state == AFTER_BEGIN && e.ejbs != null);
		e.ejbs.add(ctx);
		return;
	    }
	    entry = add(tx);
	    entry.state = AFTER_BEGIN;
	    if (entry.ejbs == null)
		entry.ejbs = Utils.newList();
	    entry.ejbs.add(ctx);
	}

	try {
	    // Registration runs outside the lock, so the transaction manager is called without holding
	    // the table.
	    tx.registerSynchronization(entry);
	    tx_registered = true;
	}
	finally {
	    // If registration threw, the entry is reset and its reference released, and the exception
	    // still propagates.
	    if (tx_registered == false) {
		entry.state = UNREGISTERED;
		entry.ejbs.clear();
		remove(entry);
	    }
	}
    }

    public synchronized void removeEJBSync(Transaction tx, Context ctx) {
	Entry entry = get(tx);
	if (entry != null && entry.state == AFTER_BEGIN) {
	    assert(entry.ejbs != null);
	    entry.ejbs.remove(ctx);
	}
    }

    public synchronized List<Context> getRegisteredEJBs(Transaction tx) {
	Entry entry = get(tx);
	if (entry != null && entry.state == AFTER_BEGIN) {
	    assert(entry.ejbs != null);
	    // A copy is returned so callers can iterate while the list changes; null means no entry or
	    // completion has begun.
	    return new ArrayList<Context>(entry.ejbs);
	}
	return null;
    }

    class Entry extends Assoc.Entry implements Synchronization
    {
	Transaction tx;
	int state;
	Entry edge;
	List<Context> ejbs;
	int count;
	Entry next;

	public void beforeCompletion() {
	    assert(state == AFTER_BEGIN && ejbs != null);
	    state = BEFORE_COMPLETION;
	    try {
		// When the transaction is not active, or its status cannot be read, no container's
		// beforeCompletion is called.
		if (tx.getStatus() != Status.STATUS_ACTIVE)
		    return;
	    } catch(SystemException e) {
		return;
	    }

	    for(int i = 0, l = ejbs.size(); i < l; i++){
		Context ctx = ejbs.get(i);
		Container cntr = ctx.getContainer();

		try{
		    cntr.beforeCompletion(ctx);
		}catch(Throwable t){
		    // The first failing container marks the transaction rollback-only and stops the loop,
		    // so the remaining contexts are skipped.
		    cntr.log.error(t.toString(), t);
		    try {
			tx.setRollbackOnly();
		    } catch(Exception ex){
		    }
		    break;
		}
	    }
	}

	public void afterCompletion(int status) {
	    assert(state != UNREGISTERED && ejbs != null);

	    for(int i = 0, l = ejbs.size(); i < l; i++){
		Context ctx = ejbs.get(i);
		Container cntr = ctx.getContainer();

		try{
		    // Unlike beforeCompletion, a failure here is logged and every remaining container is
		    // still called.
		    cntr.afterCompletion(ctx, status);
		}catch(Throwable t){
		    cntr.log.error(t.toString(), t);
		}
	    }

	    state = AFTER_COMPLETION;
	    ejbs.clear();
	    // Releases the reference taken in addEJBSync; the entry goes back to the pool once its
	    // count reaches zero.
	    TxTable.this.remove(this);
	}
    }
}
