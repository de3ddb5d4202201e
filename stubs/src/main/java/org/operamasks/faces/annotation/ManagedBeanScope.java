/*
 * Stand-in for the outside JSF runtime's managed-bean scopes (org.operamasks.faces, which can't
 * be had). Plain: the JSF runtime itself is not here.
 */
package org.operamasks.faces.annotation;

public enum ManagedBeanScope {
    NONE, REQUEST, SESSION, APPLICATION
}
