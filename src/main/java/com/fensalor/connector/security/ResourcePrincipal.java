package com.fensalor.connector.security;

import java.security.Principal;

/**
 * A principal holding the user name and password used to access a resource.
 */
public final class ResourcePrincipal implements Principal {
    private final String userName;
    private final String password;

    /**
     * Either value may be null; hashCode and equals allow for this.
     */
    public ResourcePrincipal(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    /**
     * Returns a hash code for this object.
     */
    public int hashCode() {
        // Sum of both string hashes, with null counting as 0, consistent with equals. For example,
        // ("a", null) hashes to 97.
        int hashcode = 0;

        if (userName != null)
            hashcode += userName.hashCode();
        if (password != null)
            hashcode += password.hashCode();
        return hashcode;
    }

    /**
     * Returns a string representation of this object
     */
    public String toString() {
        return userName;
    }

    public String getName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Equal only to another ResourcePrincipal with the same name and password. A null field
     * matches only null.
     */
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (! (o instanceof ResourcePrincipal))
            return false;
        ResourcePrincipal p = (ResourcePrincipal) o;
        // according to Principal.equals()
        return isEqual(userName, p.userName) &&
               isEqual(password, p.password);
    }

    /**
     * Compares two objects for equality. Returns <code>true</code> if the objects
     * are equal, or both are <code>null</code>.
     * 
     * @param o1 the first object to compare.
     * @param o2 the second object to compare.
     * @return true if the two objects are equal or both are null.
     */
    private boolean isEqual(Object o1, Object o2) {
        return (o1 == null ? o2 == null : o1.equals(o2));
    }
}
