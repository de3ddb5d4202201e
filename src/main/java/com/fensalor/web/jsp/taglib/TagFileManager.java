/*
 * Compiles and caches the JSP tag files of one web module. loadTagFile reads the jsp.* init
 * parameters once, finds or creates the TagFile entry keyed by the tag file's resolved URL, and
 * asks it to load. A TagFile reuses an already compiled class when it can find one through the
 * module class loader. It recompiles when that class is absent, or when the source or a recorded
 * dependency is newer than the compile time. Three locks are used: the manager's lock guards
 * initialization, the map's lock guards lookup, and each TagFile's lock guards its own load.
 */
package com.fensalor.web.jsp.taglib;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.util.Utils;
import com.fensalor.web.container.Resource;
import com.fensalor.web.container.ResourceLoader;
import com.fensalor.web.container.ResourceLoaderImpl;
import com.fensalor.web.jsp.compiler.JavaCompiler;
import com.fensalor.web.jsp.compiler.REErrorMatcher;
import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.parser.ParseException;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.web.jsp.util.Log;
import com.fensalor.web.resources.Resources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.jar.JarEntry;

import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;

public class TagFileManager {
    WebModule webapp;
    boolean initialized;
    File scratchDir;
    Map<String, TagFile> tagfiles;  // Maps resolved URL to TagFile.
    /**
     * These defaults hold until initialize reads the matching init parameters. They only take
     * effect when load runs without a caller's compilation context.
     */
    boolean keepGenerated = false;
    boolean keepOnError = true;
    boolean usePackages = true;
    boolean useDataFile = true;
    boolean useCharArray = true;
    boolean checkDependencies = true;
    String defaultEncoding;
    String syntax;

    JavaCompiler javac;

    public TagFileManager(WebModule webapp) {
        tagfiles = Utils.newMap();
        this.webapp = webapp;
    }

    /**
     * Must run before any compile. It creates the "jsp" scratch directory under the module temp
     * directory and adds it to the JSP class loader, then reads each setting, and an absent
     * parameter keeps the default.
     */
    private void initialize() throws IOException {
        String keepGeneratedParam;
        String keepOnErrorParam;
        String usePackagesParam;
        String useDataFileParam;
        String useCharArrayParam;
        String checkDependenciesParam;
        String encodingParam;

        File tmpDir = webapp.getTempDir();
        scratchDir = new File(tmpDir, "jsp");
        if (!scratchDir.exists()) {
            if (!scratchDir.mkdirs()) {
                throw new IOException(Resources._T("ERR_CREATE_TMPDIR_FAILED",
                    scratchDir.getPath()));
            }
        }
        webapp.getClassLoader().getJspClassLoader().addFile(scratchDir);

        // Configure other parameters from init-params
        if ((keepGeneratedParam = webapp.getInitParameter("jsp.keepGenerated")) != null) {
            keepGenerated = Boolean.valueOf(keepGeneratedParam);
        }

        // Keeping generated sources forces keepOnError on, so jsp.keepOnError is only read when
        // keepGenerated is false.
        if (keepGenerated) {
            keepOnError = true;
        } else if ((keepOnErrorParam = webapp.getInitParameter("jsp.keepOnError")) != null) {
            keepOnError = Boolean.valueOf(keepOnErrorParam);
        }

        if ((usePackagesParam = webapp.getInitParameter("jsp.usePackages")) != null) {
            usePackages = Boolean.valueOf(usePackagesParam.toString());
        }

        if ((useDataFileParam = webapp.getInitParameter("jsp.useDataFile")) != null) {
            useDataFile = Boolean.valueOf(useDataFileParam.toString());
        }

        if ((useCharArrayParam = webapp.getInitParameter("jsp.useCharArray")) != null) {
            useCharArray = Boolean.valueOf(useCharArrayParam);
        }

        if ((checkDependenciesParam = webapp.getInitParameter("jsp.checkDependencies")) != null) {
            checkDependencies = Boolean.valueOf(checkDependenciesParam);
        }

        // An empty jsp.encoding is ignored, leaving defaultEncoding null.
        if (((encodingParam = webapp.getInitParameter("jsp.encoding")) != null) 
                                  && encodingParam.length() != 0) {
            defaultEncoding = encodingParam;
        }

        String compiler = webapp.getInitParameter("jsp.compiler");
        String errorCompiler = webapp.getInitParameter("jsp.compiler.error.regexp");
        // jsp.compiler selects the compiler and may be null. An optional regexp installs a custom
        // matcher for compiler error output.
        javac = JavaCompiler.getInstance(compiler);
        if (errorCompiler != null) {
            javac.setErrorMatcher(new REErrorMatcher(errorCompiler));
        }
    }

