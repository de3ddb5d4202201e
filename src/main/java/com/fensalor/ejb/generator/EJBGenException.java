/*
 * Checked exception signalling failed EJB class generation, with an optional message.
 */
package com.fensalor.ejb.generator;

public class EJBGenException extends Exception {

    public EJBGenException() {
    }

    public EJBGenException(String s) {
        super(s);
    }
}
