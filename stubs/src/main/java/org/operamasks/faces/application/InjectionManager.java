/*
 * Stand-in for the outside JSF runtime's injection hook (org.operamasks.faces.application, which
 * can't be had). Plain: the JSF runtime itself is not here.
 */
package org.operamasks.faces.application;

public interface InjectionManager {
    void inject(Object component);
    void invokePostConstruct(Object component);
    void invokePreDestroy(Object component);
}
