package com.fensalor.deploy.runtime;

/**
 * A servlet-mapping: a URL pattern and the servlet it leads to.
 */
public class ServletMapping {
    private String servletName;
    private String urlPattern;

    public ServletMapping(String servletName, String urlPattern) {
        this.servletName = servletName;
        this.urlPattern = urlPattern;
    }

    public String getServletName() {
        return servletName;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    public String toString() {
        return urlPattern + " -> " + servletName;
    }
}
