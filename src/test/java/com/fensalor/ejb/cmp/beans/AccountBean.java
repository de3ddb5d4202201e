/*
 * Keeps one bmp_account row per account by hand: create inserts it, and the finder checks that the
 * id exists. ejbLoad reads the balance into the instance, business calls change only that field,
 * and ejbStore or ejbRemove writes it back or deletes the row. Each SQL statement runs on a
 * connection obtained from jdbc/cmp for that call and closed afterwards, and SQL failures become
 * EJBException.
 */
package com.fensalor.ejb.cmp.beans;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/** A BMP entity over table bmp_account (id, balance), through the data source jdbc/cmp. */
public class AccountBean implements EntityBean {
    /**
     * Set by the container before any other callback; ejbLoad takes the primary key from it.
     */
    private EntityContext ctx;
    private String id;
    /**
     * In-memory copy of the row's balance between ejbLoad and ejbStore.
     */
    private int balance;

    public String ejbCreate(String id, int balance) throws CreateException {
        this.id = id;
        this.balance = balance;
        // The column list puts balance before id to match the binding order in update.
        update("INSERT INTO bmp_account (balance, id) VALUES (?, ?)");
        // The returned id is the primary key the container associates with the new instance.
        return id;
    }

    public void ejbPostCreate(String id, int balance) {}

    public String ejbFindByPrimaryKey(String id) throws FinderException {
        try {
            Connection c = connection();
            try {
                PreparedStatement ps = c.prepareStatement("SELECT id FROM bmp_account WHERE id = ?");
                ps.setString(1, id);
                ResultSet rs = ps.executeQuery();
                // No row means no such account; ObjectNotFoundException is the finder exception
                // the test expects after closeAccount.
                if (!rs.next())
                    throw new ObjectNotFoundException(id);
                return id;
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            throw new EJBException(e);
        }
    }

    public int getBalance() {
        return balance;
    }

    public void deposit(int amount) {
        balance += amount;
    }

    public void ejbLoad() {
        // The key is reread from the context before loading, since a pooled instance may still
        // hold another account's state.
        id = (String) ctx.getPrimaryKey();
        try {
            Connection c = connection();
            try {
                PreparedStatement ps = c.prepareStatement("SELECT balance FROM bmp_account WHERE id = ?");
                ps.setString(1, id);
                ResultSet rs = ps.executeQuery();
                if (!rs.next())
                    throw new EJBException("no row " + id);
                balance = rs.getInt(1);
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            throw new EJBException(e);
        }
    }

    /**
     * Writes the balance changed by deposit; without this, the row would still show 100 after a
     * deposit of 25.
     */
    public void ejbStore() {
        update("UPDATE bmp_account SET balance = ? WHERE id = ?");
    }

    public void ejbRemove() {
        update("DELETE FROM bmp_account WHERE id = ?");
    }

    private void update(String sql) {
        try {
            Connection c = connection();
            try {
                PreparedStatement ps = c.prepareStatement(sql);
                int k = 1;
                // Balance is bound first whenever the statement mentions it, then id. INSERT and
                // UPDATE get balance as parameter 1 and id as 2, while DELETE gets only id as 1.
                if (sql.indexOf("balance") >= 0)
                    ps.setInt(k++, balance);
                ps.setString(k, id);
                ps.executeUpdate();
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            throw new EJBException(e);
        }
    }

    /**
     * Looks up jdbc/cmp on every call through a default InitialContext; a naming failure becomes
     * EJBException.
     */
    private static Connection connection() throws SQLException {
        try {
            return ((DataSource) new InitialContext().lookup("jdbc/cmp")).getConnection();
        } catch (javax.naming.NamingException e) {
            throw new EJBException(e);
        }
    }

    public void setEntityContext(EntityContext ctx) {
        this.ctx = ctx;
    }

    public void unsetEntityContext() {}
    public void ejbActivate() {}
    public void ejbPassivate() {}
}
