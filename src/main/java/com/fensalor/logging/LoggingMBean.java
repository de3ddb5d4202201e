/*
 * Management view of loggers: lists names and reads or sets levels.
 */
package com.fensalor.logging;

public interface LoggingMBean {
    String[] getLoggerNames();
    String getLoggerLevel(String loggerName);
    void setLoggerLevel(String loggerName, String levelName);
}
