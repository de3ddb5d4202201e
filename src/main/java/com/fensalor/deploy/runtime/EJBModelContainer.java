package com.fensalor.deploy.runtime;

/**
 * Registers EJB models and looks them up by name or as a list.
 */
public interface EJBModelContainer {
    public boolean addEjb(EJBModel ejb);
    public EJBModel getEjb(String name);
    public EJBModel[] getEjbList();
}
