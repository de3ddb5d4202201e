/*
 * Local home for Category; findHolding runs the descriptor's query for the categories whose items
 * include the given Item.
 */
package com.fensalor.ejb.cmp.beans;

import java.util.Collection;
import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface CategoryHome extends EJBLocalHome {
    Category create(String name) throws CreateException;
    Category findByPrimaryKey(String name) throws FinderException;
    Collection findHolding(Item item) throws FinderException;
}
