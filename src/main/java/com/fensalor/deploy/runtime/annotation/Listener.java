/*
 * Runtime-visible class annotation with no members, so only its presence on a class carries
 * meaning.
 */
package com.fensalor.deploy.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Listener {

}
