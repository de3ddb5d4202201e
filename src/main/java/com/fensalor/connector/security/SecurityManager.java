package com.fensalor.connector.security;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

/**
 * Gives the connection manager the subject for container-managed
 * sign-on to a resource.
 */
public interface SecurityManager {

    /**
     * Returns the subject to sign on with, or null when no resource
     * principal applies to the caller.
     */
    Subject getSubject(ManagedConnectionFactory mcf, ConnectionRequestInfo cxRequestInfo)
        throws ResourceException;
}
