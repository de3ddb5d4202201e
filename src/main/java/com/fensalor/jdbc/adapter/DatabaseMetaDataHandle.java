/*
 * Presents a driver's DatabaseMetaData through a wrapper that is tied to a managed connection and
 * to a connection handle. Scalar queries go straight to the driver object, and their values and
 * exceptions come back unchanged. A metadata query that returns a ResultSet goes through two
 * steps. First, the driver's statement behind that result set is rebuilt as a statement handle,
 * with flags derived from its type, concurrency and holdability. Then the result set is wrapped in
 * a ResultSetHandle bound to the managed connection. All three fields are set only by the
 * constructor, so no call order is required.
 */
package com.fensalor.jdbc.adapter;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * DatabaseMetaData的包装器
 * 
 * 大多数方法仅调用{@link java.sql.DatabaseMetaData}相应方法。
 * 
 * 返回ResultSet的方法，调用{@link java.sql.DatabaseMetaData}相应方法，然后用{@link ResultSetHandle}包装结果：
 * 
 * <ul>
 * <li>getAttributes
 * <li>getBestRowIdentifier
 * <li>getCatalogs
 * <li>getClientInfoProperties
 * <li>getColumnPrivileges
 * <li>getColumns
 * <li>getCrossReference
 * <li>getExportedKeys
 * <li>getFunctionColumns
 * <li>getFunctions
 * <li>getImportedKeys
 * <li>getIndexInfo
 * <li>getPrimaryKeys
 * <li>getProcedureColumns
 * <li>getProcedures
 * <li>getSchemas
 * <li>getSuperTables
 * <li>getSuperTypes
 * <li>getTablePrivileges
 * <li>getTableTypes
 * <li>getTables
 * <li>getTypeInfo
 * <li>getUDTs
 * <li>getVersionColumns
 * </ul>
 * 
 * getConnection返回包装后的连接。
 * 
 */
