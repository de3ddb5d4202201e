package com.fensalor.deploy.runtime;

/**
 * This interface defines the manage bean interface of message driven
 *  bean model property.
 */
public interface MessageDrivenBeanModelMBean extends EJBModelMBean {

  /**
   * Returns the method ready count.
   * @return the method ready count.
   */
  public long getMethodReadyCount();

  /**
   * Returns the message count.
   * @return the message count.
   */
  public long getMessageCount();
}
