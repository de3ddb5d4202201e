/*
 * Loads and caches JSP tag library descriptions for web modules. A library comes either from a TLD
 * (a plain file, or a jar or directory holding META-INF/taglib.tld) or from a directory of tag
 * files under /WEB-INF/tags/. The static lookup methods resolve the location and consult a shared
 * cache keyed by server context root and resolved URI. They reload an entry when isModified
 * reports a change, and wrap the shared library in a new TagLibraryInfoImpl for each request.
 * Loading fills the instance fields through parseTLD and its element readers, or through
 * loadFromTagDir and parseImplicitTLD.
 */
package com.fensalor.web.jsp.taglib;

import com.fensalor.deploy.runtime.Descriptor;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.deploy.runtime.XmlUtil;
import com.fensalor.server.VMOptions;
import com.fensalor.util.BeanUtils;
import com.fensalor.util.FileUtil;
import com.fensalor.util.Utils;
import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.util.Location;
import com.fensalor.web.jsp.util.Log;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;

import javax.servlet.jsp.tagext.FunctionInfo;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Instances are created only by the static lookup methods through the private constructor. Once
 * cached, one instance is shared by every TagLibraryInfoImpl built for the same context root and
 * resolved URI, so its fields must not change after loading.
 */
public final class TagLibrary {

    /**
     * A tag directory must start with this prefix once it has been normalized and given a trailing
     * slash; the short name of an implicit library is derived from what follows it.
     */
    private static final String WEB_INF_TAGS = "/WEB-INF/tags/";

    /**
     * Resolved against the jar or directory URL when the taglib URI ends in ".jar".
     */
    private static final String TLD_ENTRY = "META-INF/taglib.tld";

    /**
     * Shared by all web modules. Every lookup, insert and removal happens while holding this map's
     * monitor.
     */
    private static Map<TLDKey, TagLibrary> cache = Utils.newMap();

    WebModule webapp;
    String uri;
    /**
     * Base URL of the jar or directory that contains the TLD. It stays null when the TLD sits
     * under WEB-INF with no META-INF ancestor, and for tag directories.
     */
    URL tlibURL;
    /**
     * URL that is parsed, or for .jar URIs the jar or directory itself. When non-null, isModified
     * compares its timestamp.
     */
    URL resource;
    /**
     * Set only by loadFromTagDir. While resource is null, it selects the directory-listing check
     * in isModified.
     */
    String tagdir;
    /**
     * Timestamp of resource taken after a successful parse; 0 when it cannot be read.
     */
    long lastModified;
    TagLibraryValidator validator;
    TagInfo[] tags;
    TagFileInfo[] tagfiles;
    FunctionInfo[] functions;
    String tlibversion;
    String jspversion;
    String shortname;
    /**
     * Holds whichever of the uri or urn elements appears last in the TLD.
     */
    String urn;
    String info;

