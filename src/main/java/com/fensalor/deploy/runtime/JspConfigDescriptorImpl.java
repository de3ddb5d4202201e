/*
 * Servlet API view of JSP configuration, backed by a set of taglib descriptors and a list of
 * property-group descriptors. These are filled through the package-private add methods. The
 * getters return the live collections, so later additions show up in them.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.servlet.descriptor.JspConfigDescriptor;
import javax.servlet.descriptor.JspPropertyGroupDescriptor;
import javax.servlet.descriptor.TaglibDescriptor;

public class JspConfigDescriptorImpl implements JspConfigDescriptor {

    /**
     * Being a set, it stores no second entry equal to one already present.
     */
    private Set<TaglibDescriptor> taglibs = Utils.newSet();
    private List<JspPropertyGroupDescriptor> jspGroups = Utils.newList();

    public Collection<JspPropertyGroupDescriptor> getJspPropertyGroups() {
        return jspGroups;
    }

    public Collection<TaglibDescriptor> getTaglibs() {
        return taglibs;
    }

    void addTagLib(TaglibDescriptor t) {
        taglibs.add(t);
    }

    void addJspPropertyGroup(JspPropertyGroupDescriptor j) {
        jspGroups.add(j);
    }

    boolean containsTaglib(TaglibDescriptor t) {
        return taglibs.contains(t);
    }

    /**
     * Checks each group's URL patterns for an exact string match and returns true at the first
     * group that contains it.
     */
    boolean containsUrlPattern(String urlPattern) {
        for (JspPropertyGroupDescriptor g : jspGroups) {
            Collection<String> pattens = g.getUrlPatterns();
            if (pattens.contains(urlPattern)) {
                return true;
            }
        }
        return false;
    }
}
