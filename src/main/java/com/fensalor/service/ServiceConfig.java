package com.fensalor.service;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

/**
 * 一个服务的配置, 对应服务配置文件中的一个SERVICE元素: 类名, 类路径, 对象名, 描述,
 * 构造参数(ARG)和属性(ATTRIBUTE).
 */
public class ServiceConfig {
    private URL documentURL;
    private String className;
    private String classPath;
    private String name;
    private String description;
    private List<String> argumentTypes = new ArrayList<String>();
    private List<Object> argumentValues = new ArrayList<Object>();
    // Kept in document order, since the attributes are written back in this order.
    private Map<String, String> attributes = new LinkedHashMap<String, String>();
    private ObjectName objectName;

    /**
     * @param documentURL the document the service is described in (null if none)
     */
    public ServiceConfig(URL documentURL) {
        this.documentURL = documentURL;
    }

    public URL getDocumentURL() {
        return documentURL;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassPath() {
        return classPath;
    }

    public void setClassPath(String classPath) {
        this.classPath = classPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Adds a constructor argument: its type name and its value (text as read from the document,
     * or an object).
     */
    public void addArgument(String type, Object value) {
        argumentTypes.add(type);
        argumentValues.add(value);
    }

    public List<String> getArgumentTypes() {
        return argumentTypes;
    }

    public List<Object> getArgumentValues() {
        return argumentValues;
    }

    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    public void setObjectName(ObjectName objectName) {
        this.objectName = objectName;
    }
}
