/*
 * Contract for turning a string into an encoded string, with failures reported as
 * InitialException.
 */
package com.fensalor.security.realm;

public interface Encoder {

    public String encode(String s) throws InitialException;
}
