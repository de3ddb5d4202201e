package com.fensalor.ejb.ejbql;

import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.CMRField;
import com.fensalor.ejb.persistence.CMRJoin;

/**
 * A variable of a query scope: a range variable over an abstract schema, or a join variable
 * reached through a cmr-field of another variable.
 */
class IdentificationVar {
    String identifier;          // null for a join made by a path
    AbstractSchema schema;
    String alias;               // the table alias in SQL
    IdentificationVar joinVar;  // the variable this one is joined to
    CMRField joinField;         // the cmr-field of joinVar that leads here
    CMRJoin joinInfo;           // the join table of a many-to-many relation
    String joinTableAlias;
    IdentificationVar next;
    IdentificationVar prev;

    AbstractSchema getSchema() {
        return schema;
    }

    String getQuantifier() {
        return alias;
    }

    String getTableName() {
        return schema.getTableName();
    }
}
