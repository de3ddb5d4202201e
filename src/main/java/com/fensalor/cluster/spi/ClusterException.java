/*
 * Checked exception for cluster operations that can fail, carrying an optional message and an
 * optional wrapped cause.
 */
package com.fensalor.cluster.spi;

public class ClusterException extends Exception {

    public ClusterException() {
    }

    public ClusterException(String message) {
        super(message);
    }

    public ClusterException(Throwable cause) {
        super(cause);
    }

    public ClusterException(String message, Throwable cause) {
        super(message, cause);
    }
}
