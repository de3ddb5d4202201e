/*
 * Local view of an item: read its fields, change the price, and get or set its category.
 */
package com.fensalor.ejb.cmp.beans;

import javax.ejb.EJBLocalObject;

public interface Item extends EJBLocalObject {
    Integer getId();
    String getName();
    int getPrice();
    void setPrice(int price);
    String getNote();
    Category getCategory();
    void setCategory(Category category);
}
