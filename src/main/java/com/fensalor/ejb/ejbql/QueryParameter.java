package com.fensalor.ejb.ejbql;

/**
 * A placeholder of a query's SQL and where its value comes from.
 */
public class QueryParameter {
    /**
     * 0: the method argument itself; 1: the primary key of an entity argument (paramData is the
     * key field of a compound key, or null); 2: a field of a dependent value argument (paramData
     * is its CMPField); 3: a boolean literal (paramData is the value, paramIndex -1).
     */
    public int flag;
    public int paramIndex;
    public Class paramType;
    public Object paramData;
    public int jdbcType;
}
