/*
 * Base detector whose three interest queries all return null, leaving subclasses to override the
 * ones they need, and which keeps the set of matching classes exactly as the setter received it
 * for the getter to return.
 */
package com.fensalor.deploy.runtime;

import java.util.Set;

public abstract class AbstractWebModuleDetector implements IWebModuleDetector {

    private Set<Class<?>> classes;

    public String[] interestedAnnotations() {
        return null;
    }

    public String[] interestedSuperClasses() {
        return null;
    }

    public String[] interestedInterfaces() {
        return null;
    }

    public Set<Class<?>> getSatisfactoryClasses() {
        return this.classes;
    }

    public void setSatisfactoryClasses(Set<Class<?>> classes) {
        this.classes = classes;
    }
}
