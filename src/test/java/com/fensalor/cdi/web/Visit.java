/*
 * A fresh instance each request, so the first next always returns 1.
 */
package com.fensalor.cdi.web;

import javax.enterprise.context.RequestScoped;

@RequestScoped
public class Visit {
    private int count;

    public int next() {
        return ++count;
    }
}
