package com.fensalor.corba.rmi;

public class HelloException extends Exception {
    public HelloException(String message) {
        super(message);
    }
}
