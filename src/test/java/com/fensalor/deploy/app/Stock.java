/*
 * Local view the shop bean uses to take items from stock.
 */
package com.fensalor.deploy.app;

import javax.ejb.Local;

@Local
public interface Stock {
    String take(String item);
}
