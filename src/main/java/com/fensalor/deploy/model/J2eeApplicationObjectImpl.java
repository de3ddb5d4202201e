/*
 * Models an EAR as its own descriptor root plus a map from module URI to the non-EAR
 * DeployableObjects it contains. Queries by module type scan that map and merge the results from
 * each matching module. Listener registration is forwarded to each matching module's descriptor
 * root at the time of the call.
 */
package com.fensalor.deploy.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import javax.enterprise.deploy.model.DDBean;
import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.model.J2eeApplicationObject;
import javax.enterprise.deploy.model.XpathListener;
import javax.enterprise.deploy.shared.ModuleType;

public class J2eeApplicationObjectImpl extends DeployableObjectImpl
        implements J2eeApplicationObject {
    /**
     * Keyed by the module URI as written in the application descriptor; being a HashMap, every
     * iteration order below is unspecified.
     */
    private HashMap<String, DeployableObject> modules;

    J2eeApplicationObjectImpl(DDBeanRootImpl root, ClassLoader loader) {
        super(ModuleType.EAR, root, loader);
        modules = new HashMap<String, DeployableObject>();
    }

    /**
     * Nested EARs are refused, and a URI already present throws IllegalStateException rather than
     * replacing the existing module.
     */
    public void addDeployableObject(String uri, DeployableObject dobj) {
        if (dobj.getType() == ModuleType.EAR) {
            throw new IllegalArgumentException(
                    "Cannot add an EAR to the J2EE application object");
        }
        if (getDeployableObject(uri) != null) {
            throw new IllegalStateException("Deployable module already exist");
        }
        modules.put(uri, dobj);
    }

    public void removeDeployableObject(String uri) {
        modules.remove(uri);
    }

    public DeployableObject getDeployableObject(String uri) {
        return modules.get(uri);
    }

    /**
     * Returns null, not an empty array, when no module has the type; types are compared by
     * identity.
     */
    public DeployableObject[] getDeployableObjects(ModuleType type) {
        Collection<DeployableObject> values = modules.values();
        ArrayList<DeployableObject> list = new ArrayList<DeployableObject>();
        for (DeployableObject dobj: values) {
            if (dobj.getType() == type) {
                list.add(dobj);
            }
        }
        if (list.isEmpty()) {
            return null;
        }
        DeployableObject[] dobjs = new DeployableObject[list.size()];
        list.toArray(dobjs);
        return dobjs;
    }

    /**
     * Unlike the typed query, this returns an empty array when no modules were added.
     */
    public DeployableObject[] getDeployableObjects() {
        DeployableObject[] dobjs = new DeployableObject[modules.size()];
        modules.values().toArray(dobjs);
        return dobjs;
    }

    /**
     * Checks each key's module type with a second map lookup and, as with the typed module query,
     * returns null when none match.
     */
    public String[] getModuleUris(ModuleType type) {
        Collection<String> uris = modules.keySet();
        ArrayList<String> list = new ArrayList<String>();
        for (String uri : uris) {
            if (modules.get(uri).getType() == type) {
                list.add(uri);
            }
        }
        if (list.isEmpty()) {
            return null;
        }
        String[] ret = new String[list.size()];
        list.toArray(ret);
        return ret;
    }

    public String[] getModuleUris() {
        String[] uris = new String[modules.size()];
        modules.keySet().toArray(uris);
        return uris;
    }

    /**
     * Concatenates each matching module's child beans; a module returning null contributes
     * nothing, and an overall empty result comes back as null.
     */
    public DDBean[] getChildBean(ModuleType type, String xpath) {
        ArrayList<DDBean> list = new ArrayList<DDBean>();
        for (DeployableObject dobj : modules.values()) {
            if (dobj.getType() != type) {
                continue;
            }
            DDBean[] beans = dobj.getChildBean(xpath);
            if (beans != null) {
                list.addAll(Arrays.asList(beans));
            }
        }
        if (list.isEmpty()) {
            return null;
        }
        DDBean[] ret = new DDBean[list.size()];
        list.toArray(ret);
        return ret;
    }

    public String[] getText(ModuleType type, String xpath) {
        ArrayList<String> list = new ArrayList<String>();
        for (DeployableObject dobj : modules.values()) {
            if (dobj.getType() != type) {
                continue;
            }
            String[] txts = dobj.getText(xpath);
            if (txts != null) {
                list.addAll(Arrays.asList(txts));
            }
        }
        if (list.isEmpty()) {
            return null;
        }
        String[] ret = new String[list.size()];
        list.toArray(ret);
        return ret;
    }

    /**
     * Only modules present now get the listener; modules added afterwards are not subscribed, and
     * a type with no modules registers nothing.
     */
    public void addXpathListener(ModuleType type, String xpath,
            XpathListener listener) {
        for (DeployableObject dobj : modules.values()) {
            if (dobj.getType() != type) {
                continue;
            }
            dobj.getDDBeanRoot().addXpathListener(xpath, listener);
        }
    }

    /**
     * Removal walks the same type filter, so it reaches only modules currently in the map.
     */
    public void removeXpathListener(ModuleType type, String xpath,
            XpathListener listener) {
        for (DeployableObject dobj : modules.values()) {
            if (dobj.getType() != type) {
                continue;
            }
            dobj.getDDBeanRoot().removeXpathListener(xpath, listener);
        }
    }
}