    public TagInfo loadTagFile(URL baseURL, String path, JspCompilationContext ctxt,
                              TagLibraryInfo taglib, boolean reload) throws IOException {
        // Runs initialize once under the manager's lock. If initialize throws, initialized stays
        // false, so the next call tries again.
        synchronized (this) {
            if (!initialized) {
                initialize();
                initialized = true;
            }
        }

        // The tag file loads outside the manager's lock, so different tag files can compile
        // concurrently; each TagFile serializes its own load.
        TagFile tagfile = getTagFile(baseURL, path);
        tagfile.load(ctxt, taglib, reload);
        // tagInfo comes either from a fresh compile or from the static method of an existing class
        // that checkClass found.
        return tagfile.getTagInfo();
    }

    /*
     * Maintains contextual information about the compilation of a TagFile, or
     *  the loading of a compiled TagFile.
     */
    private class TagFile {
        private String path;  // TagFile's uri path
        private ResourceLoader resourceLoader;
        private Resource resource;
        private String className;
        /**
         * Dependency paths recorded by the last compile, or read from the compiled class;
         * shouldRecompile checks their modification times.
         */
        private String[] deps;  // Parent resource's dependencies
        private long compileTime;
        private boolean loaded;
        private TagInfo tagInfo;
        /**
         * Set only while a compile is in progress, so that a reentrant load from the same thread
         * can be detected.
         */
        private Thread loadingThread;  // Thread doing the load

        /**
         * With a base URL, resources resolve relative to the library's location; otherwise they
         * resolve through the web module's loader. The class name gets the "_tagx" suffix and
         * follows the usePackages setting.
         */
        TagFile(URL baseURL, String path) {
            if (baseURL != null)
                this.resourceLoader = new ResourceLoaderImpl(baseURL);
            else
                this.resourceLoader = webapp.getResourceLoader();
            this.path = path;
            this.className = JspCompilationContext.makeClassName(path,
                                    usePackages, "_tagx");
        }

        String getPath() {
            return path;
        }

        String getTagFileClassName() {
            return className;
        }

        TagInfo getTagInfo() {
            return tagInfo;
        }

        private Resource getResource(String path)
                throws MalformedURLException {
            return resourceLoader.getResource(path);
        }

