/*
 * Holds the identity of a deployed module. Only the module ID is fixed at construction. Target,
 * parent and child links, web URL, JMX ObjectName and module type are filled in later through
 * setters and returned as stored.
 */
package com.fensalor.deploy.manager;

import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.management.ObjectName;

public class TargetModuleIDImpl implements TargetModuleID {
    private Target target;
    private String moduleID;
    private ObjectName objectName;
    private ModuleType moduleType;
    private TargetModuleID parentID;
    /**
     * The array is stored and returned exactly as given, and stays null until
     * setChildTargetModuleID is called.
     */
    private TargetModuleID[] childIDs;
    private String webURL;

    public TargetModuleIDImpl(String moduleID) {
        this.moduleID = moduleID;
    }

    @Override
    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    @Override
    public String getModuleID() {
        return moduleID;
    }

    @Override
    public TargetModuleID getParentTargetModuleID() {
        return parentID;
    }

    public void setParentTargetModuleID(TargetModuleID parentID) {
        this.parentID = parentID;
    }

    @Override
    public TargetModuleID[] getChildTargetModuleID() {
        return childIDs;
    }

    public void setChildTargetModuleID(TargetModuleID[] childIDs) {
        this.childIDs = childIDs;
    }

    @Override
    public String getWebURL() {
        return webURL;
    }

    public void setWebURL(String webURL) {
        this.webURL = webURL;
    }

    public ObjectName getModuleObjectName() {
        return objectName;
    }

    public void setModuleObjectName(ObjectName objectName) {
        this.objectName = objectName;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }

    public void setModuleType(ModuleType moduleType) {
        this.moduleType = moduleType;
    }

    @Override
    public String toString() {
        // The text is built from the ObjectName, not the module ID; with no ObjectName set it is
        // an empty string.
        return (objectName == null) ? "" : objectName.toString();
    }
}
