package com.fensalor.ejb.persistence.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.ejb.EJBException;

/**
 * Hands out the generated primary keys of one bean: ascending integers, kept in the table
 * EJB_UID of the module's data source, one row per generator name.
 */
final class UIDGenerator {
  static final String TABLE = "EJB_UID";

  private JDBCPersistenceManagerFactory pmf;
  private String name;

  UIDGenerator(JDBCPersistenceManagerFactory pmf, String name) throws SQLException {
    this.pmf = pmf;
    this.name = name;
    Connection con = pmf.getConnection();
    Statement s = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      s = con.createStatement();
      try {
        s.executeUpdate("CREATE TABLE " + TABLE + " (NAME VARCHAR(255) NOT NULL PRIMARY KEY, NEXT_VALUE INTEGER NOT NULL)");
      } catch (SQLException ex) {
        // the table is there already
      }
      ps = con.prepareStatement("SELECT NEXT_VALUE FROM " + TABLE + " WHERE NAME = ?");
      ps.setString(1, name);
      rs = ps.executeQuery();
      boolean exists = rs.next();
      rs.close();
      rs = null;
      ps.close();
      if (!exists) {
        ps = con.prepareStatement("INSERT INTO " + TABLE + " (NAME, NEXT_VALUE) VALUES (?, ?)");
        ps.setString(1, name);
        ps.setInt(2, 1);
        ps.executeUpdate();
      }
    } finally {
      pmf.closeResources(null, s, rs);
      pmf.closeResources(con, ps, null);
    }
  }

  /**
   * The next value: the row is raised by one and the value it held is returned.
   */
  synchronized int getNextValue() {
    Connection con = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      con = pmf.getConnection();
      ps = con.prepareStatement("UPDATE " + TABLE + " SET NEXT_VALUE = NEXT_VALUE + 1 WHERE NAME = ?");
      ps.setString(1, name);
      ps.executeUpdate();
      ps.close();
      ps = con.prepareStatement("SELECT NEXT_VALUE FROM " + TABLE + " WHERE NAME = ?");
      ps.setString(1, name);
      rs = ps.executeQuery();
      if (!rs.next())
        throw new EJBException("No key generator row for " + name);
      return rs.getInt(1) - 1;
    } catch (SQLException ex) {
      throw new EJBException(ex);
    } finally {
      pmf.closeResources(con, ps, rs);
    }
  }
}