    /**
     * A jsp-config taglib-location override takes precedence; otherwise a relative URI is resolved
     * against the referring page's directory. Returns null after logging when the URI is null or
     * empty, or when loading fails. The result keeps the URI as written (origURI), while the cache
     * uses the resolved one.
     */
    public static TagLibraryInfoImpl getTagLibraryInfoFromURI(
        JspCompilationContext ctxt, String prefix, String uri,
        String referrerURI)
    {
        if (uri == null || uri.length() == 0) {
            ctxt.getLog().error(null, "ERR_MALFORMED_TAGLIB_URI", uri);
            return null;
        }
        WebModule ctxRoot = ctxt.getWebModule();
        String override = ctxRoot.getJspConfig().getTagLibLocation(uri);
        String origURI = uri;
        TagLibrary library = null;

        if (override != null) {
            // A relative override is taken relative to /WEB-INF/, so "tlds/a.tld" becomes
            // "/WEB-INF/tlds/a.tld" before normalization.
            if (!override.startsWith("/") && !FileUtil.isAbsoluteURI(override)) {
                override = FileUtil.normalize("/WEB-INF/" + override);
            }
            uri = override;
        } else if (!uri.startsWith("/") && !FileUtil.isAbsoluteURI(uri)) {
            // Keeps the referrer up to and including its last slash. For example, "/pages/x.jsp"
            // with "../t.tld" gives "/pages/../t.tld", which is then normalized. A referrer
            // without a slash yields an empty prefix.
            String path = referrerURI.substring(0, referrerURI.lastIndexOf('/') + 1);
            uri = FileUtil.normalize(path + uri);
            // Outside strict mode, a resolved path lacking a leading slash gets one, so "t.tld"
            // becomes "/t.tld".
            if (!VMOptions.strict() && !uri.startsWith("/"))
                uri = "/" + uri;
        }

        // Lookup, staleness check and replacement run under one lock, so concurrent compilations
        // load a library one at a time. If a reload fails, null is returned and the older cached
        // entry is left in place.
        synchronized (cache) {
            TLDKey key = new TLDKey(
                ctxRoot.getServerContextRoot(), uri);
            library = cache.get(key);
            if (library == null || library.isModified()) {
                try {
                    library = new TagLibrary(ctxRoot, uri);
                    // The new library reaches the cache only after loadFromURI returns true.
                    if (!library.loadFromURI(ctxt, uri))
                        return null;
                    cache.put(key, library);
                    ctxt.getLog().info("MSG_TAGLIB_LOAD_SUCCEED", uri);
                } catch (MalformedURLException e) {
                    ctxt.getLog().error(null, "ERR_MALFORMED_TAGLIB_URI", uri);
                    return null;
                }
            }
        }
        return new TagLibraryInfoImpl(prefix, origURI, ctxRoot, library);
    }

    public static TagLibraryInfoImpl getTagLibraryInfoFromTagDir(
        JspCompilationContext ctxt, String prefix, String tagdir)
    {
        // Normalizing and then appending a missing slash lets "/WEB-INF/tags" match the prefix as
        // "/WEB-INF/tags/". A directory outside that prefix is rejected with null.
        String uri = FileUtil.normalize(tagdir);
        if (!uri.endsWith("/"))
            uri += "/";
        if (!uri.startsWith(WEB_INF_TAGS)) {
            ctxt.getLog().error(null, "ERR_INVALID_TAGDIR", uri);
            return null;
        }

        WebModule ctxRoot = ctxt.getWebModule();
        TagLibrary library = null;
        synchronized (cache) {
            TLDKey key = new TLDKey(ctxRoot.getServerContextRoot(), uri);
            library = cache.get(key);
            if (library == null || library.isModified()) {
                library = new TagLibrary(ctxRoot, uri);
                if (!library.loadFromTagDir(ctxt, uri))
                    return null;
                cache.put(key, library);
                ctxt.getLog().info("MSG_TAGLIB_LOAD_SUCCEED", uri);
            }
        }

        return new TagLibraryInfoImpl(prefix, uri, ctxRoot, library);
    }

    /**
     * Drops every cached library whose module is this exact object. The comparison is by identity,
     * not by the context-root string used in the keys.
     */
    public static void resetCacheForContext(WebModule ctxRoot) {
        synchronized (cache) {
            for (Iterator iter = cache.values().iterator(); iter.hasNext();) {
                TagLibrary library = (TagLibrary) iter.next();
                if (library.webapp == ctxRoot)
                    iter.remove();
            }
        }
    }

    /**
     * Reads only the uri value and the listener-class names of a TLD, skipping all other elements.
     * It builds no TagLibrary and leaves the cache alone. The uri is null when absent, and
     * listeners keep document order. The reader is closed even when scanning fails.
     */
    public static SimplifiedTagLibraryInfo getSimplifiedTagLibraryInfo(URL url)
        throws IOException, ScanException
    {
        XmlReader r = XmlReader.open(url, XmlUtil.getDefaultResolver());
        String uri = null;
        List listeners = Utils.newList();

        try {
            r.takeStart("taglib");
            while (!r.atEnd()) {
                String name = r.peekStart();
                if (name.equals("uri")) {
                    uri = r.takeLeaf("uri");
                } else if (name.equals("listener")) {
                    // Each listener element has its description group skipped before its
                    // listener-class is taken.
                    r.takeStart();
                    Descriptor.skipDesciptionGroup(r);
                    listeners.add(r.takeLeaf("listener-class"));
                    r.takeEnd();
                } else {
                    r.skipBranch();
                }
            }
            r.takeEnd("taglib");
        } finally {
            r.close();
        }

        return new SimplifiedTagLibraryInfo(
            uri, (String[]) listeners.toArray(new String[0]));
    }

