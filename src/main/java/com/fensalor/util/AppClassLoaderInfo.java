/*
 * Records an application class loader's name together with its web-module children, keyed by each
 * child's context root; it holds the rest of ClassLoaderInfo's fields as well.
 */
package com.fensalor.util;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Map;

public class AppClassLoaderInfo extends ClassLoaderInfo {

    private String appName;
    private ConcurrentHashMap<String, WebClassLoaderInfo> webModuleChildren = new ConcurrentHashMap<String, WebClassLoaderInfo>();

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Returns the live concurrent map, not a copy, so callers see later additions.
     */
    public Map<String, WebClassLoaderInfo> getWebModuleChildren() {
        return webModuleChildren;
    }

    public void addWebModuleChild(WebClassLoaderInfo webInfo) {
        // putIfAbsent keeps the first child registered for a context root and silently ignores
        // later ones with the same root.
        webModuleChildren.putIfAbsent(webInfo.getContextRoot(), webInfo);
    }

    public WebClassLoaderInfo getWebModuleChild(String contentRoot) {
        return webModuleChildren.get(contentRoot);
    }
    
}
