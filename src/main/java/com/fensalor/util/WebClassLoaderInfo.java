package com.fensalor.util;

/**
 * The class loader of a web module, with its application and context root.
 */
public class WebClassLoaderInfo extends ClassLoaderInfo {

    private String appName;
    private String contextRoot;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getContextRoot() {
        return contextRoot;
    }

    public void setContextRoot(String contextRoot) {
        this.contextRoot = contextRoot;
    }
}