    /**
     * Only the module and resolved URI are set here; every other field stays null or 0 until a
     * load method fills it.
     */
    private TagLibrary(WebModule ctxRoot, String uri) {
        this.webapp = ctxRoot;
        this.uri = uri;
    }

    /**
     * Absolute URIs are opened directly, and others are looked up in the module. The protocol then
     * decides tlibURL; anything other than jar or file is rejected. Returns false after logging on
     * any failure. On success, resource and lastModified are set for later staleness checks.
     */
    private boolean loadFromURI(JspCompilationContext ctxt, String uri)
        throws MalformedURLException
    {
        Log log = ctxt.getLog();
        if (FileUtil.isAbsoluteURI(uri)) {
            resource = new URL(uri);
        } else {
            resource = webapp.getResource(uri);
            if (resource == null) {
                log.error(null, "ERR_TAGLIB_NOT_FOUND", uri);
                return false;
            }
        }

        // For "jar:file:/a/b.jar!/META-INF/x.tld" the path is "file:/a/b.jar!/META-INF/x.tld".
        // Cutting at "!/" leaves "file:/a/b.jar", whose jar URL becomes tlibURL.
        if (resource.getProtocol().equals("jar")) {
            String path = resource.getPath();
            if (path.indexOf("!/") != -1)
                path = path.substring(0, path.indexOf("!/"));
            tlibURL = FileUtil.getJarURL(new URL(path));
        } else if (resource.getProtocol().equals("file")) {
            File tld = new File(resource.getPath());
            // Walks up the parents of a plain TLD file. A META-INF ancestor makes its parent the
            // base, so "/x/META-INF/tlds/a.tld" gives "/x". Meeting WEB-INF first, or running out
            // of parents, leaves tlibURL null.
            if (!uri.endsWith(".jar")) {
                while (tld != null) {
                    if (tld.getName().equals("META-INF")) {
                        tld = tld.getParentFile();
                        break;
                    } else if (tld.getName().equals("WEB-INF")) {
                        tld = null;
                        break;
                    }
                    tld = tld.getParentFile();
                }
                if (tld != null)
                    tlibURL = FileUtil.getFileURL(tld);
                else
                    tlibURL = null;
            } else {
                // A .jar URI naming a regular file becomes a jar URL. Anything else, such as an
                // unpacked directory, makes both tlibURL and resource that directory's file URL.
                if (tld.isFile()) {
                    tlibURL = FileUtil.getJarURL(FileUtil.getFileURL(tld));
                } else {
                    tlibURL = resource = FileUtil.getFileURL(tld);
                }
            }
        } else {
            log.error(null, "ERR_TAGLIB_NOT_FOUND", uri);
            return false;
        }

        // For .jar URIs the TLD is the META-INF/taglib.tld entry, and the resource must use the
        // file protocol. A jar: URI ending in ".jar" is therefore rejected here.
        if (uri.endsWith(".jar")) {
            if (!resource.getProtocol().equals("file")) {
                log.error(null, "ERR_TAGLIB_NOT_FOUND", uri);
                return false;
            }
        
            try {
                URL url;
                File f = new File(resource.getFile());
                if (f.isDirectory())
                    url = resource;
                else
                    url = FileUtil.getJarURL(resource);
                parseTLD(new URL(url, TLD_ENTRY), log);
            } catch (FileNotFoundException e) {
                log.error(null, "ERR_TLD_NOT_FOUND", uri);
                return false;
            } catch (IOException e) {
                log.error(null, "ERR_TLD_LOAD_FAILED", uri, e.toString());
                return false;
            } catch (ScanException e) {
                log.error(new Location(e.getSystemId(), e.getLineNumber()),
                          "ERR_TLD_PARSE_FAILED", uri, e.toString());
                return false;
            }
            // The jar or directory joins the module's class loader only after its TLD parsed, so a
            // failed load leaves the loader unchanged.
            webapp.getClassLoader().addURL(resource);
        } else {
            try {
                parseTLD(resource, log);
            } catch (FileNotFoundException e) {
                log.error(null, "ERR_TAGLIB_NOT_FOUND", uri);
                return false;
            } catch (IOException e) {
                log.error(null, "ERR_TLD_LOAD_FAILED", uri, e.toString());
                return false;
            } catch (ScanException e) {
                log.error(new Location(e.getSystemId(), e.getLineNumber()),
                          "ERR_TLD_PARSE_FAILED", uri, e.toString());
                return false;
            }
        }

        // For a .jar URI this is the time of the jar file or directory, not of the TLD entry
        // inside it.
        lastModified = getLastModified(resource);

        return true;
    }

