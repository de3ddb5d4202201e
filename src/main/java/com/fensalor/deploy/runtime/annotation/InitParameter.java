/*
 * Name and value pair used in the initParameters arrays of Filter and Servlet.
 */
package com.fensalor.deploy.runtime.annotation;

public @interface InitParameter {
    String name();
    String value();
}
