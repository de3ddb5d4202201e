/*
 * Holds the settings common to a web component model: names, description, class name, endpoint
 * implementation, init parameters, an optional async flag and an optional component instance, all
 * tied to the parent WebModule given at construction. The annotation detector reads these values
 * through the getters and fills them in through the setters. A null value means the value was
 * never set, so values that are already there can be kept.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.management.J2EEManagedObject;
import com.fensalor.util.EmptyEnumerator;
import com.fensalor.util.Utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.management.ObjectName;

/**
 * Servlet与Filter的共同持久化信息。
 *
 * @param <ComponentType> 组件实例的类型
 */
public abstract class WebComponentModel<ComponentType> extends J2EEManagedObject implements WebComponentModelMBean, Cloneable {

    private WebModule module;

    private String name;
    private String displayName;
    private String description;
    private String className;
    private String endpointImpl;
    private Map<String, String> initParams;

    /**
     * 用于程序注册Servlet/Filter时保存对象实例的引用。
     */
    private ComponentType instance;

    /**
     * Null means no value was given; isAsyncSupported reads null as false, while getAsyncSupported
     * lets callers tell an unset flag from an explicit false.
     */
    private Boolean asyncSupported = null;

    /**
     * Create a new WebComponentModel object.
     *
     * @param module the parent WebModule.
     */
    public WebComponentModel(WebModule module) {
        this.module = module;
    }

    /**
     * Create a new WebComponentModel object.
     *
     * @param module the parent WebModule.
     * @param model the model to copy from.
     */
    public WebComponentModel(WebModule module, WebComponentModel model) {
    	// Copies the descriptive fields and the init parameter map reference, so both models share
    	// one map when the source already has one; asyncSupported and instance are not copied and
    	// stay null.
    	this.module = module;
    	this.name = model.name;
    	this.displayName = model.displayName;
    	this.description = model.description;
    	this.className = model.className;
    	this.endpointImpl = model.endpointImpl;
    	this.initParams = model.initParams;
    }

    /**
     * Create a new WebComponentModel object.
     *
     * @param module the parent WebModule.
     * @param name the component name.
     * @param className the component class name.
     */
    public WebComponentModel(WebModule module, String name, String className) {
        this.module = module;
        this.name = name;
        this.className = className;
    }

    public WebModule getModule() {
        return module;
    }

    // MBean Attributes ...
    
    @Override
    public ObjectName getParent() {
        return module.objectName();
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    void setDescription(String desc) {
        this.description = desc;
    }

    public String getComponentClass() {
        return className;
    }

    public void setComponentClass(String className) {
        this.className = className;
    }

    public String getEndpointImpl() {
        return endpointImpl;
    }

    public void setEndpointImpl(String endpointImpl) {
        this.endpointImpl = endpointImpl;
    }

    /**
     * Returns null both when no parameter was ever added and when the key is absent.
     */
    public String getInitParameter(String key) {
        if (initParams == null)
            return null;
        return initParams.get(key);
    }

    public Enumeration getInitParameterNames() {
        if (initParams == null)
            return EmptyEnumerator.EMPTY;
        return Collections.enumeration(initParams.keySet());
    }

    /**
     * 返回初始化参数的只读视图。
     */
    public Map<String, String> getInitParameters() {
        // The view reflects later additions to an existing map, but the empty map returned before
        // the first addInitParameter does not, because that call creates a new map.
        if (initParams == null)
            return Collections.emptyMap();
        return Collections.unmodifiableMap(initParams);
    }

    /**
     * Creates the map on first use; adding a name that already exists replaces its value.
     */
    public void addInitParameter(String name, String value) {
        if (initParams == null)
            initParams = Utils.<String,String>newMap();
        initParams.put(name, value);
    }

    public Boolean getAsyncSupported() {
        return asyncSupported;
    }

    public boolean isAsyncSupported() {
        return asyncSupported != null && asyncSupported;
    }

    public void setAsyncSupported(Boolean asyncSupported) {
        this.asyncSupported = asyncSupported;
    }

    public ComponentType getInstance() {
        return instance;
    }

    public void setInstance(ComponentType instance) {
        this.instance = instance;
    }

}
