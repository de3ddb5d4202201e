/*
 * Builds and caches one JDBC persistence manager per CMP entity bean of a module, and holds the
 * database details those managers share. The first newPersistenceManager call runs init inside a
 * transaction of its own. init resolves the datasource, reads the identifier rules and a type
 * mapper from driver metadata, creates a manager for each CMP entity container, and prepares the
 * relation join tables. Later calls return the cached manager by container name. undeploy drops
 * tables marked for automatic dropping and clears the initialized flag, so init runs again on the
 * next call.
 */
package com.fensalor.ejb.persistence.jdbc;

import com.fensalor.deploy.runtime.AppContext;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.deploy.runtime.EJBRelation;
import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.deploy.runtime.ModuleContext;
import com.fensalor.ejb.EJBService;
import com.fensalor.ejb.container.EntityContainer;
import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.CMPField;
import com.fensalor.ejb.persistence.CMRJoin;
import com.fensalor.ejb.persistence.PersistenceManager;
import com.fensalor.ejb.persistence.PersistenceManagerFactory;
import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;
import com.fensalor.util.Utils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Creates JDBC persistence managers for the CMP entity beans of an EJB module.
 */
public final class JDBCPersistenceManagerFactory extends PersistenceManagerFactory {
  private static Logger log = Logger.getLogger("ejb.cmp.jdbc");
  
  EJBModule module;
  DataSource dataSource;
  String dbName;
  /**
   * Limits from the driver metadata; a value of zero or less turns off truncation in
   * normalizeIdentifier.
   */
  int tableNameMax, columnNameMax;
  /**
   * Both stay false when the database stores mixed-case identifiers, so names keep the case they
   * were given.
   */
  boolean upperCaseIdentifiers, lowerCaseIdentifiers;
  String quoteString; // how to quote a table or column name
  DBTypeMapper typeMapper;
  Map<String, UIDGenerator> uidGenerators = Utils.newMap();
  /**
   * Keyed by container name; it is also the lock that lets only one thread run initialization at a
   * time.
   */
  private Map<String, PersistenceManager> pmMap = Utils.newMap();
  private boolean initialized = false;
  
  public JDBCPersistenceManagerFactory(EJBModule module) {
    this.module = module;
  }
  
  /**
   * Returns null for any container that init did not register, such as one that is not a CMP
   * entity bean.
   */
  public PersistenceManager newPersistenceManager(EntityContainer ec) throws Exception {
    synchronized(pmMap) {
      if (!initialized) {
        //
        // Begin a transaction, suspending the current one.
        //
        TransactionManager tm = ec.getTransactionManager();
        // Suspending the caller's transaction lets init's work commit or roll back on its own. The
        // suspended transaction is resumed on every path below, including when begin fails.
        Transaction tx = tm.suspend();
        Exception ex = null;
        try {
          tm.begin();
        } catch (Exception ex1) {
          log.error("Failed to begin transaction", ex1);
          if (tx != null) {
            try {
              tm.resume(tx);
            } catch (Exception ex2) {
              log.error("Failed to resume transaction", ex2);
            }
          }
          throw ex1;
        }
        try {
          init();
        } catch (Exception ex1) {
          ex = ex1;
        }
        //
        // Commit or roll back the transaction
        //
        if (ex == null) {
          try {
            tm.commit();
          } catch (Exception ex1) {
            log.error("Failed to commit transaction", ex1);
          }
        } else {
          try {
            tm.rollback();
          } catch (Exception ex1) {
            log.error("Failed to rollback transaction", ex1);
          }
        }
        if (tx != null) {
          try {
            tm.resume(tx);
          } catch (Exception ex1) {
            log.error("Failed to resume transaction", ex1);
          }
        }
        // The init error is rethrown only after the caller's transaction is back in place, and
        // initialized stays false, so a later call retries init.
        if (ex != null)
          throw ex;
        initialized = true;
      }
      return pmMap.get(ec.getName());
    }
  }

