/*
 * Describes one tag file of a tag library without parsing it up front. The TagInfo is produced
 * only on request: the web module's tag file manager loads or compiles the tag file relative to
 * the library's base URL. The result is then copied so that it points at the owning library.
 */
package com.fensalor.web.jsp.taglib;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.parser.ParseException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;

public class DeferredTagFileInfo extends TagFileInfo {
    private WebModule webapp;
    private URL baseURL;
    private TagLibraryInfo taglib;

    DeferredTagFileInfo(WebModule webapp, URL baseURL, TagLibraryInfo taglib,
                        String name, String path) {
        super(name, path, null);
        this.webapp = webapp;
        this.baseURL = baseURL;
        this.taglib = taglib;
    }

    /**
     * Resolves the path against the base URL. A leading slash is dropped first so the path
     * resolves under the base rather than at its root; for example, base "file:/lib/" with path
     * "/a.tag" gives "file:/lib/a.tag". With no base, or a malformed result, the raw path is
     * returned.
     */
    public String getResolvedURI() {
        String uri = getPath();
        try {
            if (baseURL != null) {
                if (uri.startsWith("/"))
                    uri = uri.substring(1, uri.length());
                uri = new URL(baseURL, uri).toString();
            }
        } catch (MalformedURLException me) {
        }
        return uri;
    }

    @Override
    public TagInfo getTagInfo() {
        // The inherited signature declares no checked exceptions, so parse and I/O failures are
        // rethrown as unchecked.
        try {
            return getTagInfo(null);
        } catch (Exception ex) {
            throw new RuntimeException(ex);                
        }
    }

    public TagInfo getTagInfo(JspCompilationContext jspcontext)
        throws ParseException, IOException {
        
        TagInfo ti = webapp.getTagFileManager().loadTagFile(baseURL,
                getPath(), jspcontext, taglib, false);
        // The copy binds the tag to this library and drops any tag extra info, because a TagInfo's
        // library is fixed when it is constructed.
        return new TagInfo(ti.getTagName(), ti.getTagClassName(), 
            ti.getBodyContent(), ti.getInfoString(), taglib, null, 
            ti.getAttributes(), ti.getDisplayName(), ti.getSmallIcon(), 
            ti.getLargeIcon(), ti.getTagVariableInfos(),
            ti.hasDynamicAttributes());
    }
}
