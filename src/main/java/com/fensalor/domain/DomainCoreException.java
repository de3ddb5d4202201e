package com.fensalor.domain;

/**
 * The general Exception for other exception used by DomainManage.
 *
 * @see java.lang.Exception
 */
public class DomainCoreException extends Exception {

	/** Default serial version UID for Serializable interface. */
	private static final long serialVersionUID = -425896547854121255L;

	/**
     * Construct a DomainCoreException with null as its detail message.
     */
    public DomainCoreException() {
    }

    /**
     * Construct a DomainCoreException with the specified detail message.
     *
     * @param msg the detail message.
     */
    public DomainCoreException(String msg) {
        // A null message behaves as in Exception itself.
        super(msg);
    }

    /**
     * Construct a DomainCoreException with the detail message and a name.
     *
     * @param msg the detail message.
     * @param name the name.
     */
    public DomainCoreException(String msg, String name) {
        // The name is prefixed to the message: msg "not found" with name "s1" gives "[name: s1]:
        // not found".
        super("[name: "+name+"]: "+msg);
    }

    /**
     * Construct a DomainCoreException with the specified detail message
     * and cause.
     *
     * @param msg the detail message.
     * @param cause the cause.
     */
    public DomainCoreException(String msg, Throwable cause) {
        // Keeps the cause, so the original stack trace stays reachable.
        super(msg,cause);
    }

}
