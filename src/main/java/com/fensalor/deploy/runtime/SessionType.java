package com.fensalor.deploy.runtime;

/**
 * The EJB session type.
 */
public enum SessionType {

    /**
     * A singleton session bean.
     */
    Singleton,

    /**
     * A stateful session bean.
     */
    Stateful,

    /**
     * A stateless session bean.
     */
    Stateless;
}
