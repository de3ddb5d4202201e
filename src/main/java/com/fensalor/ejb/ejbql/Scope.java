/*
 * Tracks the identification variables declared at one level of an EJB-QL query and turns them into
 * the SQL table list and join conditions. Range and join variables are appended in declaration
 * order to a doubly linked list owned by the scope, and each takes a fresh SQL alias from the
 * parser. Name lookups fall back to the parent scope, so a name taken in an enclosing scope cannot
 * be declared again. Once parsing has filled the scope, generateTableJoins writes each variable's
 * table into the FROM buffer and the equality conditions for each navigated relationship into the
 * WHERE buffer.
 */
package com.fensalor.ejb.ejbql;

import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.CMPField;
import com.fensalor.ejb.persistence.CMRField;
import com.fensalor.ejb.persistence.CMRJoin;
import com.fensalor.ejb.persistence.ForeignKey;

/**
 * 变量作用域.
 */
final class Scope {

    /**
     * Supplies SQL aliases through nextIdentificationVarAlias; each variable takes one, and so
     * does each many-to-many link table.
     */
    private QueryParser parser;
    /**
     * Enclosing scope that getIdentificationVar consults after this one; null at the outermost
     * level.
     */
    private Scope parent;
    /**
     * Head and tail of the variable list; keeping the tail makes appends cheap and preserves
     * declaration order, which in turn fixes the order of the FROM entries and the join
     * conditions.
     */
    private IdentificationVar identVarList;
    private IdentificationVar identVarListEnd;

    Scope(QueryParser parser, Scope parent) {
        this.parser = parser;
        this.parent = parent;
    }

    /**
     * Fails if the identifier, compared ignoring case, is already used here or in any enclosing
     * scope; the identifier must be non-null because the lookup calls equalsIgnoreCase on it.
     */
    IdentificationVar addRangeVariable(AbstractSchema schema, String identifier) throws ParseException {
        if (getIdentificationVar(identifier) != null) {
            throw new ParseException("Duplicate identification variable '" + identifier + "'");
        }
        IdentificationVar v = new IdentificationVar();
        v.identifier = identifier;
        v.schema = schema;
        v.alias = parser.nextIdentificationVarAlias();
        addIdentificationVar(v);
        return v;
    }

    /**
     * collection members and single-valued cmr field referenced for
     * navigation in join, reused if already reference in the query
     */
    IdentificationVar addJoinVariable(IdentificationVar joinVar, CMRField joinField, String identifier) throws ParseException {
        if (identifier != null) {
            //a AS b 声明了别名,虽然有可能和join.field一样,也应该产生另外一个IdentificationVar. 只检查是否有别名重复
            if (getIdentificationVar(identifier) != null) {
                throw new ParseException("Duplicate identification variable '" + identifier + "'");
            }
        } else {
            // For an unnamed path, only this scope's list is searched, and any earlier variable
            // for the same variable and field is returned, whether named or not; so o.customer
            // written twice yields one alias and one join.
            for (IdentificationVar v = identVarList; v != null; v = v.next) {
                if (v.joinVar == joinVar && v.joinField == joinField) {
                    return v;//a.b 相同对象不再生成新的,生成相同的sql减少join
                }
            }
        }
        IdentificationVar v = new IdentificationVar();
        v.identifier = identifier;
        // The new variable takes the type of the schema at the far end of the relationship.
        v.schema = joinField.getSchemaType();
        v.joinVar = joinVar;
        v.joinField = joinField;
        v.alias = parser.nextIdentificationVarAlias();
        CMRJoin j = joinField.role.getRelation().getJoinInfo();
        if (j != null) {  // is many-to-many ?
            v.joinInfo = j;
            // This second alias names the link table, which generateTableJoins places in FROM
            // right after the target table.
            v.joinTableAlias = parser.nextIdentificationVarAlias();
        }
        addIdentificationVar(v);
        return v;
    }

    private void addIdentificationVar(IdentificationVar v) {
        if (identVarListEnd != null) {
            identVarListEnd.next = v;
            v.prev = identVarListEnd;
        } else {
            identVarList = v;
        }
        identVarListEnd = v;
    }

