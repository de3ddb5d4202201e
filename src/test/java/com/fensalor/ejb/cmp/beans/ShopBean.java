/*
 * A stateless facade drives the Item, Category and Account entity beans through local homes looked
 * up in JNDI under java:ejb/<name>, and turns the results into strings or ints. Each call does a
 * fresh lookup, then creates the entity or finds it by primary key, and reads or changes it. An
 * item and a category are linked from two sides: through the category's items collection (putIn,
 * takeOut, itemsOf) and through the item's category field (moveTo, categoryOf). Lists of names are
 * sorted, so their output does not depend on the order the finder returns.
 */
package com.fensalor.ejb.cmp.beans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.Stateless;
import javax.naming.InitialContext;

/** Calls the entity beans through their local homes, each method in a transaction of its own. */
@Stateless
public class ShopBean implements Shop {
    /**
     * Builds a new InitialContext on every call, so no context is kept between calls; a name not
     * bound under java:ejb/ makes lookup throw a naming exception.
     */
    private static Object home(String name) throws Exception {
        return new InitialContext().lookup("java:ejb/" + name);
    }

    private static ItemHome items() throws Exception {
        return (ItemHome) home("Item");
    }

    private static CategoryHome categories() throws Exception {
        return (CategoryHome) home("Category");
    }

    public void addItem(int id, String name, int price, String note) throws Exception {
        items().create(id, name, price, note);
    }

    /**
     * Formats the item as name:price:note, so name "pen", price 3 and a null note give
     * "pen:3:null". An unknown id gives "none" instead of an exception.
     */
    public String item(int id) throws Exception {
        try {
            Item i = items().findByPrimaryKey(id);
            return i.getName() + ":" + i.getPrice() + ":" + i.getNote();
        } catch (ObjectNotFoundException e) {
            return "none";
        }
    }

    public void setPrice(int id, int price) throws Exception {
        // An unknown id lets the finder's exception propagate, unlike item, which catches
        // ObjectNotFoundException.
        items().findByPrimaryKey(id).setPrice(price);
    }

    public void removeItem(int id) throws Exception {
        items().findByPrimaryKey(id).remove();
    }

    public String findSome(String pattern, int low, int high) throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        // Ids keep the finder's order and are not sorted, for example "[3, 7]".
        for (Object o : items().findSome(pattern, low, high))
            ids.add(((Item) o).getId());
        return ids.toString();
    }

    public int maxPrice() throws Exception {
        return items().maxPrice();
    }

    public void findBroken(int low) throws Exception {
        items().findBroken(low);
    }

    public String holding(int id) throws Exception {
        // The item is found first, so an unknown id fails before the category finder runs.
        return names(categories().findHolding(items().findByPrimaryKey(id)));
    }

    public void addCategory(String name) throws Exception {
        categories().create(name);
    }

    public void putIn(int id, String category) throws Exception {
        // Changes the relationship from the category's items collection, while moveTo sets it from
        // the item's side.
        categories().findByPrimaryKey(category).getItems().add(items().findByPrimaryKey(id));
    }

    public void moveTo(int id, String category) throws Exception {
        items().findByPrimaryKey(id).setCategory(categories().findByPrimaryKey(category));
    }

    public boolean takeOut(int id, String category) throws Exception {
        // Returns the collection's remove result, which is false when the item was not in that
        // category.
        return categories().findByPrimaryKey(category).getItems().remove(items().findByPrimaryKey(id));
    }

    public String itemsOf(String category) throws Exception {
        List<String> names = new ArrayList<String>();
        for (Object o : categories().findByPrimaryKey(category).getItems())
            names.add(((Item) o).getName());
        Collections.sort(names);
        return names.toString();
    }

    public String categoryOf(int id) throws Exception {
        Category c = items().findByPrimaryKey(id).getCategory();
        // An item with no category gives null rather than a name.
        return c == null ? null : c.getName();
    }

    public int openAccount(String id, int balance) throws Exception {
        // Returns the balance read back from the created entity, not the argument passed in.
        return ((AccountHome) home("Account")).create(id, balance).getBalance();
    }

    public int deposit(String id, int amount) throws Exception {
        Account a = ((AccountHome) home("Account")).findByPrimaryKey(id);
        a.deposit(amount);
        // Reads the balance through the same reference after the deposit, so the new total is
        // returned.
        return a.getBalance();
    }

    public void closeAccount(String id) throws Exception {
        ((AccountHome) home("Account")).findByPrimaryKey(id).remove();
    }

    /**
     * Casts each element to Category, so the collection must hold only categories; an empty
     * collection gives "[]".
     */
    private static String names(Collection cs) {
        List<String> names = new ArrayList<String>();
        for (Object o : cs)
            names.add(((Category) o).getName());
        Collections.sort(names);
        return names.toString();
    }
}
