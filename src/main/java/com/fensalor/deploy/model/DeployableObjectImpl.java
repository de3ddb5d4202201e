/*
 * Holds one module's descriptor root, type and optional class loader, and answers descriptor
 * queries by delegating them to the root.
 */
package com.fensalor.deploy.model;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.enterprise.deploy.model.DDBean;
import javax.enterprise.deploy.model.DDBeanRoot;
import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.model.exceptions.DDBeanCreateException;
import javax.enterprise.deploy.shared.ModuleType;

public class DeployableObjectImpl implements DeployableObject {
    protected ModuleType type;
    protected DDBeanRootImpl root;
    protected ClassLoader loader;

    DeployableObjectImpl(ModuleType type, DDBeanRootImpl root,
            ClassLoader loader) {
        this.type = type;
        this.root = root;
        this.loader = loader;
        // Registers this object with the root, so a null root fails here with a
        // NullPointerException.
        root.setDeployableObject(this);
    }

    public ModuleType getType() {
        return type;
    }

    public DDBeanRoot getDDBeanRoot() {
        return root;
    }

    public DDBeanRoot getDDBeanRoot(String filePath)
            throws FileNotFoundException, DDBeanCreateException {
        throw new DDBeanCreateException();
    }

    public DDBean[] getChildBean(String xpath) {
        return root.getChildBean(xpath);
    }

    public String[] getText(String xpath) {
        return root.getText(xpath);
    }

    public String getModuleDTDVersion() {
        return null;
    }

    public Enumeration entries() {
        return null;
    }

    /**
     * Resolves a class through the attached loader and returns null both when no loader is set and
     * when the class is not found, so callers cannot tell the two cases apart.
     */
    public Class getClassFromScope(String name) {
        if (loader == null) {
            return null;
        }
        try {
            return loader.loadClass(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public InputStream getEntry(String name) {
        return null;
    }

    public ClassLoader getClassLoader() {
        return loader;
    }

    /**
     * Replacing the loader affects only later getClassFromScope calls.
     */
    public void setClassLoader(ClassLoader loader) {
        this.loader = loader;
    }
}
