package com.fensalor.deploy.runtime;

/**
 * This {@link DeploymentException} is thrown when a deployment
 * error occurs.
 *
 */
public class DeploymentException extends Exception {

    /**
     * Checked, so callers must catch or declare every deployment failure.
     */
    public DeploymentException() {
        super();
    }

    public DeploymentException(String message) {
        super(message);
    }

    public DeploymentException(String message, Throwable cause) {
        super(message, cause);
    }
}