    /**
     * Matching ignores case. Variables created for unnamed paths hold a null identifier, and
     * equalsIgnoreCase(null) is false, so they cannot be found by name; the search walks outward
     * through the parents and ends with null.
     */
    IdentificationVar getIdentificationVar(String identifier) {
        for (IdentificationVar v = identVarList; v != null; v = v.next) {
            if (identifier.equalsIgnoreCase(v.identifier)) {
                return v;
            }
        }
        if (parent != null) {
            return parent.getIdentificationVar(identifier);
        } else {
            return null;
        }
    }

    void generateTableJoins(StringBuffer tables, StringBuffer whereClause) {
        // output FROM clause
        boolean first = true;
        // Each variable contributes "table alias", and a many-to-many variable also adds its link
        // table, giving for example "T t0, U t1, J t2".
        for (IdentificationVar v = identVarList; v != null; v = v.next) {
            if (!first) {
                tables.append(", ");
            }
            first = false;
            tables.append(v.getTableName());
            tables.append(" ");
            tables.append(v.alias);
            if (v.joinTableAlias != null) {
                tables.append(", ");
                tables.append(v.joinInfo.getJoinTableName());
                tables.append(" ");
                tables.append(v.joinTableAlias);
            }
        }

        // output the table joins
        first = true;
        // Range variables have no joinVar and add no condition; first puts " AND " only between
        // conditions of successive join variables, and with no join variables whereClause is left
        // untouched.
        for (IdentificationVar v = identVarList; v != null; v = v.next) {
            if (v.joinVar != null) {
                if (!first) {
                    whereClause.append(" AND ");
                }
                first = false;
                String a1 = v.joinVar.alias;
                String a2 = v.alias;
                CMRField f1 = v.joinField;
                CMRJoin j1 = v.joinInfo;
                if (j1 == null) {  // one-to-many or one-to-one
                    // The navigating side holds the foreign key, so the target alias supplies the
                    // key columns. For example, a1=t0, a2=t1, keyFields [ID] and cmpFields
                    // [CUST_ID] produce "t1.ID=t0.CUST_ID".
                    if (f1.isSingleValued() && f1.fkey != null) { // many-to-one or one-to-one
                        //many-to-one or one-to-one, single-value在关系的一方
                        generateTableJoin(a2, a1, f1.fkey, whereClause);
                    } else {
                        //last-to-one,single-value在关系的另一边,如果双向关系,总是有last-to-one的一方 
                        CMRField f2 = f1.getSinkField();
                        // The foreign key sits on the opposite field, so the aliases swap roles:
                        // a1 supplies the key columns and a2 the foreign-key columns.
                        assert f2.isSingleValued() && f2.fkey != null;
                        generateTableJoin(a1, a2, f2.fkey, whereClause);
                    }
                } else {     // many-to-many
                    String a3 = v.joinTableAlias;
                    // The navigating variable's keys are matched to the link-table columns for its
                    // own role, source or sink, and the target's keys are matched to the other
                    // role's columns.
                    if (f1.role.isSource()) {
                        generateTableJoin(a1, a3, j1.source, whereClause);
                        whereClause.append(" AND ");
                        generateTableJoin(a2, a3, j1.sink, whereClause);
                    } else {
                        generateTableJoin(a1, a3, j1.sink, whereClause);
                        whereClause.append(" AND ");
                        generateTableJoin(a2, a3, j1.source, whereClause);
                    }
                }
            }
        }
    }

    /**
     * Writes one a1.key=a2.column pair for each index, joined by " AND "; keyFields and cmpFields
     * are read at the same index, so cmpFields needs at least as many entries as keyFields.
     */
    private void generateTableJoin(String a1, String a2, ForeignKey fkey, StringBuffer whereClause) {
        CMPField[] keyFields = fkey.keyFields;
        CMPField[] cmpFields = fkey.cmpFields;
        for (int i = 0; i < keyFields.length; i++) {
            if (i > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append(a1);
            whereClause.append(".");
            whereClause.append(keyFields[i].getColumnName());
            whereClause.append("=");
            whereClause.append(a2);
            whereClause.append(".");
            whereClause.append(cmpFields[i].getColumnName());
        }
    }
}
