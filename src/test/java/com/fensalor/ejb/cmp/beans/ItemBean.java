/*
 * The container implements the abstract accessors for the four persistent fields and the category
 * relationship, and ejbSelectMaxPrice from the descriptor's MAX query. ejbCreate only fills in the
 * fields, and the home method ejbHomeMaxPrice backs ItemHome.maxPrice by unboxing the select's
 * result.
 */
package com.fensalor.ejb.cmp.beans;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;

/** A CMP 2.x entity: fields id (key), name, price, note; the many side of Category.items. */
public abstract class ItemBean implements EntityBean {
    public abstract Integer getId();
    public abstract void setId(Integer id);
    public abstract String getName();
    public abstract void setName(String name);
    public abstract int getPrice();
    public abstract void setPrice(int price);
    public abstract String getNote();
    public abstract void setNote(String note);
    public abstract Category getCategory();
    public abstract void setCategory(Category category);

    /**
     * Runs SELECT MAX(i.price) from the descriptor; for example, prices from 10 to 50 give 50.
     */
    public abstract Integer ejbSelectMaxPrice() throws FinderException;

    public Integer ejbCreate(Integer id, String name, int price, String note) {
        setId(id);
        setName(name);
        setPrice(price);
        setNote(note);
        // CMP create methods return null; the key is taken from the id field.
        return null;
    }

    public void ejbPostCreate(Integer id, String name, int price, String note) {}

    /**
     * The ejbHome prefix maps this method to maxPrice on ItemHome, and the result is unboxed to an
     * int.
     */
    public int ejbHomeMaxPrice() throws FinderException {
        return ejbSelectMaxPrice().intValue();
    }

    public void setEntityContext(EntityContext ctx) {}
    public void unsetEntityContext() {}
    public void ejbActivate() {}
    public void ejbPassivate() {}
    public void ejbLoad() {}
    public void ejbStore() {}
    public void ejbRemove() {}
}
