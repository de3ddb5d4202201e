/*
 * Runtime-visible class annotation for a servlet with a required name and a single urlPattern.
 * loadOnStartup defaults to 0 and initParameters to empty.
 */
package com.fensalor.deploy.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Servlet {
    String name();
    String urlPattern();

    int loadOnStartup() default 0;
    InitParameter[] initParameters() default {};
}
