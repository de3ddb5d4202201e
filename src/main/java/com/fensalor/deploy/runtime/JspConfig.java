/*
 * Holds JSP configuration as a map from tag library URI to location and a list of property groups.
 * init empties both. takeBoolean turns descriptor text into a flag and keeps null for absent
 * values.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.util.Map;

public class JspConfig {

    private JspPropertyGroup[] jspPropertyGroups = new JspPropertyGroup[0];
    private Map<String,String> taglibs = Utils.newMap();

    public String getTagLibLocation(String uri) {
        return taglibs.get(uri);
    }

    /**
     * A later mapping for the same URI replaces the earlier one.
     */
    public void setTagLibLocation(String uri, String value) {
        taglibs.put(uri, value);
    }
    
    public Map<String, String> getTaglibs() {
        return taglibs;
    }

    public JspPropertyGroup[] getJspPropertyGroups() {
        return jspPropertyGroups;
    }

    public void addJspPropertyGroup(JspPropertyGroup g) {
        jspPropertyGroups = Utils.addToList(jspPropertyGroups, g);
    }

    void init() {
        jspPropertyGroups = new JspPropertyGroup[0];
        taglibs = Utils.newMap();
    }

    static Boolean takeBoolean(String v) {
        if (v == null) {
            return null;
        }
        // Matching is exact and case-sensitive: "true" and "yes" give true, while "TRUE", "no" or
        // "" give false.
        if (v.equals("true") || v.equals("yes")) {
            return true;
        }
        return false;
    }
}
