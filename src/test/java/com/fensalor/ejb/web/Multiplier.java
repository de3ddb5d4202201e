package com.fensalor.ejb.web;

import javax.ejb.Stateless;

/** Issue 29, job 3: a stateless bean with only its no-interface view, called by MulServlet. */
@Stateless
public class Multiplier {
    public int mul(int a, int b) {
        return a * b;
    }
}
