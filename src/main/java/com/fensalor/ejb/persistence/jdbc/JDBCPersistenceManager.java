/*
 * Stores container-managed entity beans in one relational table per bean through JDBC, and runs
 * their finder, select and relationship queries. init builds fixed INSERT, SELECT, UPDATE, DELETE
 * and existence-check SQL from the bean's fields and key, registers finder and select queries, and
 * can create the table. Container callbacks and finders then bind values with setSQLParameter and
 * writeKeyObject, run the statement on a connection from the factory, and read rows back with
 * setResultField, readKeyObject or getSQLResult. Finders, selects and state callbacks close their
 * resources in finally blocks. init must run first, because column names, JDBC types and all
 * cached SQL are set there.
 */
package com.fensalor.ejb.persistence.jdbc;

import com.fensalor.deploy.runtime.EJBMethod;
import com.fensalor.deploy.runtime.EJBQuery;
import com.fensalor.deploy.runtime.EJBRelation;
import com.fensalor.deploy.runtime.EJBRelationRole;
import com.fensalor.deploy.runtime.FinderConfig;
import com.fensalor.ejb.container.Component;
import com.fensalor.ejb.container.EntityContainer;
import com.fensalor.ejb.ejbql.ParseException;
import com.fensalor.ejb.ejbql.Query;
import com.fensalor.ejb.ejbql.QueryParameter;
import com.fensalor.ejb.ejbql.QueryParser;
import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.BaseKey;
import com.fensalor.ejb.persistence.CMPField;
import com.fensalor.ejb.persistence.CMRField;
import com.fensalor.ejb.persistence.CMRJoin;
import com.fensalor.ejb.persistence.EntityWrapper;
import com.fensalor.ejb.persistence.ForeignKey;
import com.fensalor.ejb.persistence.PersistenceManagerSupport;
import com.fensalor.ejb.portable.ObjectCollection;
import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.util.Utils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

/**
 * JDBCPersistenceManager implements all code to handle persistence of
 * entity beans with container managed persistent fields.
 */
final class JDBCPersistenceManager extends PersistenceManagerSupport {
    private static Logger log = Logger.getLogger("ejb.cmp.jdbc");
    /**
     * Computed once when the class loads, so a later change to the logger level does not turn the
     * SQL debug output on or off.
     */
    private static final boolean debug = log.isLoggable(Level2.DEBUG);
    /**
     * Factory used here for connections, table and column name normalization, Java-to-SQL type
     * mapping, unique key generators and closing JDBC resources.
     */
    protected JDBCPersistenceManagerFactory pmf;
    protected CMPField[] flatCmpFields;     // All flat cmp fields.
    protected CMPField[] flatCmpNoPkFields; // All flat cmp fields except pk.
    /**
     * Their order fixes the order of foreign key columns in the INSERT, SELECT and UPDATE
     * statements. The runtime binding loops must walk this array in the same order.
     */
    protected CMPField[] fkeyFields;    // All foreign key cmp fields.
    private String tableName;          // Table name.
    private String whereClause;        // Where clause.
    private String existsQuery;        // Query to test p.k. existence.
    private String ejbCreateQuery;     // INSERT query for ejbCreate.
    /**
     * Null when there are no non-key and no foreign key columns; buildEjbStoreQuery returns null
     * under the same condition. forceLoadEJBState then only checks that the row exists, and
     * storeEJBState returns without writing.
     */
    private String ejbLoadQuery;       // SELECT query for ejbLoad.
    private String ejbStoreQuery;      // UPDATE query for ejbStore.
    private String ejbRemoveQuery;     // DELETE query for ejbRemove.

    // Map for efficient access the parsed finder query information.
    // The map is keyed by the query method.
    private Map<Method, Query> queryTable = Utils.newMap();
    /**
     * True only when the bean property "load-for-update" is "true", in any letter case. It makes
     * both load paths append FOR UPDATE to their SELECT.
     */
    private boolean loadForUpdate;

    /**
     * Only stores the factory; the object is not usable until init has run.
     */
    JDBCPersistenceManager(JDBCPersistenceManagerFactory pmf) {
        this.pmf = pmf;
    }

