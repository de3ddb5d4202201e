package com.fensalor.security;

import java.io.Serializable;

/**
 * The Role represents a security role declared by an application
 * (security-role in the deployment descriptors).
 *
 */
public class Role implements Serializable {

    private String name;

    private String description;

    /**
     * Constructs a new Role object.
     *
     * @param name the role name.
     */
    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String toString() {
        return name;
    }
}