  private void init() throws Exception {
    // An empty or null module datasource name falls back to the service-wide default; if both are
    // missing, init fails before any lookup.
    String name = module.getCMPResourceJndiName();
    if (name == null || name.length() == 0) {
      name = EJBService.getInstance().getDefaultEntityPersistenceDataSource();
      if (name == null || name.length() == 0)
        throw new Exception("No datasource configured for entity beans with container-managed persistence");
    }
    InitialContext ic = new InitialContext();
    dataSource = (DataSource)ic.lookup(name);
    
    Connection con = getConnection();
    try {
      DatabaseMetaData md = con.getMetaData();
      dbName = md.getDatabaseProductName();
      tableNameMax = md.getMaxTableNameLength();
      columnNameMax = md.getMaxColumnNameLength();
      if (!md.storesMixedCaseIdentifiers()) {
        upperCaseIdentifiers = md.storesUpperCaseIdentifiers();
        lowerCaseIdentifiers = md.storesLowerCaseIdentifiers();
      }
      quoteString = md.getIdentifierQuoteString();
      // A single space is what JDBC drivers report when they do not support quoting, so null and
      // empty are treated the same way and names end up wrapped in spaces.
      if (quoteString == null || quoteString.length() == 0) {
        quoteString = " ";
      }
      // A configured schema matched by product name takes precedence; only when none matches is a
      // mapper built from driver metadata, which needs this connection still open.
      typeMapper = DBTypeMapper.getTypeMapper(dbName);
      if (typeMapper == null) {
        log.notice("Unknown database product: " + dbName);
        typeMapper = DBTypeMapper.getTypeMapper(md);
      }
    } finally {
      con.close();
    }
    //
    // Set up persistence handlers
    //
    EJBModel[] ejbs = module.getEjbList();
    for (int i = 0; i < ejbs.length; i++) {
      if (ejbs[i] instanceof EntityBeanModel) {
        EntityBeanModel ejb = (EntityBeanModel)ejbs[i];
        if (ejb.isCMP()) {
          EntityContainer ec = (EntityContainer)ejb.getContainer();
          PersistenceManager pm = new JDBCPersistenceManager(this);
          pm.init(ec);
          pmMap.put(ec.getName(), pm);
        }
      }
    }
    
    EJBRelation[] relations = module.getRelations();
    for (int i = 0; i < relations.length; i++) {
      if (relations[i].getJoinInfo() != null)
        initJoinInfo(relations[i].getJoinInfo());
    }
  }
  
  /**
   * Normalizes the join table name and both sides' column names, and stores each column's JDBC
   * type on its CMPField. If autoCreateJoinTable is set, it also issues CREATE TABLE. With quote
   * ", int columns a (source) and b (sink), and a many-to-many relation, the statement reads
   * CREATE TABLE "T" ("a" <int type> NOT NULL, "b" <int type> NOT NULL, CONSTRAINT "PK_T" PRIMARY
   * KEY ("a", "b")).
   */
  private void initJoinInfo(CMRJoin join) throws SQLException {
    CMPField[] source = join.source.cmpFields;
    CMPField[] sink = join.sink.cmpFields;
    String joinTableName = normalizeTableName(join.getJoinTableName());
    join.joinTableName = joinTableName;
    
    for (int i = 0; i < source.length; i++) {
      source[i].column = normalizeColumnName(source[i].getColumnName());
      source[i].jdbcType = getJDBCTypeFor(source[i].type);
    }

    for (int i = 0; i < sink.length; i++) {
      sink[i].column = normalizeColumnName(sink[i].getColumnName());
      sink[i].jdbcType = getJDBCTypeFor(sink[i].type);
    }
      
    if (join.autoCreateJoinTable) {
      // create the table
      String stmt = "CREATE TABLE " + joinTableName + " (";
      for (int i = 0; i < source.length; i++) {
        if (i > 0)
          stmt += ", ";
        String sqlType = getSQLTypeFor(source[i].type);
        stmt += source[i].column + " " + sqlType + " NOT NULL";
      }
      
      for (int i = 0; i < sink.length; i++) {
        String sqlType = getSQLTypeFor(sink[i].type);
        stmt += ", " + sink[i].column + " " + sqlType + " NOT NULL";
      }
      
      // add the primary key constraint
      String pkName = "PK_" + joinTableName.substring(1, joinTableName.length()-1);
      stmt += ", CONSTRAINT " + normalizeTableName(pkName) + " PRIMARY KEY (" ;
      // If the sink role reports isOne, the source columns alone form the key; if the source role
      // does, the sink columns form it; otherwise both sets together form it.
      if (join.sink.role.isOne()) {
        for (int i = 0; i < source.length; i++) {
          if (i > 0)
            stmt += ", ";
          stmt += source[i].column;
        }
      } else if (join.source.role.isOne()) {
        for (int i = 0; i < sink.length; i++) {
          if (i > 0)
            stmt += ", ";
          stmt += sink[i].column;
        }
      } else {
        for (int i = 0; i < source.length; i++) {
          if (i > 0)
            stmt += ", ";
          stmt += source[i].column;
        }
        for (int i = 0; i < sink.length; i++) {
          stmt += ", " + sink[i].column;
        }
      }
      stmt += "))";
      
      Connection con = null;
      Statement s = null;
      try {
        con = getConnection();
        s = con.createStatement();
        s.executeUpdate(stmt);
      } catch (SQLException ex) {
        // A failing CREATE TABLE is ignored and init carries on; the finally block still closes
        // the statement and connection.
        return;
      } finally {
        closeResources(con, s, null);
      }
      
    }
  }
  
