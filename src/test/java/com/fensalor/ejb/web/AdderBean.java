package com.fensalor.ejb.web;

import javax.ejb.Stateless;

/** Issue 14, job 1: a stateless bean with a local business view, called by AddServlet. */
@Stateless
public class AdderBean implements Adder {
    public int add(int a, int b) {
        return a + b;
    }
}
