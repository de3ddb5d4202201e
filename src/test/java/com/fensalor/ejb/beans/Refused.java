package com.fensalor.ejb.beans;

/** An application exception: it does not roll the transaction back. */
public class Refused extends Exception {
}
