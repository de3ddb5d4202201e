/*
 * Describes one deployment target by name and description; the server's object name is attached
 * later through setObjectName, and toString returns the name alone.
 */
package com.fensalor.deploy.manager;

import java.io.Serializable;

import javax.enterprise.deploy.spi.Target;
import javax.management.ObjectName;

/**
 * A deployment target: a server, known by the object name of its J2EEServer MBean.
 */
public class TargetImpl implements Target, Serializable {
    private String name;
    private String description;
    /**
     * Not set by the constructor; null until setObjectName is called.
     */
    private ObjectName objectName;

    public TargetImpl(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    public void setObjectName(ObjectName objectName) {
        this.objectName = objectName;
    }

    public String toString() {
        return name;
    }
}
