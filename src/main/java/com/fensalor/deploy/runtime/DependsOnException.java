/*
 * An unchecked exception holding only a message, so callers need not declare it.
 */
package com.fensalor.deploy.runtime;

public class DependsOnException extends RuntimeException {
    public DependsOnException(String message) {
        super(message);
    }
}
