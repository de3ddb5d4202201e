/*
 * One instance for the whole application, so count rises across all requests.
 */
package com.fensalor.cdi.web;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class Counter {
    private int count;

    public int next() {
        return ++count;
    }
}
