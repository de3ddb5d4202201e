package com.fensalor.web.session;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * {@link SQLSessionStore} keeps the session data in a SQL table with the
 * columns f_id (session id), f_timestamp (expiry time in milliseconds) and
 * f_session (the serialized session). A connection is taken from the data
 * source for each operation.
 */
public final class SQLSessionStore implements SessionStore {

    private DataSource dataSource;
    private String tableName;

    public SQLSessionStore(DataSource dataSource, String tableName) {
        this.dataSource = dataSource;
        this.tableName = tableName;
    }

    public byte[] loadSessionData(String sessionId) throws SessionStoreException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = dataSource.getConnection();
            stmt = conn.prepareStatement("SELECT f_session FROM " + tableName + " WHERE f_id=?");
            stmt.setString(1, sessionId);
            ResultSet rs = stmt.executeQuery();
            byte[] data = rs.next() ? rs.getBytes(1) : null;
            rs.close();
            return data;
        } catch (SQLException e) {
            throw new SessionStoreException(e.getMessage(), e);
        } finally {
            close(conn, stmt);
        }
    }

    /**
     * Updates the row of the session, or inserts one when there is none.
     */
    public void storeSessionData(String sessionId, long expiry, byte[] data) throws SessionStoreException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = dataSource.getConnection();
            stmt = conn.prepareStatement("UPDATE " + tableName + " SET f_timestamp=?, f_session=? WHERE f_id=?");
            stmt.setLong(1, expiry);
            stmt.setBytes(2, data);
            stmt.setString(3, sessionId);
            if (stmt.executeUpdate() == 0) {
                stmt.close();
                stmt = conn.prepareStatement("INSERT INTO " + tableName + " (f_id, f_timestamp, f_session) VALUES (?, ?, ?)");
                stmt.setString(1, sessionId);
                stmt.setLong(2, expiry);
                stmt.setBytes(3, data);
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            throw new SessionStoreException(e.getMessage(), e);
        } finally {
            close(conn, stmt);
        }
    }

    public void removeSessionData(String sessionId) throws SessionStoreException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = dataSource.getConnection();
            stmt = conn.prepareStatement("DELETE FROM " + tableName + " WHERE f_id=?");
            stmt.setString(1, sessionId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new SessionStoreException(e.getMessage(), e);
        } finally {
            close(conn, stmt);
        }
    }

    /**
     * Returns the ids of the sessions whose expiry time is before now.
     */
    public List<String> computeExpiredSessions() throws SessionStoreException {
        List<String> expiredSessions = new ArrayList<String>();
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = dataSource.getConnection();
            stmt = conn.prepareStatement("SELECT f_id FROM " + tableName + " WHERE f_timestamp<?");
            stmt.setLong(1, System.currentTimeMillis());
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                expiredSessions.add(rs.getString(1));
            }
            rs.close();
        } catch (SQLException e) {
            throw new SessionStoreException(e.getMessage(), e);
        } finally {
            close(conn, stmt);
        }
        return expiredSessions;
    }

    public void removeExpiredSessions() throws SessionStoreException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = dataSource.getConnection();
            stmt = conn.prepareStatement("DELETE FROM " + tableName + " WHERE f_timestamp<?");
            stmt.setLong(1, System.currentTimeMillis());
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new SessionStoreException(e.getMessage(), e);
        } finally {
            close(conn, stmt);
        }
    }

    /**
     * The store holds no connection between operations, so there is nothing to close.
     */
    public void close() throws SessionStoreException {
    }

    /**
     * The database reclaims the space of deleted rows itself, so a rebuild has
     * nothing to compact.
     */
    public void refresh() throws SessionStoreException {
    }

    // Close failures are ignored: the operation itself has already succeeded or failed.
    private static void close(Connection conn, PreparedStatement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
        }
    }
}
