package com.fensalor.deploy.runtime;

/**
 * The management interface for the model of a session bean.
 */
public interface SessionBeanModelMBean extends EJBModelMBean {

    /**
     * Returns the number of instances in the method-ready state.
     */
    long getMethodReadyCount();

    /**
     * Returns the number of instances in the method-passive state.
     * Always returns zero for a stateless session bean.
     */
    long getPassiveCount();
}
