/*
 * A JMX notification whose type constants name the five lifecycle states; `Service` sends it on
 * each state change, with itself as source and a rising sequence number.
 */
package com.fensalor.service;

import javax.management.Notification;

/**
 * service控制命令通知
 */
public class ServiceControlNotification extends Notification {
    public static final String STARTING_NOTIFICATION = "j2ee.state.starting";
    public static final String RUNNING_NOTIFICATION = "j2ee.state.running";
    public static final String STOPPING_NOTIFICATION = "j2ee.state.stopping";
    public static final String STOPPED_NOTIFICATION = "j2ee.state.stopped";
    public static final String FAILED_NOTIFICATION = "j2ee.state.failed";

    public ServiceControlNotification(String type, Object source, long sequenceNumber) {
        super(type, source, sequenceNumber);
    }
}
