package com.fensalor.jdbc.adapter;

import java.sql.SQLException;

import javax.resource.ResourceException;

/**
 * Tells whether the physical connection of a managed connection still works.
 */
public interface ConnectionValidation {
    boolean isValid() throws SQLException, ResourceException;
}
