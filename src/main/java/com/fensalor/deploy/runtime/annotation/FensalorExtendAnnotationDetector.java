/*
 * Declares interest in the three extension annotations by name, then passes every class the base
 * detector reports for them to FensalorDefineAnnotationProcessor.discoverClass, together with the
 * module being built.
 */
package com.fensalor.deploy.runtime.annotation;

import com.fensalor.deploy.runtime.AbstractWebModuleDetector;
import com.fensalor.deploy.runtime.FensalorDefineAnnotationProcessor;
import com.fensalor.deploy.runtime.WebModule;

/**
 * Detect Fensalor Extension annotation : Servlet(com.fensalor.deploy.runtime.annotation.Servlet),
 * Listener (com.fensalor.deploy.runtime.annotation.Listener), Filter (com.fensalor.deploy.runtime.annotation.Filter)
 *
 */
public class FensalorExtendAnnotationDetector extends AbstractWebModuleDetector {

    @Override
    public String[] interestedAnnotations() {
        // These are plain strings, so each must match an annotation's fully qualified name
        // exactly.
        return new String[]{"com.fensalor.deploy.runtime.annotation.Filter",
                            "com.fensalor.deploy.runtime.annotation.Listener",
                            "com.fensalor.deploy.runtime.annotation.Servlet"};
    }

    public void discover(WebModule module) {
        // If no classes are reported, nothing is registered on the module.
        for(Class clazz : getSatisfactoryClasses()) {
            FensalorDefineAnnotationProcessor.discoverClass(module, clazz);
        }
    }

}