    /**
     * File URLs use File.lastModified, and jar URLs use the time of the entry they name. Other
     * protocols, and IO errors on jar URLs, give 0, so a library stored with 0 is not reported as
     * modified while the value stays 0.
     */
    private long getLastModified(URL resource) {
        if (resource.getProtocol().equals("file")) {
            File f = new File(resource.getFile());
            return f.lastModified();
        } else if (resource.getProtocol().equals("jar")) {
            try {
                JarURLConnection connection = (JarURLConnection)resource.openConnection();
                JarEntry je = connection.getJarEntry();
                return je.getTime();
            } catch (IOException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Builds an implicit library from the .tag and .tagx paths the module lists for the directory.
     * Each tag is named after its file without the extension, so "/WEB-INF/tags/util/date.tag"
     * gives "date". Fails when the listing is null or holds no tag files.
     */
    private boolean loadFromTagDir(JspCompilationContext ctxt, String tagdir) {
        Log log = ctxt.getLog();
        this.tagdir = tagdir;
        tlibURL = null;

        Set resourcePaths = webapp.getResourcePaths(tagdir);
        if (resourcePaths == null) {
            log.error(null, "ERR_TAGDIR_NO_TAG_FILE", tagdir);
            return false;
        }

        List tmp = Utils.newList();
        for (Iterator iter = resourcePaths.iterator(); iter.hasNext();) {
            String path = (String) iter.next();
            if (path.endsWith(".tag") || path.endsWith(".tagx")) {
                String name = path.substring(
                    path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
                tmp.add(new TagFileInfo(name, path, null));
            }
        }
        if (tmp.size() == 0) {
            log.error(null, "ERR_TAGDIR_NO_TAG_FILE", tagdir);
            return false;
        }
        
        // implicit.tld is optional; a missing file is fine, but a read or parse error fails the
        // whole load.
        String tldLocation = tagdir + "implicit.tld";
        try {
            URL url = webapp.getResource(tldLocation);
            if (url != null)
                parseImplicitTLD(url);
        } catch (IOException e) {
            log.error(null, "ERR_TLD_LOAD_FAILED", tldLocation, e.toString());
            return false;
        } catch (ScanException e) {
            log.error(new Location(e.getSystemId(), e.getLineNumber()),
                      "ERR_TLD_PARSE_FAILED", tldLocation, e.toString());
            return false;
        }
        // The tlib version defaults to "1.0". An implicit TLD whose version starts with "1." is
        // rejected.
        if (tlibversion == null)
            tlibversion = "1.0";
        if (jspversion != null && jspversion.startsWith("1.")) {
            log.error(null, "ERR_TLD_BAD_JSP_VERSION", tldLocation);
            return false;
        }

        // "/WEB-INF/tags/" yields "tags"; "/WEB-INF/tags/a/b/" yields "a-b".
        if (tagdir.equals(WEB_INF_TAGS)) {
            shortname = "tags";
        } else {
            String s = tagdir.substring(WEB_INF_TAGS.length());
            if (s.endsWith("/"))
                s = s.substring(0, s.length() - 1);
            shortname = s.replace('/', '-');
        }

        tagfiles = new TagFileInfo[tmp.size()];
        tmp.toArray(tagfiles);
        // A tag directory defines no classic tags or functions; empty arrays give callers
        // something non-null to work with.
        tags = new TagInfo[0];
        functions = new FunctionInfo[0];

        return true;
    }

    /**
     * A TLD-based library is modified when its timestamp differs in either direction. A tag
     * directory is modified when its sorted tag-file paths differ from those loaded, so added,
     * removed or renamed files count but edits inside a file do not. A vanished listing counts as
     * modified.
     */
    private boolean isModified() {
        if (resource != null) {
            return getLastModified(resource) != lastModified;
        } else if (tagdir != null) {
            Set resourcePaths = webapp.getResourcePaths(tagdir);
            if (resourcePaths == null)
                return true;

            List tmp = Utils.newList();
            for (Iterator iter = resourcePaths.iterator(); iter.hasNext();) {
                String s = (String) iter.next();
                if (s.endsWith(".tag") || s.endsWith(".tagx"))
                    tmp.add(s);
            }

            List files = Utils.newList();
            for (int i = 0; i < tagfiles.length; i++)
                files.add(tagfiles[i].getPath());
        
            Collections.sort(tmp);
            Collections.sort(files);

            return !tmp.equals(files);
        }

        return false;
    }

    /**
     * Reads the version attribute, then the tlib-version. The short-name value is read but
     * discarded, so the name derived from the directory path is kept.
     */
    private void parseImplicitTLD(URL url) throws IOException, ScanException {
        XmlReader r = XmlReader.open(url, XmlUtil.getDefaultResolver());
        try {
            r.takeStart("taglib");
            jspversion = r.peekAttribute("version");
            Descriptor.skipDesciptionGroup(r);
            tlibversion = r.takeLeaf("tlib-version");
            r.peekLeaf("short-name");
            r.takeEnd("taglib");
        } finally {
            r.close();
        }
    }

    /**
     * Accepts both the older and newer element spellings, in any order. A later duplicate
     * overwrites an earlier scalar, and a jsp-version element replaces the version attribute read
     * first. Readers that return null are skipped. The arrays are assigned only after the whole
     * document has been read, so a scan failure leaves them unset.
     */
    private void parseTLD(URL url, Log log) throws IOException, ScanException {
        XmlReader r = XmlReader.open(url, XmlUtil.getDefaultResolver());
        List tags = Utils.newList();
        List tagFiles = Utils.newList();
        List functions = Utils.newList();

        try {
            r.takeStart("taglib");
            jspversion = r.peekAttribute("version");
            while (true) {
                if (r.atEnd()) {
                    break;
                }
                String name = r.peekStart();
                if ("tlibversion".equals(name) || "tlib-version".equals(name)) {
                    tlibversion = r.takeLeaf(name);
                } else if ("jspversion".equals(name) || "jsp-version".equals(name)) {
                    jspversion = r.takeLeaf(name);
                } else if ("shortname".equals(name) || "short-name".equals(name)) {
                    shortname = r.takeLeaf(name);
                } else if ("uri".equals(name) || "urn".equals(name)) {
                    urn = r.takeLeaf(name);
                } else if ("display-name".equals(name)) {
                    r.takeLeaf(name);
                } else if ("small-icon".equals(name)) {
                    r.takeLeaf(name);
                } else if ("large-icon".equals(name)) {
                    r.takeLeaf(name);
                } else if ("info".equals(name) || "description".equals(name)) {
                    info = r.takeLeaf(name);
                } else if ("validator".equals(name)) {
                    // A validator class that fails to load is logged and becomes null; parsing
                    // continues.
                    validator = readValidatorInfo(r, log);
                } else if ("listener".equals(name)) {
                    r.skipBranch();
                } else if ("tag".equals(name)) {
                    TagInfo tag = readTagInfo(r, log);
                    if (tag != null)
                        tags.add(tag);
                } else if ("tag-file".equals(name)) {
                    TagFileInfo tagFile = readTagFileInfo(r);
                    if (tagFile != null)
                        tagFiles.add(tagFile);
                } else if ("function".equals(name)) {
                    FunctionInfo function = readFunctionInfo(r);
                    if (function != null)
                        functions.add(function);
                } else {
                    r.skipBranch();
                }
            }
            r.takeEnd("taglib");
        } finally {
            r.close();
        }

        this.tags = new TagInfo[tags.size()];
        tags.toArray(this.tags);
        this.tagfiles = new TagFileInfo[tagFiles.size()];
        tagFiles.toArray(this.tagfiles);
        this.functions = new FunctionInfo[functions.size()];
        functions.toArray(this.functions);
    }

    /**
     * Expects an optional description, the validator-class, any init-params and a trailing
     * description. A duplicate param-name keeps the last value. The class is loaded through the
     * module's class loader and created with its no-argument constructor; any exception is logged
     * and null is returned.
     */
    private TagLibraryValidator readValidatorInfo(XmlReader r, Log log)
        throws ScanException, IOException
    {
        String vclass = null;
        String name, value;
        TagLibraryValidator v = null;
        Map map = Utils.newMap();

        r.takeStart("validator");
        Descriptor.skipDescription(r);
        vclass = r.takeLeaf("validator-class");
        while (r.atStart("init-param")) {
            r.takeStart();
            Descriptor.skipDescription(r);
            name = r.takeLeaf("param-name");
            value = r.takeLeaf("param-value");
            Descriptor.skipDescription(r);
            map.put(name, value);
            r.takeEnd();
        }
        Descriptor.skipDescription(r);
        r.takeEnd("validator");
        try {
            v = (TagLibraryValidator) webapp.getClassLoader()
                .loadClass(vclass).newInstance();
            v.setInitParameters(map);
        } catch (Exception e) {
            log.error(
                new Location(r.getLocator()),
                "ERR_TLV_LOAD_FAILED", vclass);
            return null;
        }
        return v;
    }

    /**
     * Body content defaults to JSP. A TEI class that fails to load is logged, and the tag is still
     * returned with a null TagExtraInfo.
     */
    private TagInfo readTagInfo(XmlReader r, Log log)
        throws ScanException, IOException
    {
        String tagName = null;
        String tagClass = null;
        TagExtraInfo teiClass = null;
        String bodyContent = TagInfo.BODY_CONTENT_JSP;
        String displayName = null;
        String smallIcon = null;
        String largeIcon = null;
		String description = null;
		List vars = Utils.newList();
		List attrs = Utils.newList();
        boolean dynamicAttrs = false;

        r.takeStart("tag");
        while (!r.atEnd()) {
            String name = r.peekStart();
            if ("name".equals(name)) {
                tagName = r.takeLeaf(name);
            } else if ("tagclass".equals(name) || "tag-class".equals(name)) {
                tagClass = r.takeLeaf(name);
            } else if ("teiclass".equals(name) || "tei-class".equals(name)) {
                String teiClassName = r.takeLeaf(name);
                try {
                    teiClass = (TagExtraInfo) webapp.getClassLoader()
                        .loadClass(teiClassName).newInstance();
                } catch (Exception e) {
                    log.error(new Location(r.getLocator()),
                        "ERR_TEI_LOAD_FAILED", teiClassName);
                }
            } else if ("bodycontent".equals(name) || "body-content".equals(name)) {
                bodyContent = r.takeLeaf(name);
            } else if ("display-name".equals(name)) {
                displayName = r.takeLeaf(name);
            } else if ("small-icon".equals(name)) {
                smallIcon = r.takeLeaf(name);
            } else if ("large-icon".equals(name)) {
                largeIcon = r.takeLeaf(name);
            } else if ("icon".equals(name)) {
                // The icon element wraps small-icon and large-icon, each of which may be absent
                // and then leaves null.
                r.takeStart();
                smallIcon = r.peekLeaf("small-icon");
                largeIcon = r.peekLeaf("large-icon");
                r.takeEnd();
            } else if ("info".equals(name) || "description".equals(name)) {
                description = r.takeLeaf(name);
            } else if ("variable".equals(name)) {
                TagVariableInfo var = readVariableInfo(r, log);
                if (var != null)
                    vars.add(var);
            } else if ("attribute".equals(name)) {
                // Only the tag-class seen so far is passed on, so the attribute type can be
                // inferred from a setter only when tag-class comes before the attribute elements.
                TagAttributeInfo attr = readAttributeInfo(r, tagClass, log);
                if (attr != null)
                    attrs.add(attr);
            } else if ("dynamic-attributes".equals(name)) {
                dynamicAttrs = r.takeBoolean(name);
            } else {
                r.skipBranch();
            }
        }
        r.takeEnd("tag");

        TagVariableInfo[] varArray = new TagVariableInfo[vars.size()];
        vars.toArray(varArray);
        TagAttributeInfo[] attrArray = new TagAttributeInfo[attrs.size()];
        attrs.toArray(attrArray);

        // The TagLibraryInfo argument is passed as null.
        return new TagInfo(
            tagName, tagClass, bodyContent, description,
            null, teiClass, attrArray, displayName,
            smallIcon, largeIcon, varArray, dynamicAttrs);
    }

    /**
     * Requires name-given or name-from-attribute. Without either, it logs, skips the rest of the
     * element and returns null so the caller drops it. The class defaults to java.lang.String and
     * declare to true. Scope defaults to NESTED, which is also kept when an unknown scope value is
     * logged.
     */
    private TagVariableInfo readVariableInfo(XmlReader r, Log log)
        throws ScanException, IOException
    {
        String nameGiven = null;
        String nameFromAttribute = null;
        String varClass = "java.lang.String";
        boolean declare = true;
        int scope = VariableInfo.NESTED;

        r.takeStart("variable");
        Descriptor.skipDescription(r);
        if (r.atStart("name-given")) {
            nameGiven = r.takeLeaf("name-given");
        } else if (r.atStart("name-from-attribute")) {
            nameFromAttribute = r.takeLeaf("name-from-attribute");
        } else {
            log.error(new Location(r.getLocator()), "ERR_VARIABLE_NO_NAME");
            while (!r.atEnd())
                r.skipBranch();
            r.takeEnd("variable");
            return null;
        }
        // A missing variable-class leaves the String default.
        varClass = r.peekLeaf("variable-class");
        if (varClass == null)
            varClass = "java.lang.String";
        if (r.atStart("declare"))
            declare = r.takeBoolean("declare");
        if (r.atStart("scope")) {
            String s = r.takeLeaf("scope");
            if (s.equals("NESTED")) {
                scope = VariableInfo.NESTED;
            } else if (s.equals("AT_BEGIN")) {
                scope = VariableInfo.AT_BEGIN;
            } else if (s.equals("AT_END")) {
                scope = VariableInfo.AT_END;
            } else {
                log.error(
                    new Location(r.getLocator()),
                    "JSP_VARIABLE_ILLEGAL_SCOPE_VALUE");
            }
        }
        Descriptor.skipDescription(r);
        r.takeEnd("variable");

        return new TagVariableInfo(
            nameGiven, nameFromAttribute, varClass, declare, scope);
    }

    /**
     * Takes the name first, then loops over the remaining children until the attribute ends; each
     * pass checks the known elements in a fixed order. After reading, the type is normalized:
     * fragments, then deferred values or methods, then inference from the tag class.
     */
    private TagAttributeInfo readAttributeInfo(
        XmlReader r, String tagClass, Log log)
        throws ScanException, IOException
    {
        String name = null;
        boolean required = false;
        boolean reqtime = false;
        String type = null;
        boolean fragment = false;
        boolean deferredValue = false;
        boolean deferredMethod = false;
        String expectedTypeName = null;
        String methodSignature = null;

        r.takeStart("attribute");
        Descriptor.skipDescription(r);
        name = r.takeLeaf("name");
		while (r.atStart()) {
			if (r.atStart("required"))
				required = r.takeBoolean("required");
			if (r.atStart("rtexprvalue"))
				reqtime = r.takeBoolean("rtexprvalue");
			if (r.atStart("type"))
				type = r.takeLeaf("type");
            if (r.atStart("deferred-value")) {
                r.takeStart("deferred-value");
                deferredValue = true;
                expectedTypeName = r.peekLeaf("type");
                r.takeEnd("deferred-value");
            } else if (r.atStart("deferred-method")) {
                r.takeStart("deferred-method");
                deferredMethod = true;
                methodSignature = r.peekLeaf("method-signature");
                r.takeEnd("deferred-method");
            }
			if (r.atStart("fragment"))
				fragment = r.takeBoolean("fragment");
			Descriptor.skipDescription(r);
            if (r.atEnd("attribute")) {
                break;
            }
		}
        r.takeEnd("attribute");

        Location where = new Location(r.getLocator());
        // A fragment always gets type JspFragment and rtexprvalue true. For example, fragment with
        // type "java.lang.String" logs an error and still becomes JspFragment.
        if (fragment) {
            if (type != null 
                    && !type.equals("javax.servlet.jsp.tagext.JspFragment"))
                log.error(where, "JSP_SPECIFY_ATTRIBUTE_TYPE_FOR_FRAGMENT");
            type = "javax.servlet.jsp.tagext.JspFragment";
            reqtime = true;
        }
        if (deferredValue && deferredMethod) {
            log.error(where, "JSP_BOTH_DEFERRED_VALUE_AND_METHOD");
        }
        // With rtexprvalue true the type is Object; otherwise it is ValueExpression or
        // MethodExpression. Because fragments force rtexprvalue, a deferred fragment ends up as
        // Object.
        if (deferredValue || deferredMethod) {
            if (reqtime) {
                type = "java.lang.Object";
            } else if (deferredValue) {
                type = "javax.el.ValueExpression";
            } else if (deferredMethod) {
                type = "javax.el.MethodExpression";
            }
        }
        // Infers the type from the first parameter of the tag class's write method for this
        // attribute. Array types are written in source form, so String[][] becomes
        // "java.lang.String[][]". Any failure, including a null tag class, leaves
        // java.lang.Object.
        if (type == null || type.length() == 0) {
            type = "java.lang.Object";
            try {
                Method m = BeanUtils.getWriteMethod(
                    webapp.getClassLoader().loadClass(tagClass), name);
                if (m != null) {
                    Class c = m.getParameterTypes()[0];
                    String n = "";
                    while (c.isArray()) {
                        n += "[]";
                        c = c.getComponentType();
                    }
                    type = c.getName() + n;
                }
            } catch (Throwable t) {
            }
        }

        return new TagAttributeInfo(
            name, required, type, reqtime, fragment, null,
            deferredValue, deferredMethod, expectedTypeName, methodSignature);
    }

    /**
     * The description group comes first, then the name and path in that order, with example and
     * tag-extension skipped. The path is kept exactly as written.
     */
    private TagFileInfo readTagFileInfo(XmlReader r)
        throws ScanException, IOException
    {
        String name = null;
        String path = null;
        r.takeStart("tag-file");
        Descriptor.skipDesciptionGroup(r);
        name = r.takeLeaf("name");
        path = r.takeLeaf("path");
        if (r.atStart("example"))
            r.skipBranch();
        if (r.atStart("tag-extension"))
            r.skipBranch();
        r.takeEnd("tag-file");
        return new TagFileInfo(name, path, null);
    }

    /**
     * The description group comes first, then the name, function-class and function-signature in
     * that order, with example and function-extension skipped.
     */
    private FunctionInfo readFunctionInfo(XmlReader r)
        throws ScanException, IOException
    {
        String name = null;
        String functionClass = null;
        String functionSignature = null;
        r.takeStart("function");
        Descriptor.skipDesciptionGroup(r);
        name = r.takeLeaf("name");
        functionClass = r.takeLeaf("function-class");
        functionSignature = r.takeLeaf("function-signature");
        if (r.atStart("example"))
            r.skipBranch();
        if (r.atStart("function-extension"))
            r.skipBranch();
        r.takeEnd("function");
        return new FunctionInfo(name, functionClass, functionSignature);
    }

    /**
     * Pairs the server context root with the resolved URI, so the same URI in two modules maps to
     * two separate libraries. Both parts must be non-null for equals and hashCode to work.
     */
    private static class TLDKey {
        
        private String context;
        private String uri;

        TLDKey(String context, String uri) {
            this.context = context;
            this.uri = uri;
        }

        public boolean equals(Object obj) {
            if (obj instanceof TLDKey) {
                TLDKey key = (TLDKey) obj;
                return context.equals(key.context) && uri.equals(key.uri);
            } else {
                return false;
            }
        }

        public int hashCode() {
            return context.hashCode() ^ uri.hashCode();
        }

    }

}
