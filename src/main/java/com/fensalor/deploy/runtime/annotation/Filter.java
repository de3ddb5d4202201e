/*
 * Runtime-visible class annotation for a filter: a required name, plus optional URL patterns,
 * servlet names, init parameters and a dispatcher integer.
 */
package com.fensalor.deploy.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Filter {
    String name();
    String [] urlPatterns() default {};
    InitParameter[] initParameters() default {};
    String [] servletNames() default {};

    /**
     * Defaults to 15 when omitted.
     */
    int dispatcher() default 15;
}
