/*
 * Stand-in for the outside JSF runtime's managed-bean factory (org.operamasks.faces.application,
 * which can't be had). Plain: the JSF runtime itself is not here.
 */
package org.operamasks.faces.application;

import javax.faces.context.FacesContext;

import org.operamasks.faces.annotation.ManagedBeanScope;
import org.operamasks.faces.config.ManagedBean;

public interface ManagedBeanFactory {
    ManagedBean getConfig();
    String getName();
    String getClassName();
    ManagedBeanScope getScope();
    Object createBean(FacesContext context);
    Object populateBean(Object bean);
    void destroyBean(Object bean);
}
