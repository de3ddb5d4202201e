/*
 * Records one dependency of an owning session bean on another bean, and resolves it against an EJB
 * module container by a given name. resolve caches the bean it finds in referent, so later calls
 * return true at once; isResolved and getReferent read that cache. Equality and hashing use only
 * link and owner, never referent, so a descriptor keeps the same hash before and after it is
 * resolved.
 */
package com.fensalor.deploy.runtime;

/**
 * Defines the dependencies on the singleton session beans.
 *
 */
public class DependsOnDesc implements Resolveable {
    private String link;
    private SessionBeanModel referent;
    private SessionBeanModel owner;

    public DependsOnDesc(SessionBeanModel owner, String link) {
        this.owner = owner;
        this.link = link;
    }

	public String getLink() {
        return link;
    }

    public boolean isResolved() {
        return referent != null;
    }

    /**
     * Returns false when the container is not an EJBModelContainer or holds no bean named
     * otherName, which leaves the descriptor unresolved so it can be tried again. A bean that is
     * found but is not a singleton session bean throws IllegalArgumentException instead.
     */
    public boolean resolve(J2EEModule container, String otherName) {
        if (referent != null) {
            return true;
        }
        if (!(container instanceof EJBModelContainer)) {
            return false;
        }
        EJBModel other = ((EJBModelContainer)container).getEjb(otherName);
        if (other != null) {
            if (other instanceof SessionBeanModel && ((SessionBeanModel)other).isSingleton()) {
                 referent = (SessionBeanModel)other;
                 return true;
            } else {
                throw new IllegalArgumentException("Singleton Bean " + owner.getName() + " depends on " + other.getName() + " which is" +
                                                   " not a singleton bean");
            }
        } else {
            return false;
        }
    }

    public SessionBeanModel getReferent() {
        return referent;
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((link == null) ? 0 : link.hashCode());
        result = prime * result + ((owner == null) ? 0 : owner.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        DependsOnDesc other = (DependsOnDesc)obj;
        if (link == null) {
            if (other.link != null) return false;
        } else if (!link.equals(other.link)) return false;
        if (owner == null) {
            if (other.owner != null) return false;
        } else if (!owner.equals(other.owner)) return false;
        return true;
    }
}
