package com.fensalor.deploy.runtime;

/**
 * A reference of a descriptor that names its target through a link (ejb-link,
 * message-destination-link, ...), resolved against the modules of the application.
 */
public interface Resolveable {
    /**
     * The link, "path#name" or "name"; null when there is none.
     */
    String getLink();

    /**
     * Resolves the reference against the named object of the given module; false when the
     * module has no such object.
     */
    boolean resolve(J2EEModule module, String name);
}
