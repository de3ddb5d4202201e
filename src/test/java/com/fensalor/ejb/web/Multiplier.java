package com.fensalor.ejb.web;

import javax.ejb.Stateless;

/** A stateless bean with only its no-interface view, called by MulServlet. */
@Stateless
public class Multiplier {
    public int mul(int a, int b) {
        return a * b;
    }
}
