/*
 * Stand-in for the outside JSF runtime's managed-bean annotation (org.operamasks.faces, which
 * can't be had). Plain: the JSF runtime itself is not here.
 */
package org.operamasks.faces.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ManagedBean {
    String name() default "";
    ManagedBeanScope scope() default ManagedBeanScope.REQUEST;
}
