/*
 * Local business interface injected into AddServlet and implemented by AdderBean.
 */
package com.fensalor.ejb.web;

import javax.ejb.Local;

@Local
public interface Adder {
    int add(int a, int b);
}
