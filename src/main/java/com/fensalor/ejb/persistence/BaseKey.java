/*
 * Shared shape of primary and foreign keys, with parallel keyFields and cmpFields arrays;
 * subclasses convert between a bean and its key object.
 */
package com.fensalor.ejb.persistence;

import javax.ejb.EntityBean;

/**
 * Base key class for entity bean's primary key and foreign key.
 */
public abstract class BaseKey
{
    public Class                    type;

    public boolean                  isCompound;

    public CMPField[]               keyFields;

    public CMPField[]               cmpFields;

    protected BaseKey() {}

    public abstract Object getKeyObject(EntityBean ejb);

    public abstract void setKeyObject(EntityBean ejb, Object key);

    public CMPField getKeyField(String name) {
        // Matches by name within keyFields only; name must be non-null.
        for (CMPField f : keyFields)
            if (name.equals(f.name))
                return f;
        return null;
    }
}
