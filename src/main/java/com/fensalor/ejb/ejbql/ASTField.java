/*
 * Holds the resolved CMP or CMR field for one step of a path and answers type questions from
 * whichever one is set. Both fields start null and are assigned elsewhere in the package. While
 * neither is set, every predicate returns false and getType returns null.
 */
package com.fensalor.ejb.ejbql;

import com.fensalor.ejb.persistence.CMPField;
import com.fensalor.ejb.persistence.CMRField;

/**
 * A field represents a CMP or CMR field.
 */
class ASTField extends com.fensalor.ejb.ejbql.Expression {

    CMPField cmpField;
    CMRField cmrField;

    public ASTField(QueryParser parser, int id) {
        super(parser, id);
    }

    public boolean isCmpField() {
        return cmpField != null;
    }

    public boolean isCmrField() {
        return cmrField != null;
    }

    public boolean isSingleValuedCmrField() {
        return cmrField != null && cmrField.isSingleValued();
    }

    public boolean isCollectionValuedCmrField() {
        return cmrField != null && cmrField.isCollectionValued();
    }

    public CMPField getCmpField() {
        return cmpField;
    }

    public CMRField getCmrField() {
        return cmrField;
    }

    public Class getType() {
        if (cmpField != null)
            return cmpField.getType();
        else if (cmrField != null)
            return cmrField.getSchemaType().getLocalClass();
        else
            return null;
    }
}
