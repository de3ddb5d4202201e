package com.fensalor.ejb.ejbql;

import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.CMPField;

/**
 * A finder or select query: its method, its EJB-QL, and the SQL and parameters made from it.
 */
public class Query {
    public String queryMethodName;
    public Class[] queryParameterTypes;
    public Class queryReturnType;
    public String ejbql;

    /** The SQL; its placeholders take the parameters in order. */
    public String sql;
    public QueryParameter[] parameters;

    /** Whether the result holds remote (EJBObject) references. */
    public boolean remoteResult;

    /** The type of the selected value. */
    public Class resultType;
    /** The schema of a selected entity, or null. */
    public AbstractSchema schema;
    /** The field of a selected dependent value, or null. */
    public CMPField dependentField;
    public int jdbcResultType;

    public String toString() {
        return ejbql != null ? ejbql : sql;
    }
}