    public void init(EntityContainer container) throws Exception {
        // Runs first because the schema, key descriptor and field arrays read below are inherited
        // state and are not set in this class.
        super.init(container);

        // The normalized table name is also written back into the shared schema, because
        // findByForeignKey reads schema.tableName from another bean's schema.
        AbstractSchema abstractSchema = model.getAbstractSchema();

        // Remember the normalized table name.
        abstractSchema.tableName = tableName = pmf.normalizeTableName(abstractSchema.getTableName());

        // Fill arrays with the flat CMPFields (including pkey)
        flatCmpFields = CMPField.getFlatFields(cmpFields);
        // These flat lists feed every generated statement, so they must be set before any build
        // method below runs.
        flatCmpNoPkFields = CMPField.getFlatFields(cmpNoPkFields);

        // Associate CMPFields with database entities, and map Java types
        // to SQL types. Geneate JDBC query statements.
        mapFieldsToJDBC(pkey.keyFields);
        mapFieldsToJDBC(flatCmpFields);

        // Must come before the query builders, since INSERT, SELECT and UPDATE append the foreign
        // key columns after the plain fields.
        fkeyFields = buildForeignKeyFields(cmrFields);
        String property = model.getProperty("load-for-update");
        if (property != null && property.equalsIgnoreCase("true"))
            loadForUpdate = true;
        // Built before the other statements because the exists, load, store and remove queries all
        // append this clause.
        whereClause = buildWhereClause();
        existsQuery = buildExistsQuery();
        ejbCreateQuery = buildEjbCreateQuery();
        ejbLoadQuery = buildEjbLoadQuery();
        ejbStoreQuery = buildEjbStoreQuery();
        ejbRemoveQuery = buildEjbRemoveQuery();

        // The generated SQL is logged only at debug level, so it costs nothing otherwise.
        if (debug) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SQL queries generated for CMP entity bean '"
                          + model.getName() + "':\n");
            buffer.append("exists: " + existsQuery + "\n");
            buffer.append("ejbCreate: " + ejbCreateQuery + "\n");
            buffer.append("ejbLoad: " + ejbLoadQuery + "\n");
            buffer.append("ejbStore: " + ejbStoreQuery + "\n");
            buffer.append("ejbRemove: " + ejbRemoveQuery + "\n");
            log.debug(buffer.toString());
        }

        // Scan home and call interface methods of the corresponding
        // EJB class for all query operations, including finders, selects
        // ejbQuery, etc. Compare with query specification in deployment
        // descriptor and generate SQL queries.
        if (isCMP20) {
            // CMP 2.0 path: only the EJB QL text is stored now. The SQL is produced the first time
            // each query method is called.
            EJBQuery[] queries = model.getQueries();
            if (model.isRemote())
                registerQueryMethods(
                    queries, container.getHomeInterfaceClass(), "find", EJBMethod.HOME_INTF);
            if (model.isLocal())
                registerQueryMethods(
                    queries, container.getLocalHomeInterfaceClass(),"find",EJBMethod.LOCAL_HOME_INTF);
            // ejbSelect methods live on the bean class, not on a home interface, so they are
            // matched with ANY_INTF.
            registerQueryMethods(
                queries, container.getEJBClass(), "ejbSelect", EJBMethod.ANY_INTF);
        } else {
            // CMP 1.1 path: finder SQL clauses from the deployment descriptor are turned into
            // finished SQL now.
            FinderConfig[] finders = model.getFinders();
            if (model.isRemote())
                buildFinderQueries(finders,container.getHomeInterfaceClass(),EJBMethod.HOME_INTF);
            if (model.isLocal())
                buildFinderQueries(finders,
                                   container.getLocalHomeInterfaceClass(), EJBMethod.LOCAL_HOME_INTF);
        }


        // Create table if auto-creation is specified.
        if (abstractSchema.autoCreateTable) {
            // Any SQLException from table creation is dropped, and it is logged only when debug is
            // on. init goes on either way.
            try {
                createTable();
            } catch (SQLException e) {
                // Always ignore errors at creating table. These errors occur,
                // for example, when same table name is used for more than one
                // entities.
                if (debug)
                    log.debug("Create table failed: " + e);
            }
        }
    }

    // Generate a combined array of local foreign key fields.
    // Foreign keys which are overlapped, and foreign key fields which
    // are mapped (cmpField.overlap != null), are skipped.
    private CMPField[] buildForeignKeyFields(CMRField[] cmrFields) throws SQLException {
        // Map all foreign key CMP fields to JDBC types.
        for (CMRField cmrField : cmrFields) {
            // Every foreign key is mapped here, including overlapped ones, so their columns and
            // types are set even though the loops below skip them.
            if (cmrField.fkey != null)
                mapFieldsToJDBC(cmrField.fkey.cmpFields);
        }

        // Count the fields number.
        int fieldCount = 0;
        // Two passes over the same filter: the first one counts, so the array below is sized
        // exactly. If one loop's skip rule changed and the other's did not, the fill would
        // overflow or leave null slots.
        for (CMRField cmrField : cmrFields) {
            if (cmrField.fkey == null || cmrField.fkey.overlapped)
                continue;

            // Fields with overlap set share a column with another field and are not written again.
            // For example, a key of 2 fields where one overlaps, plus an overlapped key, gives a
            // count of 1.
            CMPField[] flatFkeyFields = cmrField.fkey.cmpFields;
            for (CMPField cmpField : flatFkeyFields) {
                if (cmpField.overlap == null)
                    fieldCount++;
            }
        }

        // Collect all foreign key CMP fields.
        CMPField[] fkeyFields = new CMPField[fieldCount];
        fieldCount = 0;
        for (CMRField cmrField : cmrFields) {
            if (cmrField.fkey == null || cmrField.fkey.overlapped)
                continue;

            CMPField[] flatFkeyFields = cmrField.fkey.cmpFields;
            for (CMPField cmpField : flatFkeyFields) {
                if (cmpField.overlap == null)
                    fkeyFields[fieldCount++] = cmpField;
            }
        }

        // Holds only columns that this table owns outright. The result can be empty, and the query
        // builders handle that case.
        return fkeyFields;
    }

    // For each field, fill in the field's column name and the Java to SQL
    // type mapping.
    private void mapFieldsToJDBC(CMPField[] cmpFields) throws SQLException {
        for (CMPField cmpField : cmpFields) {
            // getJDBCTypeFor can throw SQLException for an unmapped Java type, which aborts init.
            cmpField.column = pmf.normalizeColumnName(cmpField.getColumnName());
            cmpField.jdbcType = pmf.getJDBCTypeFor(cmpField.type);
        }
    }

    // Build SQL where clause to locate a row in a table based on
    // the primary key fields.
    private String buildWhereClause() {
        // WHERE clause of the queries.
        String whereClause = " WHERE ";
        // The leading space lets the clause be appended straight after the table name. For key
        // fields id and region it gives " WHERE id = ? AND region = ?", and the ? order matches
        // writeKeyObject.
        for (int i = 0; i < pkey.keyFields.length; i++) {
            if (i > 0)
                whereClause += " AND ";
            whereClause += pkey.keyFields[i].column + " = ?";
        }
        return whereClause;
    }

    // test whether a record exists for the given primary key.
    private String buildExistsQuery() {
        // Only the first key column is selected, since the caller tests whether a row came back,
        // not what it holds.
        return "SELECT " + pkey.keyFields[0].column +
            " FROM " + tableName + whereClause;
    }

    private String buildEjbCreateQuery() {
        // INSERT INTO (____, ____, ...) VALUES (?, ?, ...)
        String query = "INSERT INTO " + tableName + " (";
        // Column order is all flat fields, pk included, then foreign keys. For fields a, b and
        // foreign key f it builds "INSERT INTO t (a, b, f) VALUES (?, ?, ?)", and createEJBState
        // binds in this same order.
        for (int i = 0; i < flatCmpFields.length; i++) {
            if (i > 0)
                query += ", ";
            query += flatCmpFields[i].column;
        }
        for (int i = 0; i < fkeyFields.length; i++)
            query += ", " + fkeyFields[i].column;
        query += ") VALUES (";
        for (int i = 0; i < flatCmpFields.length; i++) {
            if (i > 0)
                query += ", ";
            query += "?";
        }
        for (int i = 0; i < fkeyFields.length; i++)
            query += ", ?";
        query += ")";
        return query;
    }

    private String buildEjbLoadQuery() {
        // When every column is part of the key there is nothing to load, and null tells
        // forceLoadEJBState to do an existence check instead.
        if (flatCmpNoPkFields.length == 0 && fkeyFields.length == 0)
            return null;

        // SELECT ____, ____, ... FROM table WHERE key=?    (fields without pk)
        String query = "SELECT ";
        // The selected column order is the order forceLoadEJBState reads back by result index.
        for (int i = 0; i < flatCmpNoPkFields.length; i++) {
            if (i > 0)
                query += ", ";
            query += flatCmpNoPkFields[i].column;
        }
        for (int i = 0; i < fkeyFields.length; i++) {
            // A comma goes before a foreign key column unless it is the very first column. So with
            // no plain fields and foreign keys f, g the list is "f, g".
            if (i > 0 || flatCmpNoPkFields.length > 0)
                query += ", ";
            query += fkeyFields[i].column;
        }
        query += " FROM " + tableName + whereClause;
        // Asks the database to lock the selected row for the rest of the transaction.
        if (loadForUpdate)
            query += " FOR UPDATE";
        return query;
    }

    private String buildEjbStoreQuery() {
        // Null here makes storeEJBState skip every store, smart or full.
        if (flatCmpNoPkFields.length == 0 && fkeyFields.length == 0)
            return null;

        // UPDATE table SET ___ = ?, ___ = ?, ... WHERE key=?
        String query = "UPDATE " + tableName + " SET ";
        for (int i = 0; i < flatCmpNoPkFields.length; i++) {
            if (i > 0)
                query += ", ";
            // Each non-key field becomes "col = ?". The key columns are never updated, since they
            // appear only in the WHERE clause.
            query += flatCmpNoPkFields[i].column + " = ?";
        }
        for (int i = 0; i < fkeyFields.length; i++) {
            if (i > 0 || flatCmpNoPkFields.length > 0)
                query += ", ";
            query += fkeyFields[i].column + " = ?";
        }
        // The key ? marks come last, which is why the store methods call writeKeyObject after
        // binding every field value.
        query += whereClause;
        return query;
    }

    /**
     * Used by removeEJBState, which does not treat zero deleted rows as an error.
     */
    private String buildEjbRemoveQuery() {
        // DELETE FROM table WHERE key=?
        return "DELETE FROM " + tableName + whereClause;
    }

    /**
     * Builds the DDL for auto-created tables, using column types from the factory for each Java
     * field type.
     */
    private String buildCreateTableQuery () throws SQLException {
        // CREATE TABLE ... ( fields..., CONSTRAINT PK primary key)
        String query = "CREATE TABLE " + tableName + " (";
        for (int i = 0; i < flatCmpFields.length; i++) {
            if (i > 0)
                query += ", ";
            Class type = flatCmpFields[i].type;
            String sqlType = pmf.getSQLTypeFor(type);
            query += flatCmpFields[i].column + " " + sqlType;
            // Key columns are NOT NULL, as are top-level primitive fields (no parent), which
            // cannot hold null in Java.
            if (isPkField(flatCmpFields[i]) ||
                  (type.isPrimitive() && flatCmpFields[i].parent == null))
                query += " NOT NULL";
        }
        // Foreign key columns stay nullable so that a row can exist with no related entity.
        for (int i = 0; i < fkeyFields.length; i++) {
            Class type = fkeyFields[i].type;
            assert (!type.isPrimitive());
            String sqlType = pmf.getSQLTypeFor(type);
            query += ", " + fkeyFields[i].column + " " + sqlType;
        }
        // Drops the first and last character of the normalized table name, then normalizes the
        // result again. For example, "QACCTQ" gives "PK_ACCT".
        String pkName = "PK_" + tableName.substring(1, tableName.length()-1);
        query += ", CONSTRAINT " + pmf.normalizeTableName(pkName)
                                          + " PRIMARY KEY (";
        for (int i = 0; i < pkey.keyFields.length; i++) {
            if (i > 0)
                query += ", ";
            query += pkey.keyFields[i].column;
        }
        query += "))";
        return query;
    }

    /**
     * The statement and connection are closed in finally, even when executeUpdate throws, which
     * init then ignores.
     */
    private void createTable() throws SQLException {
        String sql = buildCreateTableQuery();
        if (debug)
            log.debug("Create table query: " + sql);

        Connection con = null;
        Statement stmt = null;
        try {
            con = pmf.getConnection();
            stmt = con.createStatement();
            stmt.executeUpdate(sql);
        } finally {
            pmf.closeResources(con, stmt, null);
        }
    }

    /**
     * Map EJB QL string for each query method for finder, select
     * and ejbSelect methods.
     *
     * This method (registerQueryMethods()) is only for CMP 2.0 and is
     * not used for CMP 1.1. It is used to register both finder and
     * ejbSelect methods. We first scan the entity home or local home
     * interface or the entity bean implementation class, get implemented
     * finder/ejbSelect methods, find the best matching EJBQString specified
     * in deployment descriptor, then register it for translation to SQL.
     *
     * Note: one EJBQString (QueryConfig) may match several find/ejbSelect
     * methods. A separate query is registered for each matched method.
     */
    private void registerQueryMethods(
        EJBQuery[] queries, Class clazz, String prefix, int matchMode) throws Exception {
        // getMethods returns public methods, inherited ones included. Only names starting with the
        // prefix are looked at.
        for (Method method : clazz.getMethods()) {
            if (!method.getName().startsWith(prefix))
                continue;
            // findByPrimaryKey never needs a query; ejbFindByPrimaryKey serves it with the
            // existence check.
            if (method.getName().equals("findByPrimaryKey"))
                continue;
            // The descriptor entry with the highest non-negative match level wins. On a tie the
            // first one seen is kept, since the test is strictly greater; levels -1, 2, 2 pick the
            // second entry.
            int matchLevel = -1;
            EJBQuery configQuery = null;
            for (EJBQuery q : queries) {
                int m = q.getQueryMethod().match(method, matchMode);
                if (m != -1 && m > matchLevel) {
                    matchLevel = m;
                    configQuery = q;
                }
            }
            // If found a matched entry from deployment descriptor.
            if (configQuery != null) {
                // Only the EJB QL text is stored. The sql field stays null, which the query entry
                // points use as the sign that parsing is still due.
                Query query = new Query();
                query.queryMethodName = method.getName();
                query.queryParameterTypes = method.getParameterTypes();
                query.queryReturnType = method.getReturnType();
                query.ejbql = configQuery.getQueryString();
                // Collections follow the result type declared in the descriptor; a single
                // EJBObject return is remote; every other return type is local.
                if (Collection.class.isAssignableFrom(query.queryReturnType)) {
                    if (configQuery.getResultType() == EJBQuery.REMOTE_RESULT_TYPE)
                        query.remoteResult = true;
                    else
                        query.remoteResult = false;
                } else if (EJBObject.class.isAssignableFrom(query.queryReturnType)) {
                    query.remoteResult = true;
                } else {
                    query.remoteResult = false;
                }
                // Keyed by Method, so the same descriptor entry can be registered under several
                // methods, each with its own Query object.
                queryTable.put(method, query);
            }
        }
    }

    /**
     * Convert EJB QL string to SQL string.
     */
    private void parseEjbQLQuery(Query query) throws EJBException {
        try {
            // The parser fills the fields read below and later: parameters, schema,
            // dependentField, resultType and the SQL.
            new QueryParser(model, query).parse();
        } catch (ParseException ex) {
            log.error("Syntax error in EJB QL '" + query.ejbql + "': " +
                      ex.getMessage());
            // The caller gets only the query text; the parser's detail message is in the error
            // log.
            throw new EJBException("Sytax error in EJB QL '" +query.ejbql+ "'");
        }

        try {
            // Each parameter's Java type is mapped to a JDBC type once, so setSQLParameter can
            // later pick the right setter.
            for (QueryParameter param : query.parameters)
                param.jdbcType = pmf.getJDBCTypeFor(param.paramType);
            // A result JDBC type is needed only for single-value results, not for entity (schema)
            // or dependent object results.
            if (query.schema == null && query.dependentField == null)
                query.jdbcResultType = pmf.getJDBCTypeFor(query.resultType);

        } catch (SQLException ex) {
            throw new EJBException(ex);
        }

        if (debug)
            log.debug("\nEJB QL query:\n>>> " + query.ejbql +
                      "\nGenerated SQL query:\n>>> " + query.sql);
    }

    // Call interface methods for finders from EJBHome or EJBLocalHome
    // interfaces, Match the finder methods with finder specification
    // in deployment descriptor and generate SQL queries.
    private void buildFinderQueries(
        FinderConfig[] finders, Class clazz, int matchMode) throws SQLException {
        // Same best-match scan as registerQueryMethods, but each match is turned straight into SQL
        // from the descriptor's SQL clause.
        for (Method method : clazz.getMethods()) {
            String finderMethodName = method.getName();
            if (!finderMethodName.startsWith("find"))
                continue;

            if (finderMethodName.equals("findByPrimaryKey"))
                continue;

            // Scan the finder declarations for a best match finder.
            int matchLevel = -1;
            FinderConfig matchedFinder = null;
            // Strictly greater keeps the first of equally good finders. A finder with no match
            // gets no query here, and the first call falls back to buildDefaultQuery.
            for (FinderConfig finder : finders) {
                int m = finder.getMethod().match(method, matchMode);
                if (m != -1 && m > matchLevel) {
                    matchLevel = m;
                    matchedFinder = finder;
                }
            }

            // Write SQL for the finder method.
            if (matchedFinder != null)
                buildFinderQuery(method, matchedFinder.getSQLClause());
        }
    }

    // Generate a finder query string with target salble clause from the
    // deployment descriptor, and the returned key fields (primary key fields).
    // The generated SQL query string will be:
    //
    //   SELECT <pkey fields> FROM <schema table>  <sql_clause>
    //
    private Query buildFinderQuery(Method finderMethod, String sqlClause)
                                                        throws SQLException {
        // First parse SQL clause to find parameters (like ?10 or ?1).
        int numStart = 0;
        // Holds the zero-based method argument index for each ? in the clause, in the order the
        // marks appear.
        List list = Utils.newList();         // List of Integer's
        int increment = 0;
        Class[] paramTypes = finderMethod.getParameterTypes();

        // "?" with one or two digits gives a 1-based argument number. Three digits throw. A bare
        // "?" takes the next value of a counter that starts at 0 and ignores numbered marks. For
        // "a = ?2 AND b = ?" with 2 arguments the list is [1, 0].
        while ((numStart = sqlClause.indexOf('?', numStart)) != -1) {
            String strIndex;
            if (sqlClause.length() != numStart+1
                && Character.isDigit(sqlClause.charAt(numStart+1))) {
                if (sqlClause.length() != numStart+2
                    && Character.isDigit(sqlClause.charAt(numStart+2))) {
                    if (sqlClause.length() != numStart+3
                        && Character.isDigit(sqlClause.charAt(numStart+3))) {
                        throw new RuntimeException("Bad SQL query clause for "
                                      + "method '" + finderMethod.toString() + "'.");
                    } else {
                        strIndex = sqlClause.substring(numStart+1, numStart+3);
                    }
                } else {
                   strIndex = sqlClause.substring(numStart+1, numStart+2);
                }
            } else {
                // The parameter number is not specified (e.g. ?)
                strIndex = "";
            }

            int paramIndex;
            if (strIndex.length() == 0) {
               paramIndex = increment++;
            } else {
               paramIndex = Integer.parseInt(strIndex) - 1;
            }
            // Catches "?0", which becomes -1, and any number beyond the method's argument count.
            if (paramIndex < 0 || paramIndex >= paramTypes.length) {
                throw new RuntimeException("Bad parameter number in SQL query for method '"
                      + finderMethod.toString() + "'");
            }
            // The digits are then cut out, leaving a plain ? that JDBC accepts. The clause above
            // becomes "a = ? AND b = ?".
            list.add(Integer.valueOf(paramIndex));
            // Strip the digits after '?' and continue parsing after it.
            sqlClause = sqlClause.substring(0, numStart+1)
                        + sqlClause.substring(numStart+1 + strIndex.length());
            // Moves past the ? just kept, so the next search starts after it.
            numStart++;
        }

        // Create the wapper objects for query parameters.
        QueryParameter[] params = new QueryParameter[list.size()];
        // Flag 0 tells getParameterValue to pass the method argument at paramIndex through
        // unchanged.
        for (int i = 0; i < params.length; i++) {
            int paramIndex = (Integer) list.get(i);
            params[i] = new QueryParameter();
            params[i].flag = 0;
            params[i].paramIndex = paramIndex;
            params[i].paramType = paramTypes[paramIndex];
            params[i].jdbcType = pmf.getJDBCTypeFor(params[i].paramType);
        }

        // Generate the query string.
        String sql = "SELECT ";
        // Only key columns are selected, so the finders can read each row with readKeyObject
        // starting at column 1.
        for (int i = 0; i < pkey.keyFields.length; i++) {
            if (i > 0)
                sql += ", ";
            sql += pkey.keyFields[i].column;
        }
        // With an empty clause, as findAll passes, the query returns every row in the table.
        sql += " FROM " + tableName + " " + sqlClause;

        // Register/cache the generated query.
        Query query = new Query();
        query.queryMethodName = finderMethod.getName();
        query.queryParameterTypes = finderMethod.getParameterTypes();
        query.queryReturnType = finderMethod.getReturnType();
        query.sql = sql;
        query.parameters = params;
        // Cached, so later calls to the same finder reuse this Query instead of building it again.
        queryTable.put(finderMethod, query);
        return query;
    }

    // Return default finder query. The default finder has following form:
    //   SELECT <PK> FROM <schema_table> WHERE <cmp field> = <param>
    // Example:
    //   findByFirstName(java.lang.String) =>
    //   SELECT acct_no FROM accounts WHERE first_name = ?
    private Query buildDefaultQuery(Method finderMethod) throws SQLException {
        // Only two shapes are recognized: findAll() with no arguments, and findByX with one
        // argument. Anything else returns null.
        String finderMethodName = finderMethod.getName();
        Class[] params = finderMethod.getParameterTypes();
        if (finderMethodName.equals("findAll") && params.length == 0) {
            return buildFinderQuery(finderMethod, "");

        } else if (finderMethodName.startsWith("findBy") && params.length == 1) {
            // The text after the six-letter prefix "findBy" is passed to Utils.decapitalize to get
            // the CMP field name.
            String fieldName = Utils.decapitalize(finderMethodName.substring(6));
            CMPField cmpField = getCMPField(fieldName);
            // The argument type must equal the field type exactly, so an int argument does not
            // match an Integer field.
            if (cmpField != null && cmpField.type == params[0]) {
                // Found existing field and found the corresponding
                // finder method signature.
                String sql = "WHERE " + cmpField.column + " = ?1";
                return buildFinderQuery(finderMethod, sql);
            }
        }
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////
    //                 Implementation of EJBPersistanceManager
    ///////////////////////////////////////////////////////////////////////////

    protected Object generateUniqueKey() {
        // One generator per bean class name, obtained from the factory. The key is returned as an
        // Integer.
        UIDGenerator uidgen = pmf.getUIDGenerator(ejbClass.getName());
        return new Integer(uidgen.getNextValue());
    }

    // Detect if the given primary key exists in table.
    private boolean isKeyExists(Object key, Connection conn) throws SQLException, IllegalAccessException {
        // Uses the caller's connection and leaves it open. Only its own statement and result set
        // are closed here.
        if (debug)
            log.debug("exists: " + existsQuery);

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(existsQuery);

            // Write key object into prepared statement.
            writeKeyObject(ps, 1, pkey, key);

            rs = ps.executeQuery();
            // True as soon as one row matches; no column value is read.
            return rs.next();   // means key exists
        } finally {
            pmf.closeResources(null, ps, rs);
        }
    }

    // Check if the related record exists in table. We return the same
    // key object if exists.
    public Object ejbFindByPrimaryKey(Object key) throws FinderException, EJBException {
        // Returns the given key unchanged once the row is known to exist. No bean fields are
        // loaded here.
        Connection conn = null;
        try {
            conn = pmf.getConnection();
            if (!isKeyExists(key, conn))
                throw new ObjectNotFoundException("" + key);
        } catch (SQLException ex) {
            throw new EJBException(ex);
        } catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        } finally {
            pmf.closeResources(conn, null, null);
        }
        return key;
    }

    // Find by column value
    public Object ejbFind(Method finderMethod, Object[] params) throws FinderException, EJBException {
        // A missing entry is built on demand from the default finder patterns, which also caches
        // it in queryTable.
        Query query = queryTable.get(finderMethod);
        if (query == null) {
            // Should check if a valid default finder.
            try {
                // An SQLException here is dropped, so it shows up as the "not defined"
                // EJBException below.
                query = buildDefaultQuery(finderMethod);
            } catch (SQLException ex) {
                // ...ignore error
            }
            if (query == null)
                throw new EJBException("Finder query not defined for method "
                                       + finderMethod);
        }
        // Parse query during first invocation and save it.
        synchronized (query) {
            // Locking the Query means two first callers cannot both parse it. After the first
            // call, sql is non-null and parsing is skipped.
            if (query.sql == null && query.ejbql != null)
            parseEjbQLQuery(query);
        }
        if (debug)
            log.debug("ejbFind: " + query.sql);

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = pmf.getConnection();
            ps = conn.prepareStatement(query.sql);

            // Write the parameter objects and their types to the prepared
            // statement.
            for (int i = 0; i < query.parameters.length; i++) {
                // Binds in the order of query.parameters, which follows the ? marks and not the
                // method's argument order.
                Object value = getParameterValue(query.parameters[i], params);
                setSQLParameter(
                    ps, i+1, value, query.parameters[i].jdbcType);
            }

            Object key = null;
            rs = ps.executeQuery();
            // ObjectNotFoundException is a FinderException, so it passes through the catch blocks
            // below unchanged.
            if (!rs.next())
                throw new ObjectNotFoundException();

            // Read key object fieldss.
            key = readKeyObject(rs, 1, pkey);

            // A single-object finder must match exactly one row; a second row fails the call.
            if (rs.next())
                throw new FinderException("Multiple result rows found");
            return key;

        } catch (SQLException ex) {
            throw new EJBException(ex);
        } catch (InstantiationException ex) {
            throw new EJBException(ex);
        } catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        } finally {
            pmf.closeResources(conn, ps, rs);
        }
    }

    /**
     * Same setup as ejbFind, but every matching row's key is collected. No rows give an empty
     * collection rather than an exception.
     */
    public Enumeration ejbFindCollection(Method finderMethod, Object[] params)
                                    throws FinderException, EJBException {
        Query query = queryTable.get(finderMethod);
        if (query == null) {
            // Should check if a valid default finder.
            try {
                query = buildDefaultQuery(finderMethod);
            } catch (SQLException ex) {
                // ...ignore error
            }
            if (query == null)
                throw new EJBException("Finder query not defined for method "
                                       + finderMethod);
        }
        // Parse query during first invocation and save it.
        synchronized (query) {
            if (query.sql == null && query.ejbql != null)
                parseEjbQLQuery(query);
        }
        if (debug)
            log.debug("ejbFind: " + query.sql);

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = pmf.getConnection();
            ps = conn.prepareStatement(query.sql);

            // Write the parameter objects and their types to the prepared
            // statement.
            for (int i = 0; i < query.parameters.length; i++) {
                Object value = getParameterValue(query.parameters[i], params);
                setSQLParameter(
                    ps, i+1, value, query.parameters[i].jdbcType);
            }

            ObjectCollection table = new ObjectCollection();
            rs = ps.executeQuery();
            while (rs.next()) {
                // Keys are added in result-set order; duplicates are kept if the SQL returns them.
                table.addElement(readKeyObject(rs, 1, pkey));
            }
            return table;

        } catch (SQLException ex) {
            throw new EJBException(ex);
        } catch (InstantiationException ex) {
            throw new EJBException(ex);
        } catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        } finally {
            pmf.closeResources(conn, ps, rs);
        }
    }

    // Query by CMP or CMR filed value.
    public Object ejbSelect(Method selectMethod, Object[] params)
                                    throws FinderException, EJBException {
        // Unlike the finders there is no default fallback: only ejbSelect methods registered in
        // init work.
        Query query = queryTable.get(selectMethod);
        if (query == null)
            throw new EJBException("Selector query not defined for method "
                                                    + selectMethod);
        // Parse query during first invocation and save it.
        synchronized (query) {
            if (query.sql == null && query.ejbql != null)
                parseEjbQLQuery(query);
        }
        if (debug)
            log.debug("ejbSelect: " + query.sql);

        // The select's result shape (entity, dependent object or single value) is decided by
        // executeQuery from the parsed Query.
        return executeQuery(query, params);
    }

    // Execute given query with parameters. The returned type is either
    // an object of query.returnType.
    public Collection ejbQuery(String queryString, boolean isRemote,
                            Class[] paramTypes, Object[] params)
                                    throws FinderException, EJBException {
        // paramTypes and params must be non-null and of equal length. Null argument values skip
        // the type check below.
        if (queryString == null || paramTypes == null || params == null)
            throw new NullPointerException();
        if (paramTypes.length != params.length)
            throw new IllegalArgumentException();
        for (int i = params.length; --i>=0;) {
            if (params[i] == null)
                continue;
            // Class.isInstance is always false for a primitive class, so a non-null value with a
            // primitive parameter type is rejected.
            if (!paramTypes[i].isInstance(params[i]))
                throw new IllegalArgumentException();
        }

        // A fresh Query is built and parsed on every call. Nothing is cached in queryTable.
        Query query = new Query();
        query.queryMethodName = "ejbQuery";
        query.queryParameterTypes = paramTypes;
        // With Collection as the return type, executeQuery returns an ArrayList, which makes the
        // cast at the end hold.
        query.queryReturnType = Collection.class;
        query.remoteResult = isRemote;
        query.ejbql = queryString;

        parseEjbQLQuery(query);
        if (debug)
            log.debug("ejbQuery: " + query.sql);

        return (Collection) executeQuery(query, params);
    }

    // Execute a pre-parsed query with parameters. The passed 'params' are
    // finder method parameters.
    // The returned type is either an object of query.returnType.
    private Object executeQuery(Query query, Object[] params)
                                    throws FinderException, EJBException {
        // The entities in database may have been modified by UPDATE/INSERT
        // /DELETE statements. We force a flush so that the modified states
        // of all entities will be written back to database, so that the
        // modification to database can be found.
        container.flushCache();

        // The cache flush above runs before the connection is opened, so pending bean changes are
        // in the database before the SELECT runs.
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = pmf.getConnection();
            ps = conn.prepareStatement(query.sql);

            // Write the parameter objects and their types to the prepared
            // statement.
            for (int i = 0; i < query.parameters.length; i++) {
                Object value = getParameterValue(query.parameters[i], params);
                setSQLParameter(
                    ps, i+1, value, query.parameters[i].jdbcType);
            }
            rs = ps.executeQuery();

            // Process the returned value set.
            Collection collection = null;
            boolean returnOne = false;
            // Only an exact Set gives a HashSet, which drops duplicates, and an exact Collection
            // gives an ArrayList. Any other return type, such as a single entity or value, returns
            // one result.
            if (query.queryReturnType == Set.class) {
                collection = new HashSet();
            } else if (query.queryReturnType == Collection.class){
                collection = new ArrayList();
            } else {
                returnOne = true;
            }

            // Entity results: each row's key is turned into the target bean's local or remote
            // object through that bean's own container.
            if (query.schema != null) {
                EntityContainer c = (EntityContainer) query.schema.model.getContainer();
                // A single-result query with no rows throws ObjectNotFoundException; a collection
                // query just comes back empty.
                boolean hasRowSelection = rs.next();
                if (returnOne && hasRowSelection == false)
                    throw new ObjectNotFoundException("No result row selected");

                while (hasRowSelection) {
                    Object key = readKeyObject(rs, 1, query.schema.pkey);
                    Component comp = c.getComponent(key);
                    Object result;
                    if (query.remoteResult) {
                        try {
                            result = comp.getEJBObject();
                        } catch (RemoteException ex) {
                            throw new EJBException(ex);
                        }
                    } else {
                        result = comp.getEJBLocalObject();
                    }

                    // The next row is fetched before returning, so a single-result query can spot
                    // a second row and fail.
                    hasRowSelection = rs.next();
                    if (returnOne) {
                        if (hasRowSelection)
                            throw new FinderException("Multiple rows selected");
                        return result;
                    }
                    collection.add(result);
                } // while (hasRowSelection)
                return collection;
            }

            // Select dependent object.
            if (query.dependentField != null) {
                // Dependent object results: a new instance of the dependent type is filled from
                // the columns in depFields order, starting at column 1.
                CMPField[] flatFields = query.dependentField.depFields;

                boolean hasRowSelection = rs.next();
                if (returnOne && hasRowSelection == false)
                    throw new ObjectNotFoundException("No result row selected");

                while (hasRowSelection) {
                    // Class.newInstance needs an accessible no-argument constructor; failures
                    // arrive as the exceptions caught below.
                    Object result = query.dependentField.type.newInstance();

                    for (int i = 0; i < flatFields.length; i++)
                        setResultField(rs, i+1, result, flatFields[i]);

                    hasRowSelection = rs.next();
                    if (returnOne) {
                        if (hasRowSelection)
                            throw new FinderException("Multiple rows selected");
                        return result;
                    }
                    collection.add(result);
                } // while (hasRowSelection)
                return collection;
            }

            // Select single value field.
            boolean hasRowSelection = rs.next();
            if (returnOne && hasRowSelection == false)
                throw new ObjectNotFoundException("No result row selected");

            while (hasRowSelection) {
                Object result = getSQLResult(rs, 1, query.jdbcResultType);
                hasRowSelection = rs.next();
                if (returnOne) {
                    if (hasRowSelection)
                        throw new FinderException("Multiple rows selected");
                    // A SQL NULL cannot become a primitive return value, so it fails as a
                    // FinderException instead of returning null.
                    if (result == null &&
                            query.queryReturnType.isPrimitive())
                        throw new FinderException("The query returns NULL value");
                    return result;
                }
                collection.add(result);
            } // while (hasRowSelection)
            return collection;

        } catch (SQLException ex) {
            throw new EJBException(ex);
        } catch (InstantiationException ex) {
            throw new EJBException(ex);
        } catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        } finally {
            pmf.closeResources(conn, ps, rs);
        }
    }

    /**
     * Get parameter value by index or follow path.
     * @param param The parse information for the query parameter.
     * @param params Finder parameter list.
     */
    private Object getParameterValue(QueryParameter param, Object[] params) {
        // flag picks the source: 0 is a raw argument, 1 an entity argument reduced to its key, 2 a
        // CMP field read from the argument, 3 a value held in paramData.
        Object value = null;
        try {
            switch (param.flag) {
                // The parameter is a finder parameter specified by index.
            case 0:
                value = params[param.paramIndex];
                break;

                // The parameter is an entity or entity collection specified
                // by index.
            case 1:
                // A null entity argument stays null and is bound as SQL NULL.
                value = params[param.paramIndex];
                if (value == null)
                    break;

                // For remote objects, use EJBObject.getPrimaryKey().
                if (value instanceof EJBLocalObject) {
                    // Anything that is not a local object is cast to EJBObject, so other types
                    // throw ClassCastException.
                    value = ((EJBLocalObject) value).getPrimaryKey();
                } else {
                    value = ((EJBObject) value).getPrimaryKey();
                }

                // If the parameter is a collection, nothing to do.
                // For other cases, get the primary field object
                // or the primary key object.
                if (param.paramData != null) {
                    Field pkField = (Field) param.paramData;
                    value = pkField.get(value);
                }
                break;

                // The parameter is an entity or entity collection specified
                // by following path.
            case 2:
                value = params[param.paramIndex];
                if (value == null)
                    break;
                CMPField cmpField = (CMPField) param.paramData;
                // The value bound is the field read from the argument object, not the argument
                // itself.
                value = cmpField.get(value);
                break;

                // The parameter is a constant or input parameter.
            case 3:
                value = param.paramData;
                break;

            default:
                // With assertions disabled an unknown flag falls through, and the method returns
                // null.
                assert false;
            }
            return value;

        } catch (RemoteException ex) {
            throw new EJBException(ex);
        } catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //                 Implementation of PersistenceManagerSupport
    ///////////////////////////////////////////////////////////////////////////

    protected void createEJBState(Object key, EntityBean obj)
                    throws CreateException, EJBException {
        // The existence check runs on the same connection as the INSERT, so a taken key fails as
        // DuplicateKeyException before any insert is tried.
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = pmf.getConnection();
            if (isKeyExists(key, conn))
                throw new DuplicateKeyException("" + key);

            if (debug)
                log.debug("ejbCreate: " + ejbCreateQuery);

            // Write the normal CMPs.
            ps = conn.prepareStatement(ejbCreateQuery);
            // Binding follows the column order of ejbCreateQuery: flat fields first, then foreign
            // keys.
            int psIndex = 1;
            for (int i = 0; i < flatCmpFields.length; i++) {
                CMPField field = flatCmpFields[i];
                // A field not marked specified can only be the first key field, and it takes the
                // key passed in instead of the bean's value.
                if (field.specified) {
                    Object value = field.get(obj);
                    setSQLParameter(ps, psIndex++, value, field.jdbcType);
                } else {
                    assert (field == pkey.keyFields[0]);
                    setSQLParameter(ps, psIndex++, key, field.jdbcType);
                }
            }

            // Write the foreign key CMPs.
            for (int j = 0; j < fkeyFields.length; j++) {
                // Foreign key values are read straight from the bean instance. A null value is
                // bound as SQL NULL by setSQLParameter.
                CMPField field = fkeyFields[j];
                Object value = field.get(obj);
                setSQLParameter(ps, psIndex++, value, field.jdbcType);
            }
            ps.executeUpdate();

        } catch (SQLException ex) {
            throw new EJBException(ex);
        } catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        } finally {
            pmf.closeResources(conn, ps, null);
        }
    }

    protected void loadEJBState(Object key, EntityBean obj, boolean isLazy,
                                String loadUnit)
                    throws EJBException {
        // Lazy mode loads one load unit of still-unloaded fields; the other mode reads every
        // column.
        if (isLazy)
            lazyLoadEJBState(key, obj, loadUnit);
        else
            forceLoadEJBState(key, obj);
    }

    /**
     * The SELECT is built at each call from the fields whose loadUnit is the given String,
     * compared by reference, and whose flag is 0.
     */
    private void lazyLoadEJBState(Object key, EntityBean obj, String loadUnit)
                    throws EJBException {
        // Partial load. The query should be built at run time.
        boolean parameter = false;
        StringBuffer sql = new StringBuffer();
        try {
            sql.append("SELECT ");

            // Flat fields not loaded yet.
            for (CMPField cmpField : flatCmpNoPkFields) {
                if (cmpField.loadUnit == loadUnit &&
                    cmpField.getFlag(obj) == 0) {
                    // parameter doubles as "a column was added", so it controls both the comma and
                    // the existence-only path below.
                    if (parameter)
                        sql.append(", ");
                    sql.append(cmpField.column);
                    parameter = true;
                }
            }

            // Foreign key fields not loaded yet.
            for (CMPField cmpField : fkeyFields) {
                if (cmpField.loadUnit == loadUnit &&
                    cmpField.getFlag(obj) == 0) {
                    if (parameter)
                        sql.append(", ");
                    sql.append(cmpField.column);
                    parameter = true;
                }
            }

            sql.append(" FROM ").append(tableName);
            sql.append(whereClause);
            // The same row locking as the fixed load query, when load-for-update is set.
            if (loadForUpdate) {
                sql.append(" FOR UPDATE");
            }
        } catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        }

        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // When no column qualifies, the row is still required to exist and nothing else is
            // read.
            if (!parameter) {
                // The record must exist.
                con = pmf.getConnection();
                if (!isKeyExists(key, con))
                    throw new NoSuchEntityException("" + key);

            } else {
                // Load cmp and foreign keys.
                if (debug)
                    log.debug("ejbLoad: " + sql.toString());

                con = pmf.getConnection();
                ps = con.prepareStatement(sql.toString());

                // Write key object into prepared statement.
                writeKeyObject(ps, 1, pkey, key);

                rs = ps.executeQuery();
                if (!rs.next())
                    throw new NoSuchEntityException("" + key);

                // Read result data into entity bean instance 'obj'.
                int resultIndex = 1;

                // Read flat field data.
                for (CMPField cmpField : flatCmpNoPkFields) {
                    if (cmpField.loadUnit == loadUnit &&
                        cmpField.getFlag(obj) == 0) {
                        setResultField(rs, resultIndex++, obj, cmpField);
                    }
                }

                // Read key field data.
                for (CMPField cmpField : fkeyFields) {
                    if (cmpField.loadUnit == loadUnit &&
                        cmpField.getFlag(obj) == 0) {
                        setResultField(rs, resultIndex++, obj, cmpField);
                    }
                }
            }

            // Initialize the primary key fields.
            pkey.setKeyObject(obj, key);
        } catch (SQLException ex) {
            throw new EJBException(ex);
        } catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        } catch (InstantiationException ex) {
            throw new EJBException(ex);
        } finally {
            pmf.closeResources(con, ps, rs);
        }
    }

    /**
     * Reads every non-key and foreign key column with ejbLoadQuery, then sets the key fields from
     * the given key.
     */
    private void forceLoadEJBState(Object key, EntityBean obj)
                        throws EJBException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        if (debug)
            log.debug("ejbLoad: " + ejbLoadQuery);

        try {
            // If all fields are pkey, then the record must exist.
            if (ejbLoadQuery == null) {
                conn = pmf.getConnection();
                if (!isKeyExists(key, conn))
                    throw new NoSuchEntityException("" + key);

            } else {
                // Load cmp and foreign keys.
                conn = pmf.getConnection();
                ps = conn.prepareStatement(ejbLoadQuery);

                // Write key object into prepared statement.
                writeKeyObject(ps, 1, pkey, key);

                rs = ps.executeQuery();
                if (!rs.next())
                    throw new NoSuchEntityException("" + key);

                // Read result data into entity bean instance 'obj'.
                int resultIndex = 1;

                // Read flat field data.
                for (CMPField cmpField : flatCmpNoPkFields) {
                    setResultField(rs, resultIndex++, obj, cmpField);
                }

                // Read foreign key field data.
                for (CMPField cmpField : fkeyFields) {
                    setResultField(rs, resultIndex++, obj, cmpField);
                }
            }

            // Initialize the primary key fields.
            pkey.setKeyObject(obj, key);

        } catch (SQLException ex) {
            throw new EJBException(ex);
        } catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        } catch (InstantiationException ex) {
            throw new EJBException(ex);
        } finally {
            pmf.closeResources(conn, ps, rs);
        }
    }

    protected void storeEJBState(Object key, EntityBean obj, boolean smart)
                        throws EJBException {
        // No updatable columns means there is nothing to store in either mode.
        if (ejbStoreQuery == null)
            return;

        if (smart) {
            smartStoreEJBState(key, obj);
        } else {
            forceStoreEJBState(key, obj);
        }
    }

    /**
     * Writes only fields whose flag is 2, in the SQL built at each call. If no field has that
     * flag, no statement runs at all.
     */
    private void smartStoreEJBState(Object key, EntityBean obj)
                        throws EJBException {
        // Partial update. The query should be built at run time.
        boolean parameter = false;
        StringBuffer sql = new StringBuffer();
        try {
            sql.append("UPDATE ").append(tableName).append(" SET ");

            // Write the modified normal CMPs.
            for (CMPField cmpField : flatCmpNoPkFields) {
                // The same flag test is repeated when binding, so the SET list and the bound
                // values stay in the same order.
                if (cmpField.getFlag(obj) == 2) {
                    if (parameter)
                        sql.append(", ");
                    sql.append(cmpField.column).append(" = ?");
                    parameter = true;
                }
            }

            // Write the modified foreign key CMPs.
            for (CMPField cmpField : fkeyFields) {
                if (cmpField.getFlag(obj) == 2) {
                    if (parameter)
                        sql.append(", ");
                    sql.append(cmpField.column).append(" = ?");
                    parameter = true;
                }
            }
            sql.append(whereClause);
        } catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        }

        // Leaving early here avoids running an UPDATE with an empty SET list.
        if (!parameter)
            return;

        if (debug)
            log.debug("ejbStore: " + sql.toString());

        Connection conn = null;
        PreparedStatement ps = null;
        try {
            // Write modified fileds into the prepared statement.
            conn = pmf.getConnection();
            ps = conn.prepareStatement(sql.toString());

            // Field values take indexes 1 to n, and the key columns from the WHERE clause come
            // after them at psIndex.
            int psIndex = 1;

            // Write modified flat fields.
            for (CMPField cmpField : flatCmpNoPkFields) {
                if (cmpField.getFlag(obj) == 2) {
                    Object value = cmpField.get(obj);
                    setSQLParameter(ps, psIndex++, value, cmpField.jdbcType);
                }
            }

            // Write modified key fields.
            for (CMPField cmpField : fkeyFields) {
                if (cmpField.getFlag(obj) == 2) {
                    Object value = cmpField.get(obj);
                    setSQLParameter(ps, psIndex++, value, cmpField.jdbcType);
                }
            }

            // Write key object into prepared statement.
            writeKeyObject(ps, psIndex, pkey, key);

            // The record must exist.
            if (ps.executeUpdate() == 0)
                throw new NoSuchEntityException("" + key);

        } catch (SQLException ex) {
            throw new EJBException(ex);
        } catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        } finally {
            pmf.closeResources(conn, ps, null);
        }
    }

    /**
     * Writes every non-key and foreign key column with the fixed ejbStoreQuery. Zero updated rows
     * mean the row is gone and raise NoSuchEntityException.
     */
    private void forceStoreEJBState(Object key, EntityBean obj)
                        throws EJBException {
        Connection conn = null;
        PreparedStatement ps = null;

        if (debug)
            log.debug("ejbStore: " + ejbStoreQuery);

        try {
            // Write the parameters and the invoking tuple identity
            // into the prepared statement.
            conn = pmf.getConnection();
            ps = conn.prepareStatement(ejbStoreQuery);

            int psIndex = 1;

            // Write normal CMPs.
            for (CMPField cmpField : flatCmpNoPkFields) {
                Object value = cmpField.get(obj);
                // Binding order must match the SET list of ejbStoreQuery: flat fields, then
                // foreign keys, then the key.
                setSQLParameter(ps, psIndex++, value, cmpField.jdbcType);
            }

            // Write foreign key CMPs.
            for (CMPField cmpField : fkeyFields) {
                Object value = cmpField.get(obj);
                setSQLParameter(ps, psIndex++, value, cmpField.jdbcType);
            }

            // Write key object into prepared statement.
            writeKeyObject(ps, psIndex, pkey, key);

            // The record must exist.
            if (ps.executeUpdate() == 0)
                throw new NoSuchEntityException("" + key);

        } catch (SQLException ex) {
            throw new EJBException(ex);
        } catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        } finally {
            pmf.closeResources(conn, ps, null);
        }
    }

    /**
     * Deletes the row by key. Unlike the store methods, zero deleted rows are not an error.
     */
    protected void removeEJBState(Object key)
                    throws RemoveException, EJBException {
        Connection conn = null;
        PreparedStatement ps = null;

        if (debug)
            log.debug("ejbRemove: " + ejbRemoveQuery);

        try {
            // Write the parameters and the invoking tuple identity
            // into the prepared statement.
            conn = pmf.getConnection();
            ps = conn.prepareStatement(ejbRemoveQuery);

            // Write key into the PS.
            writeKeyObject(ps, 1, pkey, key);

            // An empty branch: a row that is already gone is accepted without error.
            if (ps.executeUpdate() == 0) {
                // The corresponding record was deleted by a different
                // transaction. Tolerate this situation.
            }

        } catch (SQLException ex) {
            throw new EJBException(ex);
        } catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        } finally {
            pmf.closeResources(conn, ps, null);
        }
    }

    /**
     * Inserts one row into the relation's join table linking the two keys. Whichever role is the
     * relation's source supplies the source-side columns.
     */
    protected void addJoin(EJBRelationRole role1, Object key1,
                           EJBRelationRole role2, Object key2)
                    throws EJBException {
        EJBRelation rel = role1.getRelation();
        assert (rel == role2.getRelation());
        CMRJoin join = rel.getJoinInfo();

        ForeignKey key1KeyInfo = null;
        ForeignKey key2KeyInfo = null;
        // key1 is bound to role1's side, so swapping the roles in the call still writes each key
        // into its own columns.
        if (role1 == rel.getSource()) {
            key1KeyInfo = join.source;
            key2KeyInfo = join.sink;
        } else {
            key1KeyInfo = join.sink;
            key2KeyInfo = join.source;
        }

        // Make 'INSERT INTO join_table (key1field, key2field) VALUES (?, ?)'
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO ").append(join.joinTableName).append(" (");

        // Fill both key fields.
        for (int i = 0; i < key1KeyInfo.cmpFields.length; i++) {
            // Every key2 column gets a comma, because at least one key1 column always comes before
            // it.
            if (i > 0)
                sql.append(", ");
            sql.append(key1KeyInfo.cmpFields[i].column);
        }
        for (int i = 0; i < key2KeyInfo.cmpFields.length; i++) {
            sql.append(", ");
            sql.append(key2KeyInfo.cmpFields[i].column);
        }
        sql.append(") VALUES (");

        // Write question marks.
        int physicalColumns = key1KeyInfo.cmpFields.length + key2KeyInfo.cmpFields.length;
        // Counts down so the last ? gets no comma: 1 + 2 columns give "?, ?, ?".
        for (int i = physicalColumns; --i>=0;) {
            sql.append("?");
            if (i > 0)
                sql.append(", ");
        }
        sql.append(")");

        if (debug)
            log.debug("addJoin: " + sql.toString());

        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = pmf.getConnection();
            ps = conn.prepareStatement(sql.toString());

            // Write parameters into prepared statement.
            int psIndex = 1;
            // writeKeyObject returns the next free index, so key2's values follow key1's without a
            // gap.
            psIndex = writeKeyObject(ps, psIndex, key1KeyInfo, key1);
            psIndex = writeKeyObject(ps, psIndex, key2KeyInfo, key2);
            ps.executeUpdate();

        } catch (SQLException ex) {
            throw new EJBException(ex);
        } catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        } finally {
            pmf.closeResources(conn, ps, null);
        }
    }

    /**
     * Deletes the join row for the pair and returns true if at least one row was deleted.
     */
    protected boolean removeJoin(EJBRelationRole role1, Object key1,
                                 EJBRelationRole role2, Object key2)
                    throws EJBException {
        EJBRelation rel = role1.getRelation();
        assert (rel == role2.getRelation());
        CMRJoin join = rel.getJoinInfo();

        ForeignKey key1KeyInfo = null;
        ForeignKey key2KeyInfo = null;
        // Same role-to-side mapping as addJoin, so both bind key1 and key2 to the same columns.
        if (role1 == rel.getSource()) {
            key1KeyInfo = join.source;
            key2KeyInfo = join.sink;
        } else {
            key1KeyInfo = join.sink;
            key2KeyInfo = join.source;
        }

        // Make 'DELETE FROM join_table WHERE key1=? AND key2=?'
        StringBuffer sql = new StringBuffer();
        sql.append("DELETE FROM ").append(join.joinTableName);
        sql.append(" WHERE ");
        for (int i = 0; i < key1KeyInfo.cmpFields.length; i++) {
            if (i > 0)
                sql.append(" AND ");
            sql.append(key1KeyInfo.cmpFields[i].column).append(" = ?");
        }
        for (int i = 0; i < key2KeyInfo.cmpFields.length; i++) {
            sql.append(" AND ");
            sql.append(key2KeyInfo.cmpFields[i].column).append(" = ?");
        }

        if (debug)
            log.debug("removeJoin: " + sql.toString());

        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = pmf.getConnection();
            ps = conn.prepareStatement(sql.toString());

            // Write parameters into prepared statement.
            int psIndex = 1;
            psIndex = writeKeyObject(ps, psIndex, key1KeyInfo, key1);
            psIndex = writeKeyObject(ps, psIndex, key2KeyInfo, key2);
            // executeUpdate returns the number of deleted rows; any non-zero count means the link
            // existed.
            return ps.executeUpdate() != 0;

        } catch (SQLException ex) {
            throw new EJBException(ex);
        } catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        } finally {
            pmf.closeResources(conn, ps, null);
        }
    }

    /**
     * Reports whether a join row for the pair exists, using the same WHERE clause as removeJoin.
     */
    protected boolean hasJoin(EJBRelationRole role1, Object key1,
                              EJBRelationRole role2, Object key2)
                                throws EJBException {
        EJBRelation rel = role1.getRelation();
        assert (rel == role2.getRelation());
        CMRJoin join = rel.getJoinInfo();

        ForeignKey key1KeyInfo = null;
        ForeignKey key2KeyInfo = null;
        if (role1 == rel.getSource()) {
            key1KeyInfo = join.source;
            key2KeyInfo = join.sink;
        } else {
            key1KeyInfo = join.sink;
            key2KeyInfo = join.source;
        }

        // make 'SELECT * FROM join_table WHERE key1_field=? AND key2_field=?'
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ").append(join.joinTableName);
        sql.append(" WHERE ");

        for (int i = 0; i < key1KeyInfo.cmpFields.length; i++) {
            if (i > 0)
                sql.append(" AND ");
            sql.append(key1KeyInfo.cmpFields[i].column).append(" = ?");
        }
        for (int i = 0; i < key2KeyInfo.cmpFields.length; i++) {
            sql.append(" AND ");
            sql.append(key2KeyInfo.cmpFields[i].column).append(" = ?");
        }
        if (debug)
            log.debug("hasJoin: " + sql);

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = pmf.getConnection();
            ps = conn.prepareStatement(sql.toString());

            // Write parameters into prepared statement.
            int psIndex = 1;
            psIndex = writeKeyObject(ps, psIndex, key1KeyInfo, key1);
            psIndex = writeKeyObject(ps, psIndex, key2KeyInfo, key2);

            rs = ps.executeQuery();
            // The first row is enough; its columns are never read.
            return rs.next();   // Means result exists

        } catch (SQLException ex) {
            throw new EJBException(ex);
        } catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        } finally {
            pmf.closeResources(conn, ps, rs);
        }
    }

    protected Object findByForeignKey(EJBRelationRole backRole, Object key) {
        // Single mode: returns the first related key, or null when there is none.
        return findByForeignKey(backRole, key, true);
    }

    protected Set<EntityWrapper> findAllByForeignKey(EJBRelationRole backRole, Object key) {
        // Set mode: returns every related key, each wrapped in an EntityWrapper.
        return (Set) findByForeignKey(backRole, key, false);
    }

    /**
     * The method finds and return related primary key(s) through searching
     * in relation table or foreign key table, with the information of
     * 'backRole' and given key of the entity at one side. When method
     * returns, further checking should be performed for referential
     * integerity when we are dealing with 1-N or 1-1 cardinalities.
     * @param backRole Backward relation role (other role).
     * @param key The foreign key to be searched for.
     *
     * @return If 'single' == true, then returns a single PK Object.
     *         Otherwise, returns a Set of PK objects with unique keys.
     */
    private Object findByForeignKey(EJBRelationRole backRole, Object key,
                                    boolean single) throws EJBException {
        String foreignTable;
        BaseKey primaryKeyDescriptor;
        BaseKey foreignKeyDescriptor;

        EJBRelation rel = backRole.getRelation();
        // Relations with a join table search that table. Otherwise the other bean's table is
        // searched through its foreign key columns.
        if (rel.needJoins()) {
            CMRJoin join = rel.getJoinInfo();
            foreignTable = join.joinTableName;
            // The back role's side gives the key columns to select, and the other side holds the
            // given key.
            if (backRole == rel.getSource()) {
                primaryKeyDescriptor = join.source;
                foreignKeyDescriptor = join.sink;
            } else {
                primaryKeyDescriptor = join.sink;
                foreignKeyDescriptor = join.source;
            }
        } else {
            // Using foregin key table (no join):
            //   select primary_key from table where foreign_key = key
            AbstractSchema schema = backRole.getSourceEJB().getAbstractSchema();
            // Without a join, the selected columns are the other bean's primary key and the filter
            // is its foreign key for this relation.
            CMRField backCmrField = backRole.getCMRField();

            foreignTable = schema.tableName;
            primaryKeyDescriptor = schema.pkey;
            foreignKeyDescriptor = backCmrField.fkey;
        }

        // Select master_key from foreign_table where foreign_key = key.
        StringBuffer query = new StringBuffer();
        // DISTINCT removes rows that repeat the same related key, such as duplicate join rows.
        query.append("SELECT DISTINCT ");

        for (int i = 0; i < primaryKeyDescriptor.cmpFields.length; i++) {
            if (i > 0)
                query.append(", ");
            query.append(primaryKeyDescriptor.cmpFields[i].column);
        }
        query.append(" FROM ").append(foreignTable);
        query.append(" WHERE ");
        for (int i = 0; i < foreignKeyDescriptor.cmpFields.length; i++) {
            if (i > 0)
                query.append(" AND ");
            query.append(foreignKeyDescriptor.cmpFields[i].column);
            query.append(" = ?");
        }
        if (debug)
            log.debug("findByForeignKey: " + query.toString());

        // Execute the prepared statement.
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = pmf.getConnection();
            ps = conn.prepareStatement(query.toString());

            // Set foreign key parameter in the prepared statement.
            writeKeyObject(ps, 1, foreignKeyDescriptor, key);

            rs = ps.executeQuery();
            // Single mode reads only the first row; any further rows are ignored, and no row gives
            // null.
            if (single) {
                Object keyFound = null;
                if (rs.next()) {
                    keyFound = readKeyObject(rs, 1, primaryKeyDescriptor);
                }
                return keyFound;

            } else {
                Set keys = Utils.newSet();
                while (rs.next()) {
                    Object keyFound = readKeyObject(
                                rs, 1, primaryKeyDescriptor);
                    // Wrapping happens before adding to the Set, so uniqueness depends on how
                    // EntityWrapper compares keys.
                    keys.add(new EntityWrapper(keyFound));
                }
                return keys;
            }

        } catch (SQLException ex) {
            throw new EJBException(ex);
        } catch (InstantiationException ex) {
            throw new EJBException(ex);
        } catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        } finally {
            pmf.closeResources(conn, ps, rs);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //                          Private methods
    ///////////////////////////////////////////////////////////////////////////

    // Write key values into PS (PreparedStatement); returns the next
    // parameter index.
    private int writeKeyObject(PreparedStatement ps, int parameterIndex,
        BaseKey keyDesc, Object keyObject) throws SQLException,
                                             IllegalAccessException, EJBException {
        // The return value is the next free index. A 2-field compound key written from index 3
        // fills 3 and 4 and returns 5.
        CMPField[] cmpFields = keyDesc.keyFields;
        // A compound key object has one value per key field, read by reflection. A single key is
        // the key object itself.
        if (keyDesc.isCompound) {
            // Compound key. Write all pkey fields into PS as parameters.
            for (int i = 0; i < cmpFields.length; i++) {
                Object value = cmpFields[i].get(keyObject);
                setSQLParameter(ps, parameterIndex++, value, cmpFields[i].jdbcType);
            }
        } else {
            // Single key field.
            setSQLParameter(ps, parameterIndex++, keyObject, cmpFields[0].jdbcType);
        }
        return parameterIndex;
    }

    // Read key object from RS (ResultSet).
    private Object readKeyObject(ResultSet rs, int resultIndex,
                                 BaseKey keyDesc)
                            throws SQLException, InstantiationException,
                                   IllegalAccessException, EJBException {
        CMPField[] keyFields = keyDesc.keyFields;
        Object key = null;
        // A compound key is built as a new instance of the key class, which needs an accessible
        // no-argument constructor, and is filled field by field.
        if (keyDesc.isCompound) {
            // Compound primary key object.
            key = keyDesc.type.newInstance();

            // Initialize all fields of the key object.
            for (CMPField cmpField : keyFields) {
                setResultField(rs, resultIndex++, key, cmpField);
            }
        } else {
            // Single primary key field.
            key = getSQLResult(rs, resultIndex, keyFields[0].jdbcType);
        }
        return key;
    }

    // Set object value into prepared statement.
    private void setSQLParameter(PreparedStatement ps,
                        int index, Object value, int jdbcType)
                        throws SQLException, EJBException {
        // Null of any type is bound with setNull and the column's JDBC type, before any cast below
        // could fail on it.
        if (value == null) {
            ps.setNull(index, jdbcType);
            return;
        }
        // Each case casts to the boxed type it expects. A value of another Java type throws
        // ClassCastException.
        switch (jdbcType) {
        case Types.BIT:
            ps.setBoolean(index, (Boolean) value);
            break;
        case Types.TINYINT:
            ps.setByte(index, (Byte) value);
            break;
        case Types.BIGINT:
            ps.setLong(index, (Long) value);
            break;
        case Types.LONGVARBINARY:
            try {
                // Serialized objects are stored as bytes by the container's serializer. Failure is
                // wrapped in EJBException.
                ps.setBytes(index, container.serializeObject(value));
            } catch (IOException ex) {
                throw new EJBException("Unable to serialize object.", ex);
            }
            break;
        case Types.VARBINARY:
            ps.setBytes(index, (byte[]) value);
            break;
        case Types.CHAR:
            // A Character is stored as a one-character string.
            ps.setString(index, ((Character) value).toString());
            break;
        case Types.NUMERIC:
            ps.setBigDecimal(index, (BigDecimal) value);
            break;
        case Types.INTEGER:
            ps.setInt(index, (Integer) value);
            break;
        case Types.SMALLINT:
            ps.setShort(index, (Short) value);
            break;
        case Types.REAL:
            ps.setFloat(index, (Float) value);
            break;
        case Types.DOUBLE:
            ps.setDouble(index, (Double) value);
            break;
        case Types.VARCHAR:
            ps.setString(index, (String) value);
            break;
        case Types.DATE:
            // Any java.util.Date, java.sql.Date included, is converted to a java.sql.Date through
            // its millisecond time.
            if (value instanceof Date) {
                long time = ((Date) value).getTime();
                java.sql.Date sqlDate = new java.sql.Date(time);
                ps.setDate(index, sqlDate);
            } else {
                java.sql.Date sqlDate = (java.sql.Date) value;
                ps.setDate(index, sqlDate);
            }
            break;
        case Types.TIME:
            ps.setTime(index, (Time) value);
            break;
        case Types.TIMESTAMP:
            ps.setTimestamp(index, (Timestamp) value);
            break;
        default:
            // Any JDBC type not listed here fails at bind time with a RuntimeException.
            throw new RuntimeException(
                        "Unsupported JDBC type: " + jdbcType);
        }
    }

    // Initialize a given java Object's field with SQL value (from result set).
    private void setResultField(ResultSet rs, int index, Object obj,
                                CMPField field)
                            throws SQLException, IllegalAccessException,
                                   InstantiationException, EJBException {
        // Primitive fields take the driver's default for SQL NULL, such as 0 or false. Wrapper
        // fields check wasNull and get null.
        boolean isPrimitive = field.type.isPrimitive();
        switch (field.jdbcType) {
        case Types.BIT:
            if (isPrimitive) {
                field.setBoolean(obj, rs.getBoolean(index));
            } else {
                boolean b = rs.getBoolean(index);
                // wasNull is valid only right after the getter, so this check must stay directly
                // after the read above.
                if (rs.wasNull())
                    field.set(obj, null);
                else
                    field.set(obj, new Boolean(b));
            }
            break;

        case Types.TINYINT:
            if (isPrimitive) {
                field.setByte(obj, rs.getByte(index));
            } else {
                byte b = rs.getByte(index);
                if (rs.wasNull())
                    field.set(obj, null);
                else
                    field.set(obj, new Byte(b));
            }
            break;

        case Types.BIGINT:
            if (isPrimitive) {
                field.setLong(obj, rs.getLong(index));
            } else {
                long l = rs.getLong(index);
                if (rs.wasNull())
                    field.set(obj, null);
                else
                    field.set(obj, new Long(l));
            }
            break;

        case Types.LONGVARBINARY:
            byte[] bytes = rs.getBytes(index);
            // A null or empty byte array clears the field instead of being deserialized.
            if (bytes == null || bytes.length == 0) {
                field.set(obj, null);
                break;
            }
            try {
                field.set(obj, container.deserializeObject(bytes));
            } catch (IOException ex) {
                throw new EJBException("Unable to deserialize object.", ex);
            } catch (ClassNotFoundException ce) {
                throw new EJBException("Unable to deserialize object.", ce);
            }
            break;
        case Types.VARBINARY:
            field.set(obj, rs.getBytes(index));
            break;
        case Types.CHAR:
            String str = rs.getString(index);
            // CHAR keeps only the first character. A null or empty string gives char 0 for
            // primitives and null for wrappers.
            if (str == null || str.length() == 0) {
                if (isPrimitive)
                    field.setChar(obj, (char) 0);
                else
                    field.set(obj, null);
            } else {
                if (isPrimitive)
                    field.setChar(obj, str.charAt(0));
                else
                    field.set(obj, new Character(str.charAt(0)));
            }
            break;
        case Types.NUMERIC:
            // NUMERIC takes whatever object the driver returns for the column, with no conversion.
            field.set(obj, rs.getObject(index));
            break;
        case Types.INTEGER:
            if (isPrimitive) {
                field.setInt(obj, rs.getInt(index));
            } else {
                int intVal = rs.getInt(index);
                if (rs.wasNull())
                    field.set(obj, null);
                else
                    field.set(obj, new Integer(intVal));
            }
            break;
        case Types.SMALLINT:
            if (isPrimitive) {
                field.setShort(obj, rs.getShort(index));
            } else {
                short s = rs.getShort(index);
                if (rs.wasNull())
                    field.set(obj, null);
                else
                    field.set(obj, new Short(s));
            }
            break;

        case Types.REAL:
            if (isPrimitive) {
                field.setFloat(obj, rs.getFloat(index));
            } else {
                float f = rs.getFloat(index);
                if (rs.wasNull())
                    field.set(obj, null);
                else
                    field.set(obj, new Float(f));
            }
            break;

        case Types.DOUBLE:
            if (isPrimitive) {
                field.setDouble(obj, rs.getDouble(index));
            } else {
                double d = rs.getDouble(index);
                if (rs.wasNull())
                    field.set(obj, null);
                else
                    field.set(obj, new Double(d));
            }
            break;
        case Types.VARCHAR:
            field.set(obj, rs.getString(index));
            break;

        case Types.DATE:
            field.set(obj, rs.getDate(index));
            break;
        case Types.TIME:
            field.set(obj, rs.getTime(index));
            break;
        case Types.TIMESTAMP:
            field.set(obj, rs.getTimestamp(index));
            break;
        default:
            throw new RuntimeException(
                        "Unsupported JDBC type: " + field.jdbcType);
        }
    }

    // Get result object value from result set.
    private Object getSQLResult(ResultSet rs, int index, int jdbcType)
                            throws SQLException, EJBException {
        // The same mapping as setResultField, but the value is returned boxed, and SQL NULL gives
        // null for every type.
        switch (jdbcType) {
        case Types.BIT:
            boolean b = rs.getBoolean(index);
            if (rs.wasNull())
                return null;
            else
                return new Boolean(b);

        case Types.TINYINT:
            byte dt = rs.getByte(index);
            if (rs.wasNull())
                return null;
            else
                return new Byte(dt);

        case Types.BIGINT:
            long l = rs.getLong(index);
            if (rs.wasNull())
                return null;
            else
                return new Long(l);

        case Types.LONGVARBINARY:
            byte[] bytes = rs.getBytes(index);
            // Empty or null binary data gives null instead of going through the deserializer.
            if (bytes == null || bytes.length == 0)
                return null;
            try {
                return container.deserializeObject(bytes);
            } catch (IOException ex) {
                throw new EJBException("Unable to deserialize object.", ex);
            } catch (ClassNotFoundException ce) {
                throw new EJBException("Unable to deserialize object.", ce);
            }
        case Types.VARBINARY:
            return rs.getBytes(index);

        case Types.CHAR:
            String str = rs.getString(index);
            // An empty CHAR value is treated like SQL NULL, and only the first character of a
            // longer value is kept.
            if (str == null || str.length() == 0)
                return null;
            else
                return new Character(str.charAt(0));

        case Types.NUMERIC:
            return rs.getObject(index);

        case Types.INTEGER:
            int intVal = rs.getInt(index);
            if (rs.wasNull())
                return null;
            else
                return new Integer(intVal);

        case Types.SMALLINT:
            short s = rs.getShort(index);
            if (rs.wasNull())
                return null;
            else
                return new Short(s);

        case Types.REAL:
            float f = rs.getFloat(index);
            if (rs.wasNull())
                return null;
            else
                return new Float(f);

        case Types.DOUBLE:
            double d = rs.getDouble(index);
            if (rs.wasNull())
                return null;
            else
                return new Double(d);

        case Types.VARCHAR:
            return rs.getString(index);

        case Types.DATE:
            return rs.getDate(index);
        case Types.TIME:
            return rs.getTime(index);
        case Types.TIMESTAMP:
            return rs.getTimestamp(index);
        default:
            throw new RuntimeException(
                            "Unsupported JDBC type: " + jdbcType);
        }
    }
}
