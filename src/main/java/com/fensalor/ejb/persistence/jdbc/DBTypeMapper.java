/*
 * Translates Java field types into JDBC type codes, and those codes into SQL column type names for
 * one database. A static list of per-database mappers is loaded from an XML config file on the
 * first getTypeMapper call. A database is matched by a case-insensitive substring of its product
 * name. When no entry matches, a mapper is built from the driver's type metadata and appended to
 * the list. getSQLTypeFor goes through the shared Java-to-JDBC table first, then through the
 * mapper's own JDBC-to-SQL table.
 */
package com.fensalor.ejb.persistence.jdbc;

import com.fensalor.server.Config;
import com.fensalor.util.IntHashtable;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.xml.sax.InputSource;

/**
 * This class maps database type from java type
 */
public class DBTypeMapper {
  /**
   * Null until the first getTypeMapper call; after that it holds the configured schemas in file
   * order, followed by any mappers built from driver metadata. It is touched only from the
   * synchronized static getTypeMapper methods and the helpers they call.
   */
  private static List<DBTypeMapper> dbTable = null;
  
  /** Name of our config file */
  static final String CONFIG_FILE = "config/dbschemas.xml";
  
  private String dbName;
  /**
   * Maps a java.sql.Types code to the SQL type name this database uses in DDL.
   */
  private IntHashtable<String> sqlTypeTable;

  /**
   * Shared by every mapper and looked up by exact class; wrapper and primitive classes map to the
   * same code, so int and Integer fields both give Types.INTEGER.
   */
  private static Map<Class, Integer> jdbcTypeTable = Utils.newMap();
  static {
    jdbcTypeTable.put(Boolean.class, new Integer(Types.BIT));
    jdbcTypeTable.put(Boolean.TYPE, new Integer(Types.BIT));
    jdbcTypeTable.put(Byte.class, new Integer(Types.TINYINT));
    jdbcTypeTable.put(Byte.TYPE, new Integer(Types.TINYINT));
    jdbcTypeTable.put(Character.class, new Integer(Types.CHAR));
    jdbcTypeTable.put(Character.TYPE, new Integer(Types.CHAR));
    jdbcTypeTable.put(Short.class, new Integer(Types.SMALLINT));
    jdbcTypeTable.put(Short.TYPE, new Integer(Types.SMALLINT));
    jdbcTypeTable.put(Integer.class, new Integer(Types.INTEGER));
    jdbcTypeTable.put(Integer.TYPE, new Integer(Types.INTEGER));
    jdbcTypeTable.put(Long.class, new Integer(Types.BIGINT));
    jdbcTypeTable.put(Long.TYPE, new Integer(Types.BIGINT));
    jdbcTypeTable.put(Float.class, new Integer(Types.REAL));
    jdbcTypeTable.put(Float.TYPE, new Integer(Types.REAL));
    jdbcTypeTable.put(Double.class, new Integer(Types.DOUBLE));
    jdbcTypeTable.put(Double.TYPE, new Integer(Types.DOUBLE));
    jdbcTypeTable.put(String.class, new Integer(Types.VARCHAR));
    jdbcTypeTable.put(byte[].class, new Integer(Types.VARBINARY));
    jdbcTypeTable.put(BigDecimal.class, new Integer(Types.NUMERIC));
    jdbcTypeTable.put(
      Date.class, new Integer(Types.DATE));
    jdbcTypeTable.put(
      java.sql.Date.class, new Integer(Types.DATE));
    jdbcTypeTable.put(Time.class, new Integer(Types.TIME));
    jdbcTypeTable.put(Timestamp.class, new Integer(Types.TIMESTAMP));
  }


  public static synchronized DBTypeMapper getTypeMapper(String dbName)
    throws ScanException, IOException
  {
    // A failed load throws and leaves dbTable null, so the next call reads the config file again.
    if (dbTable == null)
      dbTable = loadSchemas();
    return lookupTypeMapper(dbName);
  }

  private static DBTypeMapper lookupTypeMapper(String dbName) {
    dbName = dbName.toLowerCase();
    for (int i = 0; i < dbTable.size(); i++) { 
      DBTypeMapper m = dbTable.get(i);
      // Matching is by substring, not equality: a schema named "abc" matches the product name "ABC
      // Server". The first match in list order wins, so the config file's order decides between
      // overlapping names.
      if (dbName.indexOf(m.getDatabaseName().toLowerCase()) != -1)
        return m;
    }
    return null;
  }

