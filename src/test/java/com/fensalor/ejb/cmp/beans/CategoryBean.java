/*
 * CMP 2.x entity whose name field and items relationship the container implements through the
 * abstract accessors. create only sets the name, and the lifecycle callbacks stay empty because
 * the container does the loading and storing.
 */
package com.fensalor.ejb.cmp.beans;

import java.util.Collection;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

/** A CMP 2.x entity keyed by its name; the one side of Category.items. */
public abstract class CategoryBean implements EntityBean {
    public abstract String getName();
    public abstract void setName(String name);
    public abstract Collection getItems();
    public abstract void setItems(Collection items);

    public String ejbCreate(String name) {
        setName(name);
        // CMP create methods return null; the container takes the key from the name primary key
        // field.
        return null;
    }

    public void ejbPostCreate(String name) {}

    public void setEntityContext(EntityContext ctx) {}
    public void unsetEntityContext() {}
    public void ejbActivate() {}
    public void ejbPassivate() {}
    public void ejbLoad() {}
    public void ejbStore() {}
    public void ejbRemove() {}
}
