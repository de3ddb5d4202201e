/*
 * Adapts a web component model to the servlet Registration view: name, class and init parameters
 * are read from the model, and new init parameters are written back into it. Each setter first
 * asks the web container to check its context initialization state. Existing parameters are never
 * overwritten.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;
import com.fensalor.web.container.WebContainer;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.servlet.Registration;

public class RegistrationImpl implements Registration
{
    protected WebComponentModel model;

    protected WebContainer webContainer;

    public RegistrationImpl(WebComponentModel model, WebContainer webContainer) {
        this.model = model;
        this.webContainer = webContainer;
    }

    public String getName() {
        return model.getName();
    }

    public String getClassName() {
        return model.getComponentClass();
    }

    public boolean setInitParameter(String name, String value) {
        webContainer.checkContextInitialized();
        return innerSetInitParameter(name, value);
    }

    /**
     * Shared by both setters: rejects null names or values, and returns false without touching the
     * model when the name is already present.
     */
    private boolean innerSetInitParameter(String name, String value) {
        if (name == null || value == null) {
            throw new IllegalArgumentException("The given name or value is null.");
        }
        if (model.getInitParameters().containsKey(name)) {
            return false;
        }
        model.addInitParameter(name, value);
        return true;
    }

    public String getInitParameter(String name) {
        return model.getInitParameter(name);
    }

    public Set<String> setInitParameters(Map<String,String> initParameters) {
        if (initParameters == null) {
            throw new IllegalArgumentException("Given initParameters is null.");
        }
        webContainer.checkContextInitialized();
        Set<String> conflict = Utils.newSet();
        // All keys are checked before any write, so one clashing key blocks the whole map; for
        // example, a model holding a given {a, b} returns {a} and b is not added.
        for (String key : initParameters.keySet()) {
            if (model.getInitParameters().containsKey(key)) {
                conflict.add(key);
            }
        }
        if (conflict.isEmpty()) {
            for (Map.Entry<String,String> entry : initParameters.entrySet()) {
                innerSetInitParameter(entry.getKey(), entry.getValue());
            }
        }
        return conflict;
    }

    public Map<String,String> getInitParameters() {
        return Collections.unmodifiableMap(model.getInitParameters());
    }
}
