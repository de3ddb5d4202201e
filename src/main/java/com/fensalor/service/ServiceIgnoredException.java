/*
 * A checked exception that `Service.init` logs at debug level instead of error before rethrowing
 * it.
 */
package com.fensalor.service;

/**
 * 服务初始化被忽略时触发本异常。
 */
public class ServiceIgnoredException extends Exception {
    public ServiceIgnoredException() {
        super();
    }

    public ServiceIgnoredException(String message) {
        super(message);
    }
}
