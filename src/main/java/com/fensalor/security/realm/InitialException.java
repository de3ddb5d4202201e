/*
 * Checked exception raised when a provider or encoder cannot be set up; its constructors only pass
 * message and cause on to Exception.
 */
package com.fensalor.security.realm;

public class InitialException extends Exception {

    public InitialException() {
        super();
    }
    
    public InitialException(String msg) {
        super(msg);
    }
    
    public InitialException(Throwable cause) {
        super(cause);
    }
    
    public InitialException(String msg,Throwable cause) {
        super(msg,cause);
    }
}
