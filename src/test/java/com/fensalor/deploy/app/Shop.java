/*
 * Local view through which the web module's servlet orders an item.
 */
package com.fensalor.deploy.app;

import javax.ejb.Local;

@Local
public interface Shop {
    String order(String item);
}
