/*
 * Pairs a JMX object name with the live object it refers to. The class name recorded in
 * `ObjectInstance` is taken from the object's runtime class, so a null instance fails in either
 * constructor.
 */
package com.fensalor.service;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class ServiceInstance
    extends ObjectInstance
{
    /**
     * This field is transient, so serialization drops the object reference, and `getInstance`
     * returns null on a deserialized copy.
     */
    private transient Object instance;

    public ServiceInstance(String objectName, Object instance)
        throws MalformedObjectNameException
    {
        super(objectName, instance.getClass().getName());
        this.instance = instance;
    }

    public ServiceInstance(ObjectName name, Object instance)
    {
        super(name, instance.getClass().getName());
        this.instance = instance;
    }

    /**
     * Returns the service instance
     */
    public Object getInstance()
    {
        return instance;
    }
}