public class DatabaseMetaDataHandle
    implements DatabaseMetaData {

  /**
   * The driver's metadata object. Every pass-through and every result-set query goes to it, and
   * nothing reassigns it after construction.
   */
  private DatabaseMetaData metaData;
  /**
   * Managed connection given to each ResultSetHandle and each rebuilt statement handle, so
   * metadata results share the managed connection of the handle that produced this wrapper.
   */
  private JdbcManagedConnection mc;
  /**
   * Connection handle returned by getConnection and passed to every statement handle built in
   * createStatementHandle, in place of the driver's own connection.
   */
  private ConnectionHandle con;

  /**
   * Stores the three references as given, with no null check. A null metaData shows up later as a
   * NullPointerException on the first delegated call, not here.
   */
  public DatabaseMetaDataHandle(DatabaseMetaData metaData,
      JdbcManagedConnection mc, ConnectionHandle con) {
    this.metaData = metaData;
    this.mc = mc;
    this.con = con;
  }

  /**
   * Pure pass-through: the driver's answer and any SQLException it throws reach the caller
   * untouched, as in every scalar method below.
   */
  public boolean allProceduresAreCallable() throws SQLException {
    return metaData.allProceduresAreCallable();
  }

  public boolean allTablesAreSelectable() throws SQLException {
    return metaData.allTablesAreSelectable();
  }

  public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
    return metaData.dataDefinitionCausesTransactionCommit();
  }

  public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
    return metaData.dataDefinitionIgnoredInTransactions();
  }

  /**
   * The type argument is forwarded without checking it against the ResultSet type constants; the
   * driver decides what an unknown value means.
   */
  public boolean deletesAreDetected(int type) throws SQLException {
    return metaData.deletesAreDetected(type);
  }

  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
    return metaData.doesMaxRowSizeIncludeBlobs();
  }

  /**
   * Shows the steps shared by every ResultSet-returning method in this class. It asks the driver,
   * returns a null result as is, and otherwise wraps the driver's owning statement and then the
   * result set itself.
   */
  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern,
      String attributeNamePattern) throws SQLException {
    ResultSet ret = metaData.getAttributes(catalog, schemaPattern, typeNamePattern, attributeNamePattern);
    // A null from the driver is returned directly, so no statement handle is built and the managed
    // connection is not involved.
    if (ret == null) {
      return null;
    }
    // If the driver reports no statement for this result set, createStatementHandle returns null
    // and the ResultSetHandle is built with a null statement handle.
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    // A fresh ResultSetHandle is built on each call. Nothing is cached, so two calls give two
    // separate wrappers.
    return new ResultSetHandle(mc, stmt, ret);
  }
  
  /**
   * Rebuilds a handle of the matching kind around a driver statement, encoding that statement's
   * result-set type, concurrency and holdability as flags. For example, a forward-only, read-only
   * statement that closes cursors at commit gets flags 0x2110.
   */
  private StatementHandle createStatementHandle(Statement st)
      throws SQLException {
    // A null statement returns early, before the driver is asked for holdability, type or
    // concurrency.
    if (st == null) {
      return null;
    }
    // Default kept when the driver cannot report holdability. With it, getStmtFlags sets the
    // 0x2000 bit.
    int hold = ResultSet.CLOSE_CURSORS_AT_COMMIT;
    try {
      // Any Throwable is swallowed here and the default is kept, including an Error from a driver
      // that lacks this method. The type and concurrency calls below are not guarded, so their
      // SQLException propagates to the metadata caller.
      hold = st.getResultSetHoldability();
    } catch (Throwable e) {// ignore
    }

    // The first argument 0 equals neither RETURN_GENERATED_KEYS nor NO_GENERATED_KEYS, so the
    // generated-keys bits 0x1 and 0x2 always stay clear for metadata statements.
    int flags = getStmtFlags(0, 
                             st.getResultSetType(), 
                             st.getResultSetConcurrency(), 
                             hold);
    
    StatementHandle ret;
    // The callable case is tested first because CallableStatement extends PreparedStatement.
    // Reversing the checks would wrap callable statements in the less specific prepared handle.
    if (st instanceof CallableStatement) {
      ret = new CallableStatementHandle(mc, con, (CallableStatement)st, null, 
                                        flags);
    } else if (st instanceof PreparedStatement){
      // Reached only for prepared statements that are not callable.
      ret = new PreparedStatementHandle(mc, con, (PreparedStatement)st, null,
                                        flags);
    } else {
      // Plain statements, and any Statement implementation that is neither prepared nor callable,
      // get the base handle.
      ret = new StatementHandle(mc, con, st, null, flags);
    }
    return ret;
  }

  //仅仅根据某些Flags计算和设置StatementHandle的flags
  //这里没有对st中Warnings的处理
  private static final int getStmtFlags(int autoGeneratedKeys, int resultSetType,
                                        int resultSetConcurrency, int resultSetHoldability) {
    // Each property fills its own hex digit: generated keys in 0xF, type in 0xF0, concurrency in
    // 0xF00, holdability in 0xF000. A value not matched in its switch leaves its digit at zero, so
    // the groups never overlap.
    int flags = 0;
    // Only the two generated-keys modes add a bit. Every other value, including the 0 passed from
    // createStatementHandle, leaves the digit at zero.
    switch (autoGeneratedKeys) {
    case Statement.RETURN_GENERATED_KEYS: flags |= 0x1;break;
    case Statement.NO_GENERATED_KEYS:     flags |= 0x2;break;
    default:break;
    }

    // Result-set type fills the 0xF0 digit: forward-only 0x10, scroll-insensitive 0x20,
    // scroll-sensitive 0x30.
    switch (resultSetType) {
    case ResultSet.TYPE_FORWARD_ONLY:       flags |= 0x10; break;
    case ResultSet.TYPE_SCROLL_INSENSITIVE: flags |= 0x20; break;
    // 0x30 contains both the 0x10 and 0x20 bits, so the type must be read as the whole group, with
    // flags & 0xF0 compared to 0x30. Testing bit 0x10 alone is true for forward-only too.
    case ResultSet.TYPE_SCROLL_SENSITIVE:   flags |= 0x30; break;
    default: break;
    }

    // Concurrency fills the 0xF00 digit: read-only 0x100, updatable 0x200.
    switch (resultSetConcurrency) {
    case ResultSet.CONCUR_READ_ONLY: flags |= 0x100; break;
    case ResultSet.CONCUR_UPDATABLE: flags |= 0x200; break;
    default: break;
    }

    // Holdability fills the 0xF000 digit. Here close-at-commit takes 0x2000 and hold-over-commit
    // takes 0x1000, so the first listed case gets the higher bit.
    switch (resultSetHoldability) {
    case ResultSet.CLOSE_CURSORS_AT_COMMIT: flags |= 0x2000; break;
    case ResultSet.HOLD_CURSORS_OVER_COMMIT:flags |= 0x1000; break;
    default: break;
    }

    // Example: scroll-insensitive, updatable and hold-over-commit with keys mode 0 give 0x20 |
    // 0x200 | 0x1000 = 0x1220. Input values that no switch matches give 0.
    return flags;
  }

  /**
   * Scope and nullable are forwarded unchanged; the result is wrapped in the same way as
   * getAttributes.
   */
  public ResultSet getBestRowIdentifier(String catalog, String schema, 
                                        String table, int scope, 
                                        boolean nullable) throws SQLException {
    ResultSet ret = metaData.getBestRowIdentifier(catalog, schema, table, scope, nullable);
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }

  /**
   * Returned exactly as the driver gives it, including null or an empty string.
   */
  public String getCatalogSeparator() throws SQLException {
    return metaData.getCatalogSeparator();
  }

  public String getCatalogTerm() throws SQLException {
    return metaData.getCatalogTerm();
  }

  /**
   * Takes no arguments; the catalog list comes back through the same statement and result-set
   * wrapping.
   */
  public ResultSet getCatalogs() throws SQLException {
    ResultSet ret = metaData.getCatalogs();
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }
  
  /**
   * Table and column pattern are forwarded as given. Escaping of pattern characters is left to the
   * caller and the driver.
   */
  public ResultSet getColumnPrivileges(String catalog, String schema, 
                                       String table, String columnNamePattern) 
                                           throws SQLException {
    ResultSet ret = metaData.getColumnPrivileges(catalog, schema, table, columnNamePattern);
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }

  public ResultSet getColumns(String catalog, String schemaPattern, 
                              String tableNamePattern, String columnNamePattern)
      throws SQLException {
    ResultSet ret = metaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }

  /**
   * Returns the handle stored at construction rather than metaData.getConnection(). Callers
   * therefore get back the same handle they obtained the metadata from; the driver is not
   * consulted and no exception is thrown.
   */
  public Connection getConnection() throws SQLException {
    return con;
  }

  /**
   * All six names go to the driver in the same order; the wrapped result describes the foreign
   * keys between the two tables.
   */
  public ResultSet getCrossReference(String parentCatalog,
                                     String parentSchema, String parentTable,
                                     String foreignCatalog,
                                     String foreignSchema, String foreignTable)
      throws SQLException {
    ResultSet ret = metaData.getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }

  public int getDatabaseMajorVersion() throws SQLException {
    return metaData.getDatabaseMajorVersion();
  }

  public int getDatabaseMinorVersion() throws SQLException {
    return metaData.getDatabaseMinorVersion();
  }

  public String getDatabaseProductName() throws SQLException {
    return metaData.getDatabaseProductName();
  }

  public String getDatabaseProductVersion() throws SQLException {
    return metaData.getDatabaseProductVersion();
  }

  /**
   * The driver's default isolation constant is returned without being mapped or checked.
   */
  public int getDefaultTransactionIsolation() throws SQLException {
    return metaData.getDefaultTransactionIsolation();
  }

  /**
   * Unlike most pass-throughs, this one declares no SQLException, matching the interface. A
   * runtime exception from the driver still propagates unchanged.
   */
  public int getDriverMajorVersion() {
    return metaData.getDriverMajorVersion();
  }

  public int getDriverMinorVersion() {
    return metaData.getDriverMinorVersion();
  }

  public String getDriverName() throws SQLException {
    return metaData.getDriverName();
  }

  public String getDriverVersion() throws SQLException {
    return metaData.getDriverVersion();
  }
  
  public ResultSet getExportedKeys(String catalog, String schema, 
                                   String table) throws SQLException {
    ResultSet ret = metaData.getExportedKeys(catalog, schema, table);
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }

  public String getExtraNameCharacters() throws SQLException {
    return metaData.getExtraNameCharacters();
  }

  public String getIdentifierQuoteString() throws SQLException {
    return metaData.getIdentifierQuoteString();
  }

  public ResultSet getImportedKeys(String catalog, String schema, String table)
      throws SQLException {
    ResultSet ret = metaData.getImportedKeys(catalog, schema, table);
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }
  
  /**
   * The unique and approximate flags are forwarded as is; the index rows are wrapped like every
   * other metadata result set.
   */
  public ResultSet getIndexInfo(String catalog, String schema, String table,
                                boolean unique, boolean approximate) 
                                    throws SQLException {
    ResultSet ret = metaData.getIndexInfo(catalog, schema, table, unique, approximate);
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }

  public int getJDBCMajorVersion() throws SQLException {
    return metaData.getJDBCMajorVersion();
  }

  public int getJDBCMinorVersion() throws SQLException {
    return metaData.getJDBCMinorVersion();
  }

  public int getMaxBinaryLiteralLength() throws SQLException {
    return metaData.getMaxBinaryLiteralLength();
  }

  public int getMaxCatalogNameLength() throws SQLException {
    return metaData.getMaxCatalogNameLength();
  }

  public int getMaxCharLiteralLength() throws SQLException {
    return metaData.getMaxCharLiteralLength();
  }

  public int getMaxColumnNameLength() throws SQLException {
    return metaData.getMaxColumnNameLength();
  }

  public int getMaxColumnsInGroupBy() throws SQLException {
    return metaData.getMaxColumnsInGroupBy();
  }

  public int getMaxColumnsInIndex() throws SQLException {
    return metaData.getMaxColumnsInIndex();
  }

  public int getMaxColumnsInOrderBy() throws SQLException {
    return metaData.getMaxColumnsInOrderBy();
  }

  public int getMaxColumnsInSelect() throws SQLException {
    return metaData.getMaxColumnsInSelect();
  }

  public int getMaxColumnsInTable() throws SQLException {
    return metaData.getMaxColumnsInTable();
  }

  public int getMaxConnections() throws SQLException {
    return metaData.getMaxConnections();
  }

  public int getMaxCursorNameLength() throws SQLException {
    return metaData.getMaxCursorNameLength();
  }

  public int getMaxIndexLength() throws SQLException {
    return metaData.getMaxIndexLength();
  }

  public int getMaxProcedureNameLength() throws SQLException {
    return metaData.getMaxProcedureNameLength();
  }

  public int getMaxRowSize() throws SQLException {
    return metaData.getMaxRowSize();
  }

  public int getMaxSchemaNameLength() throws SQLException {
    return metaData.getMaxSchemaNameLength();
  }

  public int getMaxStatementLength() throws SQLException {
    return metaData.getMaxStatementLength();
  }

  public int getMaxStatements() throws SQLException {
    return metaData.getMaxStatements();
  }

  public int getMaxTableNameLength() throws SQLException {
    return metaData.getMaxTableNameLength();
  }

  public int getMaxTablesInSelect() throws SQLException {
    return metaData.getMaxTablesInSelect();
  }

  public int getMaxUserNameLength() throws SQLException {
    return metaData.getMaxUserNameLength();
  }

  public String getNumericFunctions() throws SQLException {
    return metaData.getNumericFunctions();
  }

  /**
   * Same wrapping as the other key queries. A table with no primary key yields an empty wrapped
   * result set if the driver returns one, not null.
   */
  public ResultSet getPrimaryKeys(String catalog, String schema, String table)
      throws SQLException {
    ResultSet ret = metaData.getPrimaryKeys(catalog, schema, table);
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }

  public ResultSet getProcedureColumns(String catalog, 
                                       String schemaPattern,
                                       String procedureNamePattern, 
                                       String columnNamePattern) 
                                           throws SQLException {    
    ResultSet ret = metaData.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern);
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }

  public String getProcedureTerm() throws SQLException {
    return metaData.getProcedureTerm();
  }

  public ResultSet getProcedures(String catalog, String schemaPattern, 
                                 String procedureNamePattern) 
                                     throws SQLException {
    ResultSet ret = metaData.getProcedures(catalog, schemaPattern, procedureNamePattern);
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }

  /**
   * Reports the driver's default holdability. createStatementHandle instead reads the holdability
   * of each result set's own statement, which can differ from this value.
   */
  public int getResultSetHoldability() throws SQLException {
    return metaData.getResultSetHoldability();
  }

  public String getSQLKeywords() throws SQLException {
    return metaData.getSQLKeywords();
  }

  public int getSQLStateType() throws SQLException {
    return metaData.getSQLStateType();
  }

  public String getSchemaTerm() throws SQLException {
    return metaData.getSchemaTerm();
  }

  /**
   * The no-argument overload; the catalog-aware overload further down wraps its result
   * identically.
   */
  public ResultSet getSchemas() throws SQLException {
    ResultSet ret = metaData.getSchemas();
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }

  public String getSearchStringEscape() throws SQLException {
    return metaData.getSearchStringEscape();
  }

  public String getStringFunctions() throws SQLException {
    return metaData.getStringFunctions();
  }

  public ResultSet getSuperTables(String catalog, String schemaPattern,
                                  String tableNamePattern) throws SQLException {
    ResultSet ret = metaData.getSuperTables(catalog, schemaPattern, tableNamePattern);
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }

  public ResultSet getSuperTypes(String catalog, String schemaPattern,
                                 String typeNamePattern) throws SQLException {
    ResultSet ret = metaData.getSuperTypes(catalog, schemaPattern, typeNamePattern);
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }

  public String getSystemFunctions() throws SQLException {
    return metaData.getSystemFunctions();
  }

  public ResultSet getTablePrivileges(String catalog, String schemaPattern,
                                      String tableNamePattern)
      throws SQLException {
    ResultSet ret = metaData.getTablePrivileges(catalog, schemaPattern, tableNamePattern);
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }

  public ResultSet getTableTypes() throws SQLException {
    ResultSet ret = metaData.getTableTypes();
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }

  /**
   * The types array is handed to the driver as the same reference, with no copy or check; null or
   * empty arrays mean whatever the driver defines.
   */
  public ResultSet getTables(String catalog, String schemaPattern, 
                             String tableNamePattern, String[] types) 
                                 throws SQLException {
    ResultSet ret = metaData.getTables(catalog, schemaPattern, tableNamePattern, types);
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }

  public String getTimeDateFunctions() throws SQLException {
    return metaData.getTimeDateFunctions();
  }

  /**
   * One wrapped result set per call; repeated calls each query the driver again.
   */
  public ResultSet getTypeInfo() throws SQLException {
    ResultSet ret = metaData.getTypeInfo();
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }

  /**
   * The int[] of type codes goes to the driver uncopied and unchecked, like the String[] in
   * getTables.
   */
  public ResultSet getUDTs(String catalog, String schemaPattern, 
                           String typeNamePattern, int[] types) 
                               throws SQLException {
    ResultSet ret = metaData.getUDTs(catalog, schemaPattern, typeNamePattern, types);
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }

  public String getURL() throws SQLException {
    return metaData.getURL();
  }

  public String getUserName() throws SQLException {
    return metaData.getUserName();
  }

  public ResultSet getVersionColumns(String catalog, String schema,
                                     String table) throws SQLException {
    ResultSet ret = metaData.getVersionColumns(catalog, schema, table);
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }

  /**
   * The type argument is forwarded without validation, as in the other detection and visibility
   * queries.
   */
  public boolean insertsAreDetected(int type) throws SQLException {
    return metaData.insertsAreDetected(type);
  }

  public boolean isCatalogAtStart() throws SQLException {
    return metaData.isCatalogAtStart();
  }

  public boolean isReadOnly() throws SQLException {
    return metaData.isReadOnly();
  }

  public boolean locatorsUpdateCopy() throws SQLException {
    return metaData.locatorsUpdateCopy();
  }

  public boolean nullPlusNonNullIsNull() throws SQLException {
    return metaData.nullPlusNonNullIsNull();
  }

  public boolean nullsAreSortedAtEnd() throws SQLException {
    return metaData.nullsAreSortedAtEnd();
  }

  public boolean nullsAreSortedAtStart() throws SQLException {
    return metaData.nullsAreSortedAtStart();
  }

  public boolean nullsAreSortedHigh() throws SQLException {
    return metaData.nullsAreSortedHigh();
  }

  public boolean nullsAreSortedLow() throws SQLException {
    return metaData.nullsAreSortedLow();
  }

  public boolean othersDeletesAreVisible(int type) throws SQLException {
    return metaData.othersDeletesAreVisible(type);
  }

  public boolean othersInsertsAreVisible(int type) throws SQLException {
    return metaData.othersInsertsAreVisible(type);
  }

  public boolean othersUpdatesAreVisible(int type) throws SQLException {
    return metaData.othersUpdatesAreVisible(type);
  }

  public boolean ownDeletesAreVisible(int type) throws SQLException {
    return metaData.ownDeletesAreVisible(type);
  }

  public boolean ownInsertsAreVisible(int type) throws SQLException {
    return metaData.ownInsertsAreVisible(type);
  }

  public boolean ownUpdatesAreVisible(int type) throws SQLException {
    return metaData.ownUpdatesAreVisible(type);
  }

  public boolean storesLowerCaseIdentifiers() throws SQLException {
    return metaData.storesLowerCaseIdentifiers();
  }

  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
    return metaData.storesLowerCaseQuotedIdentifiers();
  }

  public boolean storesMixedCaseIdentifiers() throws SQLException {
    return metaData.storesMixedCaseIdentifiers();
  }

  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
    return metaData.storesMixedCaseQuotedIdentifiers();
  }

  public boolean storesUpperCaseIdentifiers() throws SQLException {
    return metaData.storesUpperCaseIdentifiers();
  }

  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
    return metaData.storesUpperCaseQuotedIdentifiers();
  }

  public boolean supportsANSI92EntryLevelSQL() throws SQLException {
    return metaData.supportsANSI92EntryLevelSQL();
  }

  public boolean supportsANSI92FullSQL() throws SQLException {
    return metaData.supportsANSI92FullSQL();
  }

  public boolean supportsANSI92IntermediateSQL() throws SQLException {
    return metaData.supportsANSI92IntermediateSQL();
  }

  public boolean supportsAlterTableWithAddColumn() throws SQLException {
    return metaData.supportsAlterTableWithAddColumn();
  }

  public boolean supportsAlterTableWithDropColumn() throws SQLException {
    return metaData.supportsAlterTableWithDropColumn();
  }

  public boolean supportsBatchUpdates() throws SQLException {
    return metaData.supportsBatchUpdates();
  }

  public boolean supportsCatalogsInDataManipulation() throws SQLException {
    return metaData.supportsCatalogsInDataManipulation();
  }

  public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
    return metaData.supportsCatalogsInIndexDefinitions();
  }

  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
    return metaData.supportsCatalogsInPrivilegeDefinitions();
  }

  public boolean supportsCatalogsInProcedureCalls() throws SQLException {
    return metaData.supportsCatalogsInProcedureCalls();
  }

  public boolean supportsCatalogsInTableDefinitions() throws SQLException {
    return metaData.supportsCatalogsInTableDefinitions();
  }

  public boolean supportsColumnAliasing() throws SQLException {
    return metaData.supportsColumnAliasing();
  }

  public boolean supportsConvert() throws SQLException {
    return metaData.supportsConvert();
  }

  /**
   * Both type codes are forwarded; the no-argument overload above asks the driver about conversion
   * support in general.
   */
  public boolean supportsConvert(int fromType, int toType) throws SQLException {
    return metaData.supportsConvert(fromType, toType);
  }

  public boolean supportsCoreSQLGrammar() throws SQLException {
    return metaData.supportsCoreSQLGrammar();
  }

  public boolean supportsCorrelatedSubqueries() throws SQLException {
    return metaData.supportsCorrelatedSubqueries();
  }

  public boolean supportsDataDefinitionAndDataManipulationTransactions()
      throws SQLException {
    return metaData.supportsDataDefinitionAndDataManipulationTransactions();
  }

  public boolean supportsDataManipulationTransactionsOnly()
      throws SQLException {
    return metaData.supportsDataManipulationTransactionsOnly();
  }

  public boolean supportsDifferentTableCorrelationNames() throws SQLException {
    return metaData.supportsDifferentTableCorrelationNames();
  }

  public boolean supportsExpressionsInOrderBy() throws SQLException {
    return metaData.supportsExpressionsInOrderBy();
  }

  public boolean supportsExtendedSQLGrammar() throws SQLException {
    return metaData.supportsExtendedSQLGrammar();
  }

  public boolean supportsFullOuterJoins() throws SQLException {
    return metaData.supportsFullOuterJoins();
  }

  public boolean supportsGetGeneratedKeys() throws SQLException {
    return metaData.supportsGetGeneratedKeys();
  }

  public boolean supportsGroupBy() throws SQLException {
    return metaData.supportsGroupBy();
  }

  public boolean supportsGroupByBeyondSelect() throws SQLException {
    return metaData.supportsGroupByBeyondSelect();
  }

  public boolean supportsGroupByUnrelated() throws SQLException {
    return metaData.supportsGroupByUnrelated();
  }

  public boolean supportsIntegrityEnhancementFacility() throws SQLException {
    return metaData.supportsIntegrityEnhancementFacility();
  }

  public boolean supportsLikeEscapeClause() throws SQLException {
    return metaData.supportsLikeEscapeClause();
  }

  public boolean supportsLimitedOuterJoins() throws SQLException {
    return metaData.supportsLimitedOuterJoins();
  }

  public boolean supportsMinimumSQLGrammar() throws SQLException {
    return metaData.supportsMinimumSQLGrammar();
  }

  public boolean supportsMixedCaseIdentifiers() throws SQLException {
    return metaData.supportsMixedCaseIdentifiers();
  }

  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
    return metaData.supportsMixedCaseQuotedIdentifiers();
  }

  public boolean supportsMultipleOpenResults() throws SQLException {
    return metaData.supportsMultipleOpenResults();
  }

  public boolean supportsMultipleResultSets() throws SQLException {
    return metaData.supportsMultipleResultSets();
  }

  public boolean supportsMultipleTransactions() throws SQLException {
    return metaData.supportsMultipleTransactions();
  }

  public boolean supportsNamedParameters() throws SQLException {
    return metaData.supportsNamedParameters();
  }

  public boolean supportsNonNullableColumns() throws SQLException {
    return metaData.supportsNonNullableColumns();
  }

  public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
    return metaData.supportsOpenCursorsAcrossCommit();
  }

  public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
    return metaData.supportsOpenCursorsAcrossRollback();
  }

  public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
    return metaData.supportsOpenStatementsAcrossCommit();
  }

  public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
    return metaData.supportsOpenStatementsAcrossRollback();
  }

  public boolean supportsOrderByUnrelated() throws SQLException {
    return metaData.supportsOrderByUnrelated();
  }

  public boolean supportsOuterJoins() throws SQLException {
    return metaData.supportsOuterJoins();
  }

  public boolean supportsPositionedDelete() throws SQLException {
    return metaData.supportsPositionedDelete();
  }

  public boolean supportsPositionedUpdate() throws SQLException {
    return metaData.supportsPositionedUpdate();
  }

  /**
   * Answers for the driver. The type and concurrency values here are the same constants that
   * getStmtFlags encodes into 0xF0 and 0xF00.
   */
  public boolean supportsResultSetConcurrency(int type, int concurrency)
      throws SQLException {
    return metaData.supportsResultSetConcurrency(type, concurrency);
  }

  public boolean supportsResultSetHoldability(int holdability)
      throws SQLException {
    // The holdability answered here uses the same constants that getStmtFlags maps to 0x1000 and
    // 0x2000.
    return metaData.supportsResultSetHoldability(holdability);
  }

  public boolean supportsResultSetType(int type) throws SQLException {
    return metaData.supportsResultSetType(type);
  }

  public boolean supportsSavepoints() throws SQLException {
    return metaData.supportsSavepoints();
  }

  public boolean supportsSchemasInDataManipulation() throws SQLException {
    return metaData.supportsSchemasInDataManipulation();
  }

  public boolean supportsSchemasInIndexDefinitions() throws SQLException {
    return metaData.supportsSchemasInIndexDefinitions();
  }

  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
    return metaData.supportsSchemasInPrivilegeDefinitions();
  }

  public boolean supportsSchemasInProcedureCalls() throws SQLException {
    return metaData.supportsSchemasInProcedureCalls();
  }

  public boolean supportsSchemasInTableDefinitions() throws SQLException {
    return metaData.supportsSchemasInTableDefinitions();
  }

  public boolean supportsSelectForUpdate() throws SQLException {
    return metaData.supportsSelectForUpdate();
  }

  public boolean supportsStatementPooling() throws SQLException {
    return metaData.supportsStatementPooling();
  }

  public boolean supportsStoredProcedures() throws SQLException {
    return metaData.supportsStoredProcedures();
  }

  public boolean supportsSubqueriesInComparisons() throws SQLException {
    return metaData.supportsSubqueriesInComparisons();
  }

  public boolean supportsSubqueriesInExists() throws SQLException {
    return metaData.supportsSubqueriesInExists();
  }

  public boolean supportsSubqueriesInIns() throws SQLException {
    return metaData.supportsSubqueriesInIns();
  }

  public boolean supportsSubqueriesInQuantifieds() throws SQLException {
    return metaData.supportsSubqueriesInQuantifieds();
  }

  public boolean supportsTableCorrelationNames() throws SQLException {
    return metaData.supportsTableCorrelationNames();
  }

  /**
   * The isolation level is forwarded unchanged, and the driver's answer is returned.
   */
  public boolean supportsTransactionIsolationLevel(int level)
      throws SQLException {
    return metaData.supportsTransactionIsolationLevel(level);
  }

  public boolean supportsTransactions() throws SQLException {
    return metaData.supportsTransactions();
  }

  public boolean supportsUnion() throws SQLException {
    return metaData.supportsUnion();
  }

  public boolean supportsUnionAll() throws SQLException {
    return metaData.supportsUnionAll();
  }

  public boolean updatesAreDetected(int type) throws SQLException {
    return metaData.updatesAreDetected(type);
  }

  public boolean usesLocalFilePerTable() throws SQLException {
    return metaData.usesLocalFilePerTable();
  }

  public boolean usesLocalFiles() throws SQLException {
    return metaData.usesLocalFiles();
  }

  @Override
  public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
    return metaData.autoCommitFailureClosesAllResultSets();
  }

  @Override
  public ResultSet getClientInfoProperties() throws SQLException {
    // Takes no arguments; wrapped with the same null check as the other result-set methods.
    ResultSet ret = metaData.getClientInfoProperties();
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }
  
  @Override
  public ResultSet getFunctionColumns(String catalog, String schemaPattern,
                                      String functionNamePattern,
                                      String columnNamePattern)
      throws SQLException {
    // Four name arguments go to the driver as given; a null result is passed through without
    // building any handle.
    ResultSet ret = metaData.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern);
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }
  
  @Override
  public ResultSet getFunctions(String catalog, String schemaPattern,
                                String functionNamePattern)
      throws SQLException {
    ResultSet ret = metaData.getFunctions(catalog, schemaPattern, functionNamePattern);
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }

  /**
   * The enum value is returned as the driver gives it; nothing is wrapped because it is not a
   * ResultSet.
   */
  @Override
  public RowIdLifetime getRowIdLifetime() throws SQLException {
    return metaData.getRowIdLifetime();
  }

  @Override
  public ResultSet getSchemas(String catalog, String schemaPattern)
      throws SQLException {
    // The catalog and schema pattern are forwarded; wrapping matches the no-argument getSchemas.
    ResultSet ret = metaData.getSchemas(catalog, schemaPattern);
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }

  @Override
  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
    return metaData.supportsStoredFunctionsUsingCallSyntax();
  }

  /**
   * Answers true whenever this wrapper is itself an instance of iface, for example
   * DatabaseMetaData.class, without asking the driver. Other interfaces are left to the driver. A
   * null iface throws NullPointerException from isInstance.
   */
  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    boolean ret;
    if (iface.isInstance(this)){
      ret = true;
    } else {
      ret = metaData.isWrapperFor(iface);
    }
    return ret;
  }

  /**
   * Checks in the same order as isWrapperFor. unwrap(DatabaseMetaData.class) therefore returns
   * this wrapper, not the driver's object. Only types the wrapper does not implement reach the
   * driver's unwrap, whose result is returned without wrapping.
   */
  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    T ret;
    if (iface.isInstance(this)){
      ret = iface.cast(this);
    } else {
      ret = metaData.unwrap(iface);
    }
    return ret;
  }

  // JDBC 4.1

  public ResultSet getPseudoColumns(String catalog, String schemaPattern,
                                    String tableNamePattern, String columnNamePattern)
      throws SQLException {
    // Takes the same four name arguments as getColumns and wraps the result with the same null
    // check and statement rebuild.
    ResultSet ret = metaData.getPseudoColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
    if (ret == null) {
      return null;
    }
    StatementHandle stmt = createStatementHandle(ret.getStatement());
    return new ResultSetHandle(mc, stmt, ret);
  }

  public boolean generatedKeyAlwaysReturned() throws SQLException {
    // Plain pass-through; the driver's answer and any SQLException reach the caller unchanged.
    return metaData.generatedKeyAlwaysReturned();
  }
}
