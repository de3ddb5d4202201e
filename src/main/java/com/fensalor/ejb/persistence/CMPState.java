package com.fensalor.ejb.persistence;

import javax.ejb.EntityContext;

/**
 * Implemented by the generated state class of a CMP entity bean.
 */
public interface CMPState {
    /** The state was removed. */
    int REMOVED = 0;
    /** The state was reset and holds no data. */
    int RESET = 1;
    /** The state matches the database. */
    int CLEAN = 2;
    /** A field was written since the last load or store. */
    int DIRTY = 3;
    /** The bean is read-only. */
    int READ_ONLY = 4;

    EntityContext __CMP_getEntityContext();

    int __CMP_getStatus();

    void __CMP_setStatus(int status);

    /** Clears every field to its default. */
    void __CMP_reset();

    void __CMP_setPersistenceManager(PersistenceManager pm);
}
