/*
 * Carries the cookie-config settings of a web module as boxed values, so a setting that was never
 * given stays null and can be told apart from false or zero.
 */
package com.fensalor.deploy.runtime;

/**
 * The session cookie-config of a web module. An unset property is null.
 */
public class CookieConfig {
    private String name;
    private String domain;
    private String path;
    private String comment;
    private Boolean httpOnly;
    private Boolean secure;
    /**
     * Null means no max-age was given, which is not the same as an explicit 0.
     */
    private Integer maxAge;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Boolean getHttpOnly() {
        return httpOnly;
    }

    /**
     * Reads null as false; getHttpOnly still returns null for callers that need to know whether
     * the setting was given at all.
     */
    public boolean isHttpOnly() {
        return httpOnly != null && httpOnly.booleanValue();
    }

    public void setHttpOnly(Boolean httpOnly) {
        this.httpOnly = httpOnly;
    }

    public Boolean getSecure() {
        return secure;
    }

    /**
     * Same rule as isHttpOnly: an unset value counts as not secure.
     */
    public boolean isSecure() {
        return secure != null && secure.booleanValue();
    }

    public void setSecure(Boolean secure) {
        this.secure = secure;
    }

    public Integer getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(Integer maxAge) {
        this.maxAge = maxAge;
    }
}
