/*
 * Local view of an account: read the balance, or add an amount to it.
 */
package com.fensalor.ejb.cmp.beans;

import javax.ejb.EJBLocalObject;

public interface Account extends EJBLocalObject {
    int getBalance();
    void deposit(int amount);
}
