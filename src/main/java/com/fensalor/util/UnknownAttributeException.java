package com.fensalor.util;

/**
 * When the xml in the fensalor.conf can not be parsed as a wrong attribute,
 * will throw this exception.
 *
 */

public class UnknownAttributeException extends Exception {
    /**
     * Constructor for UnknownAttributeException.
     * @param message the error message
     */
    public UnknownAttributeException(String message) {
        super(message);
    }

    /**
     * Constructor for UnknownAttributeException.
     * @param cause the cause of the exception
     */
    public UnknownAttributeException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor for UnknownAttributeException.
     * @param message the error message
     * @param cause the cause of the exception
     */
    public UnknownAttributeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor for UnknownAttributeException.
     * @param element the name of the element
     * @param attribute one attribute in the element
     */
    public UnknownAttributeException(String element,
                                     String attribute) {
        // This builds a message naming both the attribute and the element. It differs from the
        // (String, Throwable) constructor only in the type of its second parameter, so passing a
        // literal null as the second argument is ambiguous at compile time.
        super("The attribute name'" + attribute +
              "' is not supported in " + element +
              ".Please check the fensalor.conf.");
    }
}
