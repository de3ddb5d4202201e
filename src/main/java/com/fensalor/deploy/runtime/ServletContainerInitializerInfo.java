/*
 * Wraps a ServletContainerInitializer together with a detector built from its HandlesTypes
 * annotation. The constructor sorts each listed class into annotation, interface or superclass
 * names. The detector reports those three sets as the annotations, interfaces and superclasses it
 * is interested in. Without the annotation the detector stays null.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.annotation.HandlesTypes;

public class ServletContainerInitializerInfo {
    private ServletContainerInitializer initializer;

    private IWebModuleDetector detector;

    public ServletContainerInitializerInfo(ServletContainerInitializer initializer) {
        this.initializer = initializer;
        HandlesTypes ht = initializer.getClass().getAnnotation(HandlesTypes.class);
        if (ht != null) {
            Class<?>[] classes = ht.value();
            if (classes != null) {
                final Set<String> annos = Utils.newSet();
                final Set<String> clses = Utils.newSet();
                final Set<String> intfs = Utils.newSet();
                for (Class<?> cls : classes) {
                    String name = cls.getName();
                    // Annotations are tested before interfaces because isInterface is also true
                    // for annotation types, so this order keeps them out of the interface set.
                    if (cls.isAnnotation()) {
                        annos.add(name);
                    } else if (cls.isInterface()) {
                        intfs.add(name);
                    } else {
                        clses.add(name);
                    }
                }
                detector = new AbstractWebModuleDetector() {
                    public String[] interestedAnnotations() {
                        return annos.toArray(new String[0]);
                    }
                    public String[] interestedSuperClasses() {
                        return clses.toArray(new String[0]);
                    }
                    public String[] interestedInterfaces() {
                        return intfs.toArray(new String[0]);
                    }
                };
            }
        }
    }

    public ServletContainerInitializer getInitializer() {
        return initializer;
    }

    public IWebModuleDetector getDetector() {
        return detector;
    }
}
