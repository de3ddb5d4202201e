/*
 * Holds three parallel JNDI name prefixes (global, application and module) and derives longer
 * names from them. append works on a clone, so the receiver's fields are left unchanged.
 */
package com.fensalor.deploy.runtime;

public class PortableJndiNames implements Cloneable
{
    public String globalName;

    public String appName;

    public String moduleName;

    public PortableJndiNames() {
    }

    public PortableJndiNames append(String name) {
        PortableJndiNames pjn = clone();
        pjn.globalName = pjn.globalName + name;
        pjn.appName = pjn.appName + name;
        pjn.moduleName = pjn.moduleName + name;
        return pjn;
    }

    @Override
    public PortableJndiNames clone() {
        try {
            return (PortableJndiNames) super.clone();
        } catch (CloneNotSupportedException ex) {
            // impossible
            throw new InternalError();
        }
    }
}
