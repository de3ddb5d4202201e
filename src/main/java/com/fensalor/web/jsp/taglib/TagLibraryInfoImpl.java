/*
 * Builds the runtime description of a tag library for one prefix and URI from a parsed TagLibrary.
 * It copies the descriptive fields, and when the JSP version is unset it defaults from the web
 * module's version. Each tag is rebound to this instance, and each tag file is wrapped as a
 * DeferredTagFileInfo so it compiles only on demand.
 */
package com.fensalor.web.jsp.taglib;

import com.fensalor.deploy.runtime.WebModule;

import java.util.Collection;

import javax.servlet.jsp.tagext.FunctionInfo;
import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagLibraryValidator;

public class TagLibraryInfoImpl extends TagLibraryInfo {
    private String resolvedURI; // The absolute uri
    private TagLibraryValidator validator;
    private Collection<TagLibraryInfoImpl> tlibInfos;

    TagLibraryInfoImpl(String prefix, String uri, WebModule webapp, TagLibrary taglib) {
        super(prefix, uri);

        tlibversion = taglib.tlibversion;
        jspversion = taglib.jspversion;
        shortname = taglib.shortname;
        urn = taglib.urn;
        info = taglib.info;
        resolvedURI = taglib.uri;
        validator = taglib.validator;

        // Default JSP version, when not set
        if (jspversion == null) {
            // The checks go from 2.5 down: the first isVersion match picks "2.1" or "2.0", and
            // anything else gets "1.2".
            if (webapp.isVersion(2, 5)) {
                jspversion = "2.1";
            } else if (webapp.isVersion(2, 4)) {
                jspversion = "2.0";
            } else {
                jspversion = "1.2";
            }
        }

        tags = new TagInfo[taglib.tags.length];

        // Rebind each tag to this library
        for (int i = 0; i < taglib.tags.length; i++) {
            TagInfo ti = taglib.tags[i];
            // A TagInfo's library is set only at construction, so each tag is recreated with this
            // instance as its library.
            tags[i] = new TagInfo(
                ti.getTagName(), ti.getTagClassName(),
                ti.getBodyContent(), ti.getInfoString(), 
                this, ti.getTagExtraInfo(), ti.getAttributes(), 
                ti.getDisplayName(), ti.getSmallIcon(), ti.getLargeIcon(), 
                ti.getTagVariableInfos(), ti.hasDynamicAttributes()
            );
        } 

        tagFiles = new TagFileInfo[taglib.tagfiles.length];
        for (int i = 0; i < taglib.tagfiles.length; i++) {
            // The library's URL becomes the base against which each tag file path later resolves.
            tagFiles[i] = new DeferredTagFileInfo(
                webapp, taglib.tlibURL, this, taglib.tagfiles[i].getName(), taglib.tagfiles[i].getPath());
        }

        functions = new FunctionInfo[taglib.functions.length];
        // Only the array is copied; the function objects themselves are shared with the parsed
        // library.
        System.arraycopy(taglib.functions, 0, functions, 0, taglib.functions.length);
    }

    public String getResolvedURI() {
        return resolvedURI;
    }

    public TagLibraryValidator getValidator() {
        return validator;
    }

    /**
     * Must be called before getTagLibraryInfos, which otherwise reads a null collection.
     */
    public void setTagLibraryInfos(Collection<TagLibraryInfoImpl> tlibInfos) {
        this.tlibInfos = tlibInfos;
    }

    /**
     * @return TagLibraryInfo's imported by this taglib
     */
    public TagLibraryInfo[] getTagLibraryInfos() {
        return tlibInfos.toArray(new TagLibraryInfo[tlibInfos.size()]);
    }
}
