package com.fensalor.ejb.ejbql;

import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.CMPField;
import com.fensalor.ejb.persistence.PrimaryKey;

/**
 * The input parameter used in queries.
 */
class ASTInputParam extends Expression {

    /**
     * Zero-based, so ?1 maps to 0. It is set only by the accept methods and stays 0 before they
     * run.
     */
    int paramIndex;   // the input parameter index.

    public ASTInputParam(QueryParser parser, int id) {
        super(parser, id);
    }

    /**
     * Parameters are written ?1, ?2 and so on. "?3" becomes index 2, which must be below nparams.
     * A non-numeric suffix throws NumberFormatException, not ParseException.
     */
    private void checkParamIndex (int nparams) throws ParseException {
        String paramName = getText();
        assert (paramName.startsWith("?"));
        paramIndex = Integer.parseInt(paramName.substring(1)) - 1;
        if (paramIndex < 0 || paramIndex >= nparams)
            throw new ParseException("Input parameter index out of range");
    }

    /**
     * A plain parameter adds one entry that binds the whole argument.
     */
    public void accept() throws ParseException {
        Class[] params = parser.getQuery().queryParameterTypes;
        checkParamIndex(params.length);
        // generate a simple query parameter
        QueryParameter queryParam = new QueryParameter();
        queryParam.flag = 0;
        queryParam.paramIndex = paramIndex;
        queryParam.paramType = params[paramIndex];
        // add query parameter to output parameter list
        parser.addQueryParameter(queryParam);
    }

    /**
     * An entity parameter is bound through its primary key. A compound key adds one entry per key
     * field, in keyFields order, all sharing paramIndex. A simple key adds one entry with no
     * paramData.
     */
    public void accept (AbstractSchema schema) throws ParseException {
        Class[] params = parser.getQuery().queryParameterTypes;
        checkParamIndex(params.length);
        // validate the type of input parameter is the entity bean type
        Class paramType = params[paramIndex];
        // This is an identity comparison: only the exact local or remote class is accepted, and
        // subtypes are rejected.
        if (paramType != schema.localClass && paramType != schema.remoteClass)
            throw new ParseException("Invalid entity bean parameter type");
        // generate query parameters for primary key columns
        PrimaryKey pkey = schema.pkey;
        if (pkey.isCompound) {
            // add query parameters for each primary key field.
            CMPField[] fields = pkey.keyFields;
            for (int i = 0; i < fields.length; i++) {
                QueryParameter queryParam = new QueryParameter();
                queryParam.flag = 1;
                queryParam.paramIndex = paramIndex;
                queryParam.paramType  = fields[i].type;
                queryParam.paramData  = fields[i].field;
                parser.addQueryParameter(queryParam);
            }
        }
        else {
            // add a query parameter for the primary key
            QueryParameter queryParam = new QueryParameter();
            queryParam.flag = 1;
            queryParam.paramIndex = paramIndex;
            queryParam.paramType = pkey.type;
            queryParam.paramData = null;
            parser.addQueryParameter(queryParam);
        }
    }

    /**
     * A dependent value parameter expands into one entry per dependent field, in depFields order.
     * Each entry carries its CMPField as data.
     */
    public void accept (CMPField field) throws ParseException {
        Class[] params = parser.getQuery().queryParameterTypes;
        checkParamIndex(params.length);
        // validate the type of input parameter is the dependent value type
        Class paramType = params[paramIndex];
        if (paramType != field.type)
            throw new ParseException("Invalid dependent value object parameter type");
        // generate query parameters for each dependent field
        CMPField[] fields = field.depFields;
        for (int i = 0; i < fields.length; i++) {
            QueryParameter queryParam = new QueryParameter();
            queryParam.flag = 2;
            queryParam.paramIndex = paramIndex;
            queryParam.paramType = fields[i].getType();
            queryParam.paramData = fields[i];
            parser.addQueryParameter(queryParam);
        }
    }

    public void toSQL (StringBuffer sql) {
        sql.append("?");
    }

    public Class getType() {
        Class[] params = parser.getQuery().queryParameterTypes;
        return params[paramIndex];
    }
}