        synchronized boolean load(JspCompilationContext ctxt,
                    TagLibraryInfo tli, boolean reload) throws IOException {
            // Java monitors are reentrant, so this thread can reach load again while compiling.
            // That happens only when the tag file refers back to itself, and it is reported as a
            // circular reference instead of recursing. Other threads block on the monitor instead.
            if (loadingThread == Thread.currentThread()) {
                if (ctxt != null)
                    ctxt.getLog().error(null, Resources._T("ERR_CIRCULAR_TAGLIB_REF", path));
                throw new ParseException(Resources._T("ERR_CIRCULAR_TAGLIB_REF", path));
            }

            // The resource is looked up once and then cached, and a malformed path is reported as
            // a missing file.
            if (resource == null) {
                try {
                    resource = getResource(path);
                } catch (MalformedURLException e) {
                    throw new FileNotFoundException(path);
                }
            }

            // shouldRecompile fills tagInfo through checkClass when a usable compiled class
            // exists, so returning false here still leaves getTagInfo valid.
            if (!reload && !shouldRecompile(resource)) {
                // Do nothing if already compiled and compile time more recent
                // than last modified time of parent
                return false;
            }

            if (!resource.exists() || resource.isCollection()) {
                loaded = false;
                throw new FileNotFoundException(path);
            }

            // Splits the class name at its last dot; for example, "a.b.C" gives package "a.b" and
            // base name "C", and a name with no dot keeps a null package.
            String name = className;
            String pack = null;;
            int i = className.lastIndexOf('.');
            if (i == -1) {
                name = className;
            } else {
                pack = className.substring(0, i);
                name = className.substring(i + 1);
            }

            JspCompilationContext tctxt;
            // With a caller context, the tag file compiles with the caller's output directory,
            // flags and compiler, and its log wraps the caller's log. Without one, the manager's
            // own settings and scratch directory apply.
            if (ctxt != null) {
                tctxt = new JspCompilationContext(ctxt.getWebModule(), path);
                tctxt.setOutputDir(ctxt.getOutputDir());
                tctxt.setKeepGenerated(ctxt.keepGenerated());
                tctxt.setKeepOnError(ctxt.keepOnError());
                tctxt.setUseDataFile(ctxt.useDataFile());
                tctxt.setUseCharArray(ctxt.useCharArray());
                tctxt.setJavaCompiler(ctxt.getJavaCompiler());
                tctxt.setLog(new Log(ctxt.getLog()));
            } else {
                tctxt = new JspCompilationContext(webapp, path);
                tctxt.setOutputDir(scratchDir);
                tctxt.setKeepGenerated(keepGenerated);
                tctxt.setKeepOnError(keepOnError);
                tctxt.setUseDataFile(useDataFile);
                tctxt.setUseCharArray(useCharArray);
                tctxt.setJavaCompiler(javac);
            }
            tctxt.setDefaultEncoding(defaultEncoding);
            // These settings are fixed whatever the calling page declares: syntax is guessed, EL
            // and scripting stay enabled, and no preludes or codas are included.
            tctxt.setSyntax("guess");
            tctxt.setELIgnored(false);
            tctxt.setScriptingInvalid(false);
            tctxt.setDeferredSyntaxAllowed(false);
            tctxt.setTrimDirectiveWhitespaces(false);
            tctxt.setIncludePreludeList(null);
            tctxt.setIncludeCodaList(null);
            tctxt.setPackageName(pack);
            tctxt.setBaseName(name);
            tctxt.setIsTagFile(true);
            tctxt.setResourceLoader(resourceLoader);

            // Allow deferred syntax when the outer TLD has no version,
            // a 1.x version or version 2.0
            String tliRequiredVersion = tli.getRequiredVersion();
            // For example, a required version of null, "1.2" or "2.0" allows deferred syntax,
            // while "2.1" leaves it disallowed.
            if (tliRequiredVersion == null ||
                    tliRequiredVersion.startsWith("1.") ||
                    tliRequiredVersion.equals("2.0")) {
                tctxt.setDeferredSyntaxAllowed(true);
            }

            try {
                // loaded stays false if the compile throws. The finally block clears
                // loadingThread, so a later load is not mistaken for a circular reference.
                loadingThread = Thread.currentThread();
                loaded = false;
                tctxt.compile(resource.getURL(), path);
                // The name actually produced by the compile replaces the precomputed one, and
                // later class lookups in checkClass use it.
                className = tctxt.getClassName();
                deps = tctxt.getDependencies();
                compileTime = tctxt.getCompileTime();
                tagInfo = ((Node.TagFileRoot) tctxt.getTree()).getTagInfo();
                loaded = true;
            } finally {
                loadingThread = null;
            }

            return true;
        }

