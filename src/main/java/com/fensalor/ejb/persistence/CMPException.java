package com.fensalor.ejb.persistence;

/**
 * A fault in the container-managed persistence description of a bean.
 */
public class CMPException extends Exception {
    public CMPException(String message) {
        super(message);
    }
}
