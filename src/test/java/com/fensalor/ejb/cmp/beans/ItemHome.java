/*
 * Local home of Item: create, key lookup, the descriptor's EJB-QL finders findSome and findBroken,
 * and maxPrice, which the container routes to ItemBean.ejbHomeMaxPrice.
 */
package com.fensalor.ejb.cmp.beans;

import java.util.Collection;
import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface ItemHome extends EJBLocalHome {
    Item create(Integer id, String name, int price, String note) throws CreateException;
    Item findByPrimaryKey(Integer id) throws FinderException;
    Collection findSome(String pattern, int low, int high) throws FinderException;
    int maxPrice() throws FinderException;
    Collection findBroken(int low) throws FinderException;
}