        /**
         * Checks run from cheapest to most costly. A missing compiled class, a changed source and
         * then each dependency each force a recompile. Dependency checks are skipped when they are
         * disabled or when no dependencies are recorded.
         */
        private boolean shouldRecompile(Resource resource) throws IOException {
            // Reload if compiled tag file does not exist or not in
            // sync with its parent resource
            if (!checkClass())
                return true;

            // Recompile if parent has been modified since last compile
            long lmt = resource.getLastModified();
            // A modification time of zero or less is treated as unknown and forces a recompile.
            if (lmt <= 0 || lmt > compileTime)
                return true;

            // Don't bother checking the dependencies if checkDependencies
            // has been turned off or there are no dependencies to check
            if (!checkDependencies || deps == null)
                return false;

            // Check to determine if any file that this tag file depends on
            // has been changed since we last generated the class
            URL url;
            for (int i = 0; i < deps.length; i++) {
                // A dependency beginning with '/' resolves through this tag file's resource
                // loader; any other dependency is parsed as an absolute URL.
                if (deps[i].charAt(0) == '/') {
                    url = getResource(deps[i]).getURL();
                } else {
                    url = new URL(deps[i]);
                }
                lmt = getLastModified(url);
                if (lmt <= 0 || lmt > compileTime) {
                    return true;
                }
            }
            
            return false;
        }

        /**
         * Loading the class and calling its static _jspx_getTagInfo are both required. The compile
         * time falls back to the modification time of the .class file in the scratch directory.
         * Dependencies are optional: if they can't be read, deps keeps its earlier value.
         */
        private boolean checkClass() {
            if (loaded) {  // Already loaded
                return true;
            }

            // See if there's a compiled version present
            Class clazz;
            try {
                clazz = webapp.getClassLoader().loadClass(getTagFileClassName());
            } catch (Throwable t) {
                return false;
            }
            try {
                Method method = clazz.getMethod("_jspx_getTagInfo");
                tagInfo = (TagInfo) method.invoke(null);
            } catch (Throwable t) {
                return false;
            }
            try {
                Method method = clazz.getMethod("_jspx_getCompileTime");
                compileTime = ((Long) method.invoke(null)).longValue();
            } catch (Throwable t) {
                // Try to get the compile time from the .class file.
                String cls = className.replace('.', File.separatorChar);
                File file = new File(scratchDir, cls + ".class");
                compileTime = file.lastModified();
                if (compileTime <= 0) {
                    return false;
                }
            }
            try {
                Method method = clazz.getMethod("_jspx_getDependencies");
                deps = (String[]) method.invoke(null);
            } catch (Throwable t) {
            }

            loaded = true;
            return true;
        }

        /**
         * Returns -1 for a null URL. A jar entry that is missing gives 0, and a missing plain file
         * also gives 0 through File.lastModified, so both trigger a recompile in the caller.
         */
        private long getLastModified(URL url) throws IOException {
            if (url == null) return -1L;
            if (url.getProtocol().equals("file")) {
                return new File(url.getFile()).lastModified();
            } if (url.getProtocol().equals("jar")) {
                JarURLConnection urlconn = (JarURLConnection) url.openConnection();
                JarEntry jarEntry = urlconn.getJarEntry();
                return jarEntry == null ? 0 : jarEntry.getTime();
            } else {
                return url.openConnection().getLastModified();
            }
        }
    }

    /**
     * Entries are keyed by the resolved URL string, so different paths that resolve to the same
     * URL share one TagFile.
     */
    private TagFile getTagFile(URL baseURL, String path) throws IOException {
        String key;
        if (baseURL != null) {
            key = new URL(baseURL, path).toString();
        } else {
            Resource r = webapp.getResourceEx(path);
            key = r.getURL().toString();
        }

        TagFile tagfile;
        // The lookup and insert happen under one lock, so concurrent callers get the same TagFile
        // and wait on its single load.
        synchronized (tagfiles) {
            tagfile = tagfiles.get(key);
            if (tagfile == null) {
                tagfile = new TagFile(baseURL, path);
                tagfiles.put(key, tagfile);
            }
        }
        return tagfile;
    }
}
