/*
 * Checked exception reporting an invalid application or module, with an optional cause.
 */
package com.fensalor.deploy.runtime;

/**
 * 应用或模块无效异常。
 */
public class InvalidModuleException extends Exception {
    public InvalidModuleException(String msg) {
	super(msg);
    }

    public InvalidModuleException(String msg, Throwable t) {
	super(msg, t);
    }
}
