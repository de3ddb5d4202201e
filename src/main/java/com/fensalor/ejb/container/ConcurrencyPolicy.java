package com.fensalor.ejb.container;

import javax.ejb.CreateException;
import javax.transaction.Transaction;

/**
 * How an entity container shares its bean instances between concurrent callers: exclusive,
 * parallel (one instance per transaction) or read-only.
 */
public interface ConcurrencyPolicy {
    EntityComponent getComponent(Object key);

    /**
     * A context ready to run the method on the entity of the key.
     */
    EntityContextImpl getContext(Object key, MethodDesc method);

    void releaseContext(EntityContextImpl context, int mode);

    void destroyContext(EntityContextImpl context);

    void afterBegin(EntityContextImpl context);

    void afterCreate(EntityContextImpl context) throws CreateException;

    /**
     * The context that holds the entity of the key in the transaction, or null.
     */
    EntityContextImpl getEJBWithTx(Object key, Transaction tx);

    void passivateEJB(EntityContextImpl context);

    void destroy();
}
