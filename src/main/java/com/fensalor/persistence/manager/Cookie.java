package com.fensalor.persistence.manager;

/**
 * Carries one entity manager call from preinvoke to postinvoke: the operation, and whether it runs
 * inside an active transaction (set by preinvoke).
 */
class Cookie
{
    OpType opType;
    boolean transactionInProgress;

    Cookie(OpType opType)
    {
        this.opType = opType;
    }

    /**
     * The operations that a transaction-scoped entity manager may only run inside a transaction
     * (JPA 1.0, section 5.9.1 and 3.1.1): persist, merge, remove, flush, refresh, lock and
     * joinTransaction.
     */
    boolean transactionRequired()
    {
        switch (opType) {
        case PERSIST:
        case MERGE:
        case REMOVE:
        case FLUSH:
        case REFRESH:
        case LOCK:
        case JOIN_TRANSACTION:
            return true;
        default:
            return false;
        }
    }
}
