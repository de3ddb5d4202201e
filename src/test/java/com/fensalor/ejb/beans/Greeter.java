/*
 * Remote business view: a greeting, int addition, and a flag-chosen failing call.
 */
package com.fensalor.ejb.beans;

import javax.ejb.Remote;

@Remote
public interface Greeter {
    String greet(String name);
    int add(int a, int b);
    void fail(boolean system) throws Refused;
}