  public static synchronized DBTypeMapper getTypeMapper(DatabaseMetaData md)
    throws SQLException, ScanException, IOException
  {
    if (dbTable == null)
      dbTable = loadSchemas();

    String dbName = md.getDatabaseProductName();
    DBTypeMapper m = lookupTypeMapper(dbName);
    if (m != null)
      return m;

    // Column 1 of getTypeInfo is the type name and column 2 the java.sql.Types code; when several
    // names share a code, the first one reported is kept.
    IntHashtable<String> table = IntHashtable.<String>make();
    ResultSet rs = md.getTypeInfo();
    try {
    for (;rs.next();) {
      String typeName = rs.getString(1);
      int sqlTypeCode = rs.getShort(2);
      if (table.get(sqlTypeCode) == null)
        table.put(sqlTypeCode, typeName);
    }
    } finally {
      rs.close();
    }

    // Makes sure VARCHAR(255) is used.
    String varchar = table.get(Types.VARCHAR);
    table.put(Types.VARCHAR, varchar + "(255)");
    m = new DBTypeMapper(dbName, table);
    // The mapper is cached under the product name, so a later call with the same metadata finds it
    // through lookupTypeMapper without querying the driver again.
    dbTable.add(m);
    return m;
  }
  
  private static List<DBTypeMapper> loadSchemas()
    throws ScanException, IOException
  {
    List schemas = Utils.newList();
    File configFile = Config.getFile(CONFIG_FILE);
    // Expects a dbschemas element holding schema elements with a name attribute, each holding
    // type-mapping elements with java-type and sql-type attributes; a later mapping for the same
    // java-type replaces the earlier one.
    XmlReader xml = XmlReader.open(new InputSource(configFile.toURL().toString()));
    try {
      xml.takeStart("dbschemas");
      while (xml.atStart("schema")) {
        xml.takeStart();
        String dbName = xml.takeAttribute("name");
        IntHashtable<String> table = IntHashtable.<String>make();
        while (xml.atStart("type-mapping")) {
          xml.takeStart();
          String javaType = xml.takeAttribute("java-type");
          String sqlType = xml.takeAttribute("sql-type");
          table.put(getJDBCTypeForJavaType(javaType), sqlType);
          xml.takeEnd();
        }
        schemas.add(new DBTypeMapper(dbName, table));
        xml.takeEnd();
      }
      xml.takeEnd("dbschemas");
      return schemas;
    } finally {
      xml.close();
    }
  }
  
  /**
   * Accepts only the exact spellings below, so "int" works but "java.lang.Integer" does not; any
   * other string throws ScanException, which aborts the whole config load.
   */
  private static int getJDBCTypeForJavaType(String javaType)
    throws ScanException
  {
    int t;
    if (javaType.equals("boolean"))
      t = Types.BIT;
    else if (javaType.equals("byte"))
      t = Types.TINYINT;
    else if (javaType.equals("char"))
      t = Types.CHAR;
    else if (javaType.equals("short"))
      t = Types.SMALLINT;
    else if (javaType.equals("int"))
      t = Types.INTEGER;
    else if (javaType.equals("long"))
      t = Types.BIGINT;
    else if (javaType.equals("float"))
      t = Types.REAL;
    else if (javaType.equals("double"))
      t = Types.DOUBLE;
    else if (javaType.equals("byte[]"))
      t = Types.VARBINARY;
    else if (javaType.equals("java.lang.String"))
      t = Types.VARCHAR;
    else if (javaType.equals("java.math.BigDecimal"))
      t = Types.NUMERIC;
    else if (javaType.equals("java.sql.Date"))
      t = Types.DATE;
    else if (javaType.equals("java.sql.Time"))
      t = Types.TIME;
    else if (javaType.equals("java.sql.Timestamp"))
      t = Types.TIMESTAMP;
    else if (javaType.equals("java.io.Serializable"))
      t = Types.LONGVARBINARY;
    else
      throw new ScanException("unknown java-type: " + javaType); 
    return t;
  }
  
  private DBTypeMapper(String dbName, IntHashtable<String> table) {
    this.dbName = dbName;
    this.sqlTypeTable = table;
  }
  
  public String getDatabaseName() {
    return dbName;
  }
  
  public int getJDBCTypeFor(Class javaType)
    throws SQLException
  {
    Object t = jdbcTypeTable.get(javaType);
    if (t != null)
      return ((Integer)t).intValue();
    // Reached only for classes without an exact entry, so String still gets VARCHAR while any
    // other Serializable class, such as a user-defined value class, gets LONGVARBINARY.
    if (Serializable.class.isAssignableFrom(javaType))
      return Types.LONGVARBINARY;
    throw new SQLException("No JDBC type found for " + javaType);
  }
  
  public String getSQLTypeFor(Class javaType)
    throws SQLException
  {
    int t = getJDBCTypeFor(javaType);
    // Null when the schema has no SQL name for the code; for example, a config schema that lists
    // no java.io.Serializable mapping has none for LONGVARBINARY.
    String sqlType = sqlTypeTable.get(t);
    if (sqlType != null)
      return sqlType;
    throw new SQLException("No SQL type found for " + javaType);
  }
}
