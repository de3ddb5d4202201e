/*
 * Remote operations the test drives for items, categories and accounts; several return text that
 * the test compares with expected strings.
 */
package com.fensalor.ejb.cmp.beans;

import javax.ejb.Remote;

/** The session facade the test calls over IIOP; the entity beans have local views only. */
@Remote
public interface Shop {
    void addItem(int id, String name, int price, String note) throws Exception;
    /**
     * The test expects "name:price:note", such as "pear:10:null", and "none" once the item is
     * removed.
     */
    String item(int id) throws Exception;
    void setPrice(int id, int price) throws Exception;
    void removeItem(int id) throws Exception;
    /**
     * The test expects ids in list form, such as "[2, 1]".
     */
    String findSome(String pattern, int low, int high) throws Exception;
    int maxPrice() throws Exception;
    void findBroken(int low) throws Exception;
    String holding(int id) throws Exception;
    void addCategory(String name) throws Exception;
    void putIn(int id, String category) throws Exception;
    void moveTo(int id, String category) throws Exception;
    /**
     * The test expects false when the item sits in another category.
     */
    boolean takeOut(int id, String category) throws Exception;
    String itemsOf(String category) throws Exception;
    String categoryOf(int id) throws Exception;
    int openAccount(String id, int balance) throws Exception;
    /**
     * The test expects the new balance: opening with 100 and then depositing 25 gives 125.
     */
    int deposit(String id, int amount) throws Exception;
    void closeAccount(String id) throws Exception;
}
