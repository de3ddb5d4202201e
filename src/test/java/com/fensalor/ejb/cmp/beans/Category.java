/*
 * Local view of a category: its name key and the items it holds.
 */
package com.fensalor.ejb.cmp.beans;

import java.util.Collection;
import javax.ejb.EJBLocalObject;

public interface Category extends EJBLocalObject {
    String getName();
    Collection getItems();
}
