package com.fensalor.ejb.web;

import javax.ejb.Stateless;

/** A stateless bean with a local business view, called by AddServlet. */
@Stateless
public class AdderBean implements Adder {
    public int add(int a, int b) {
        return a + b;
    }
}
