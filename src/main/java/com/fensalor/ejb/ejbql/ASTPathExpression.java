package com.fensalor.ejb.ejbql;

import com.fensalor.ejb.persistence.CMPField;

/**
 * Holds an EJB-QL path expression.
 */
class ASTPathExpression extends Expression {
    /**
     * Starts as the variable named by child 0 and is replaced by each join variable added during
     * accept; toSQL puts its quantifier in front of every column.
     */
    IdentificationVar identVar;

    public ASTPathExpression(QueryParser p, int id) {
        super(p, id);
    }

    public void accept() throws ParseException {
        // Uses the parser's current scope and asks for a join when the path ends in a CMR field.
        accept(parser.getScope(), true);
    }

    public void accept(Scope scope, boolean joinCMR)
            throws ParseException {
        String identifier = getChild(0).getText();
        identVar = scope.getIdentificationVar(identifier);
        // Non-null only while the previous step was a dependent value field that has its own
        // depFields; the next name is then looked up among those.
        CMPField field = null;
        if (identVar == null)
            throw new ParseException
                ("Identification variable '" + identifier + "' not found");
        int n = getNumChildren();
        for (int i = 1; i < n; i++) {
            ASTField fieldNode = (ASTField)getChild(i);
            identifier = fieldNode.getText();
            if (field != null) {
                CMPField[] depFields = field.depFields;
                // Dependent field names are stored qualified by their parent, so a parent
                // "address" and a child "city" are matched as "address.city".
                String fieldName = field.name + "." + identifier;
                for (int j = 0; j < depFields.length; j++) {
                    if (fieldName.equals(depFields[j].name)) {
                        fieldNode.cmpField = depFields[j];
                        break;
                    }
                }
                if (fieldNode.cmpField == null)
                    throw new ParseException
                        ("Dependent value object field '" + identifier +
                         "' not found");
                // The walk stays inside dependent fields only while this field has dependents of
                // its own; otherwise the next name goes back to identVar's schema.
                if (fieldNode.cmpField.depFields != null)
                    field = fieldNode.cmpField;
                else
                    field = null;
            } else {
                // With no enclosing dependent field, the name is tried first as a CMP field of
                // identVar's schema and then as a CMR field; if neither matches, the query fails.
                fieldNode.cmpField = identVar.schema.getCMPField(identifier);
                if (fieldNode.cmpField != null) {
                    if (fieldNode.cmpField.depFields != null)
                        field = fieldNode.cmpField;
                } else {
                    fieldNode.cmrField =
                        identVar.schema.getCMRField(identifier);
                    if (fieldNode.cmrField == null)
                        throw new ParseException
                            ("Field '" + identifier +
                             "' not found in abstract schema '" +
                             identVar.schema.name + "'");
                }
            }
            // Every step except the last must lead somewhere: either through a dependent field, or
            // through a single-valued CMR field, which moves identVar to a new join so later names
            // resolve in the related schema.
            if (i < n-1) {
                if (field == null) {
                    if (!fieldNode.isSingleValuedCmrField())
                        throw new ParseException
                            ("Field '" + identifier +
                             "' is not a single valued cmr-field");
                    identVar = scope.addJoinVariable
                        (identVar, fieldNode.getCmrField(), null);
                }
            } else {
                // Join if this was a cmr field
                if (joinCMR && fieldNode.isCmrField()) {
                    identVar = scope.addJoinVariable
                        (identVar, fieldNode.getCmrField(), null);
                }
            }
        }
        // A path that ends at a dependent value field gets its cmpField replaced by
        // flatDeepClone(); toSQL and the SELECT clause then read that replacement.
        ASTField fieldNode = getLastField();
        if (fieldNode.cmpField != null && fieldNode.cmpField.depFields != null)
            fieldNode.cmpField = fieldNode.cmpField.flatDeepClone();
    }

    /**
     * The output depends on how the path ends. A single-valued CMR field gives all primary key
     * columns, a dependent value gives its depFields' columns, and anything else gives one column;
     * two key fields with quantifier q give "q.col1, q.col2".
     */
    public void toSQL(StringBuffer buffer) {
        if (hasEntityBeanValue()) {
            // The schema comes from whatever variable accept left in identVar; when joinCMR was
            // true, that is the join made for the final CMR field.
            generateFields(buffer, identVar.schema.pkey.keyFields);
        } else if (hasDependentValue()) {
            generateFields(buffer, getLastField().getCmpField().depFields);
        } else {
            generateField(buffer, getLastField().getCmpField());
        }
    }

    /**
     * Fields are separated by ", " with none after the last one; an empty array appends nothing.
     */
    private void generateFields(StringBuffer buffer, CMPField[] fields) {
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) buffer.append(", ");
            generateField(buffer, fields[i]);
        }
    }

    private void generateField(StringBuffer buffer, CMPField field) {
        buffer.append(identVar.getQuantifier());
        buffer.append(".");
        buffer.append(field.getColumnName());
    }

    public ASTField getLastField() {
        return (ASTField)getChild(getNumChildren()-1);
    }

    /**
     * True when the path ends in a CMP field or in a single-valued CMR field.
     */
    public boolean isSingleValuedPath() {
        ASTField fieldNode = getLastField();
        return fieldNode.isCmpField() || fieldNode.isSingleValuedCmrField();
    }

    public boolean isSingleValuedNavigation() {
        return getLastField().isSingleValuedCmrField();
    }

    public boolean isCollectionValuedPath() {
        return getLastField().isCollectionValuedCmrField();
    }

    public Class getType() {
        return getLastField().getType();
    }

    /**
     * A path holds an entity bean exactly when it ends in a single-valued CMR field.
     */
    public boolean hasEntityBeanValue() {
        return isSingleValuedNavigation();
    }

    public boolean hasDependentValue() {
        ASTField fieldNode = getLastField();
        return fieldNode.cmpField != null && fieldNode.cmpField.depFields != null;
    }

    public boolean hasCollectionValue() {
        return isCollectionValuedPath();
    }

    public IdentificationVar getIdentificationVar() {
        return identVar;
    }
}
