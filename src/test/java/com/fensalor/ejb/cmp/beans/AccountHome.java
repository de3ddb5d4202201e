/*
 * Local home for the bean-managed Account: create inserts a row, and findByPrimaryKey locates one
 * by its id.
 */
package com.fensalor.ejb.cmp.beans;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface AccountHome extends EJBLocalHome {
    Account create(String id, int balance) throws CreateException;
    Account findByPrimaryKey(String id) throws FinderException;
}