  public void undeploy() throws Exception {
    if (!initialized)
      return;
    try {
      EJBModel[] ejbs = module.getEjbList();
      for (int i = 0; i < ejbs.length; i++) {
        if (ejbs[i] instanceof EntityBeanModel) {
          EntityBeanModel ejb = (EntityBeanModel)ejbs[i];
          if (ejb.isCMP()) {
            AbstractSchema schema = ejb.getAbstractSchema();
            if (schema.autoDropTable) {
              try {
                dropTable(schema.tableName);
              } catch (SQLException ex) {}
            }
          }
        }
      }
      
      EJBRelation[] relations = module.getRelations();
      for (int i = 0; i < relations.length; i++) {
        CMRJoin join = relations[i].getJoinInfo();
        if (join != null && join.autoDropJoinTable) {
          try {
            dropTable(join.joinTableName);
          } catch (SQLException ex) {}
        }
      }
    } finally {
      // Reset even if a drop throws something other than SQLException, so that
      // newPersistenceManager runs init again.
      initialized = false;
    }
  }

  private void dropTable(String tableName) throws SQLException {
    String stmt = "DROP TABLE " + tableName;
    Connection con = null;
    Statement s = null;
    try {
      con = getConnection();
      s = con.createStatement();
      s.executeUpdate(stmt);
    } finally {
      closeResources(con, s, null);
    }      
  }
  
  String getDatabaseName() {
    return dbName;
  }
  
  int getJDBCTypeFor(Class type) throws SQLException {
    return typeMapper.getJDBCTypeFor(type);
  }
  
  String getSQLTypeFor(Class type) throws SQLException {
    return typeMapper.getSQLTypeFor(type);
  }
  
  String normalizeTableName(String n) {
    return normalizeIdentifier(n, tableNameMax);
  }
  
  String normalizeColumnName(String n) {
    return normalizeIdentifier(n, columnNameMax);
  }
  
  /**
   * A name already wrapped in the quote string is unwrapped and kept exactly, with no truncation
   * or case change. Otherwise it is cut to maxlen and case-folded; with maxlen 8, upper-case
   * storage and quote ", OrderItems becomes "ORDERITE". Either way, the result is wrapped in the
   * quote string.
   */
  private final String normalizeIdentifier(String n, int maxlen) {
    if (n.startsWith(quoteString) && n.endsWith(quoteString)) {
      n = n.substring(1, n.length() - 1);
    } else {
      if (maxlen > 0 && n.length() > maxlen)
        n = n.substring(0, maxlen);
      if (upperCaseIdentifiers)
        n = n.toUpperCase();
      else if (lowerCaseIdentifiers)
        n = n.toLowerCase();
    }
    return quoteString + n + quoteString;
  }

  /**
   * Synchronized so that concurrent callers for the same table share one generator; a SQLException
   * from the constructor is rethrown as the unchecked EJBException.
   */
  synchronized UIDGenerator getUIDGenerator(String tableName) {
    UIDGenerator g = uidGenerators.get(tableName);
    if (g == null) {
      try {
        g = new UIDGenerator(this, tableName);
        uidGenerators.put(tableName, g);
      } catch (SQLException ex) {
        throw new EJBException(ex);
      }
    }
    return g;
  }
  
  Connection getConnection() throws SQLException {
    try {
      // The datasource is called inside a NullInvocation context, which is always left in the
      // finally block, so the datasource sees an invocation with no component, container or
      // environment.
      InvocationContext.enter(new NullInvocation());
      return dataSource.getConnection();
    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new InternalError("Unexceted exception");
    } finally {
      InvocationContext.leave(null);
    }
  }
  
  /**
   * Closes in reverse order of creation, skips nulls, and ignores each close failure so that the
   * later closes still run.
   */
  void closeResources(Connection con, Statement stmt, ResultSet rs) {
    if (rs != null)
      try { rs.close(); } catch (Exception ex) {}
    if (stmt != null)
      try { stmt.close(); } catch (Exception ex) {}
    if (con != null)
      try { con.close(); } catch (Exception ex) {}
  }
  
  /**
   * An empty invocation used only around getConnection: every context getter returns null,
   * preInvoke does nothing, and postInvoke returns the exception it receives.
   */
  private static class NullInvocation extends Invocation {
    public NullInvocation() {}
    
    public EnvContext getEnvContext() { return null; }
    public ModuleContext getModuleContext() { return null; }
    public AppContext getAppContext() { return null; }
    public Object getComponent() { return null; }
    public Object getContainer() { return null; }

    public void preInvoke() {}
    public Throwable postInvoke(Throwable ex) { return ex; }

    protected String currentRealm() throws Exception { return null; }
    
    protected boolean isPwdTransEncrypted() { return false; }
  }
}
