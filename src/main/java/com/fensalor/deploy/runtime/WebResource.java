package com.fensalor.deploy.runtime;

/**
 * A web-resource-collection: URL patterns, and the HTTP methods they are constrained for
 * (listed, or all but the omitted ones).
 */
public class WebResource {
    private static final String[] NONE = new String[0];

    private String name;
    private String[] urlPatterns = NONE;
    private String[] httpMethods = NONE;
    private String[] httpMethodOmissions = NONE;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getUrlPatterns() {
        return urlPatterns;
    }

    public void setUrlPatterns(String[] urlPatterns) {
        this.urlPatterns = urlPatterns;
    }

    public String[] getHttpMethods() {
        return httpMethods;
    }

    public void setHttpMethods(String[] httpMethods) {
        this.httpMethods = httpMethods;
    }

    public String[] getHttpMethodOmissions() {
        return httpMethodOmissions;
    }

    public void setHttpMethodOmissions(String[] httpMethodOmissions) {
        this.httpMethodOmissions = httpMethodOmissions;
    }

    /**
     * The methods the constraint applies to. With omissions, isOmit[0] is set and the omitted
     * methods are returned (the constraint covers all others); else the listed methods, where
     * none means all.
     */
    public String[] getResultHttpMethods(boolean[] isOmit) {
        if (httpMethodOmissions != null && httpMethodOmissions.length > 0) {
            isOmit[0] = true;
            return httpMethodOmissions;
        }
        isOmit[0] = false;
        return httpMethods;
    }
}
