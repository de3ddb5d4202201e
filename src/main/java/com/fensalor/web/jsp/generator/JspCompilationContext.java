/*
 * Holds the settings and working state for compiling one JSP or tag file of a web module. Callers
 * fill in the options through setters, then call compile. compile parses the source into a tree,
 * then hands this same context to a generator and a compiler, which read their settings back from
 * it. Output files are placed under the output directory by package and base name. The static
 * makeClassName turns a file path into a Java-safe name.
 */
package com.fensalor.web.jsp.generator;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.util.FileUtil;
import com.fensalor.util.Utils;
import com.fensalor.web.container.Resource;
import com.fensalor.web.container.ResourceLoader;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.jsp.compiler.JavaCompiler;
import com.fensalor.web.jsp.compiler.JspCompiler;
import com.fensalor.web.jsp.parser.JspParser;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.web.jsp.util.CharBuffer;
import com.fensalor.web.jsp.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * A JspCompilationContext encapsulates several aspects of the processing of a
 * JSP file and provides a uniform interface to various objects needed in the 
 * process.
 */
public final class JspCompilationContext {
    /**
     * Option fields below are plain storage; nothing in this class checks or derives them, so each
     * keeps its Java default until its setter is called.
     */
    private WebModule webapp;
    private ResourceLoader  resources;
    private String  path;
    private File    outputDir;
    private boolean isTagFile;
    private boolean keepGenerated;
    private boolean keepOnError;
    private boolean useDataFile;
    private boolean useSourceLineNumber;
    private boolean useCharArray;
    private String  defaultEncoding;
    private String  syntax;
    private boolean xmlFormed;
    private boolean elIgnored;
    private boolean scriptingInvalid;
    private boolean deferredSyntaxAllowed;
    private boolean trimWhitespaces;
    private String[] includePreludeList;
    private String[] includeCodaList;
    
    /**
     * Stays null until setJavaCompiler is called; getJavaCompiler returns whatever was set.
     */
    private JavaCompiler javac;
    private String className;
    private String packageName;
    private String baseName;
    /**
     * Created on the first addDependency call, so it is null while no dependency has been
     * recorded.
     */
    private List<String> dependencies;
    /**
     * Compile time, checksum and last-modified time are only stored here; callers both set and
     * read them.
     */
    private long compileTime;
    private long compileFileCheckSum;
    private long compileFileLastModifyTime;

    /**
     * One buffer is created per context and getTemplateText always hands out this same instance,
     * so all appends collect in one place.
     */
    private CharBuffer templateText = new CharBuffer();
    /**
     * Assigned only by compile; parse returns its tree without storing it, so getTree is null
     * until compile has run.
     */
    private Node.Root root;   
    private Log log;
    private List<String> innerClasses = Utils.newList();
    private int lookAHeadSize; // 前瞻且不清除的字符数
    
    private boolean eliteKeywordsAllow; //是否允许使用OracleEliteKeywordsList里面的标签
    
    /**
     * 是否允许使用OracleEliteKeywordsList里面的标签
     */
     public boolean isEliteKeywordsAllow() {
        return eliteKeywordsAllow;
    }
     
    /**
     * 设置是否允许使用OracleEliteKeywordsList里面的标签
     * @param eliteKeywordsAllow
     */
    public void setEliteKeywordsAllow(boolean eliteKeywordsAllow) {
        this.eliteKeywordsAllow = eliteKeywordsAllow;
    }
    
    /**
     * Only the module and path are set here; everything else, including the output directory and
     * base name that getFile needs, must be supplied through setters first.
     */
    public JspCompilationContext(WebModule webapp, String path) {
        this.webapp = webapp;
        this.path   = path;
    }

    /**
     * 所属的Web模块.
     *
     * @return The WebModule which was used to construct this
     * JspCompilationContext.
     */
    public WebModule getWebModule() {
        return webapp;
    }

    /**
     * JSP的路径.
     */
    public String getPath() {
        return path;
    }    
    
    /**
     * @return true if the page being compiled is a tag file
     */
    public boolean isTagFile() {
        return isTagFile;
    }

    public void setIsTagFile(boolean isTagFile) {
        this.isTagFile = isTagFile;
    } 
    
    /**
     * 代码输出目录.
     */
    public File getOutputDir() {
        return outputDir;
    }   

    public void setOutputDir(File outputDir) {
        this.outputDir = outputDir;
    }
         
    /**
     * 若为true, 则保存生成的代码文件.
     */
    public boolean keepGenerated() {
        return keepGenerated;
    }

    public void setKeepGenerated(boolean keepGenerated) {
        this.keepGenerated = keepGenerated;
    }

    /*发生错误时, 是否保存生成的代码文件*/
    public boolean keepOnError() {
        return keepOnError;
    }

    public void setKeepOnError(boolean keepOnError) {
        this.keepOnError = keepOnError;
    }

    /**
     * JSP页面的模版内容是否保存到.dat文件中?
     */
    public boolean useDataFile() {
        return useDataFile;
    }

    public void setUseDataFile(boolean useDataFile) {
        this.useDataFile = useDataFile;
    }

    /**
     * 是否维护原始JSP的行号.
     *
     * 如果为真, 则在Java代码中插入 '//#line'指令, 并用注释指明相应的JSP源的行号.
     * 否则, 两者均不用生成.
     */
    public boolean isUseSourceLineNumber() {
        return useSourceLineNumber;
    }

    public void setUseSourceLineNumber(boolean useSourceLineNumber) {
        this.useSourceLineNumber = useSourceLineNumber;
    }

    /**
     * JSP页面的模版内容是否保存到char数组中?
     */
    public boolean useCharArray() {
        return useCharArray;
    }

    public void setUseCharArray(boolean useCharArray) {
        this.useCharArray = useCharArray;
    } 
    
    /**
     * JSP的缺省编码的名称?
     */
    public String getDefaultEncoding() {
        return defaultEncoding;
    }

    public void setDefaultEncoding(String defaultEncoding) {
        this.defaultEncoding = defaultEncoding;
    }

    /**
     * JSP的语法是否从经典的变为XML的形式?
     * 可用的值为 'true', 'false', 和 'unspecified', 后者意味着根据JSP文件的扩展名来进行相应默认的选择.
     */
    public String getSyntax() {
        return syntax;
    }

    public void setSyntax(String syntax) {
        this.syntax = syntax;
    }   

    /**
     * JSP的语法是否为XML的形式?
     */
    public boolean isXmlFormed() {
        return xmlFormed;
    }

    public void setXmlFormed(boolean xmlFormed) {
        this.xmlFormed = xmlFormed;
    }
    
    /**
     * JSP的EL表达式能否不能被处理?
     */
    public boolean isELIgnored() {
        return elIgnored;
    }

    public void setELIgnored(boolean elignored) {
        elIgnored = elignored;
    }
    
    /**
     * JSP代码段 (scriptlets) 能否不能被处理?
     */
    public boolean isScriptingInvalid() {
        return scriptingInvalid;
    }

    public void setScriptingInvalid(boolean scriptingInvalid) {
        this.scriptingInvalid = scriptingInvalid;
    }

    /**
     * 延时语法是否允许?
     */
    public boolean deferredSyntaxAllowed() {
        return deferredSyntaxAllowed;
    }

    public void setDeferredSyntaxAllowed(boolean deferred) {
        deferredSyntaxAllowed = deferred;
    }
       
    /**
     * 删除无用的空白?
     */
    public boolean trimDirectiveWhitespaces() {
        return trimWhitespaces;
    }

    public void setTrimDirectiveWhitespaces(boolean trimWhitespaces) {
        this.trimWhitespaces = trimWhitespaces;
    }

    /**
     * The included-prelude list from <jsp-property-group>
     */
    public String[] getIncludePreludeList() {
        return includePreludeList;
    }

    public void setIncludePreludeList(String[] includePreludeList) {
        this.includePreludeList = includePreludeList;
    }

    /**
     * The included-coda list from <jsp-property-group>
     */
    public String[] getIncludeCodaList() {
        return includeCodaList;
    }

    public void setIncludeCodaList(String[] includeCodaList) {
        this.includeCodaList = includeCodaList;
    }

    /**
     * Besides returning the module's class loader, this asks the container to check for reloads
     * unless the container init parameter "jsp.checkModified" is exactly "false"; a missing
     * parameter or any other value triggers the check.
     */
    public ClassLoader getClassLoader() {
        WebModule webapp = getWebModule();
        WebContainer container = webapp.getContainer();
        if (container != null) {
            String value = container.getInitParameter("jsp.checkModified");
            if (!"false".equals(value))
                container.checkReload(true);
        }
        return webapp.getClassLoader();
    }

    /**
     * Unlike getClassLoader, this reads the class path without triggering the container's reload
     * check.
     */
    public String getClassPath() {
        return getWebModule().getClassLoader().getClassPath();
    }
    
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    
    public String getBaseName() {
        return baseName;
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    /**
     * A package such as "jsp.app" maps to outputDir/jsp/app; a null or empty package uses the
     * output directory itself.
     */
    public File getPackageDir() {
        String pkgname = getPackageName();
        if (pkgname == null || pkgname.length() == 0)
            return getOutputDir();

        String pkgpath = pkgname.replace('.', File.separatorChar);
        return new File(getOutputDir(), pkgpath);
    }

    /**
     * The name is built once and cached, for example package "jsp.app" and base "index" give
     * "jsp.app.index". Later changes to the package or base name do not affect it unless
     * setClassName replaces it.
     */
    public String getClassName() {
        if (className == null) {
            String pkg = getPackageName();
            if (pkg == null || pkg.length() == 0)
                className = getBaseName();
            else
                className = pkg + "." + getBaseName();
        }
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Duplicates are dropped by a linear contains check, and the first insertion order is kept.
     */
    public void addDependency(String file) {
        if (dependencies == null)
            dependencies = Utils.newList();

        if (!dependencies.contains(file))
            dependencies.add(file);
    }
    
    /**
     * Returns null rather than an empty array when no dependency was ever added; otherwise it
     * returns a fresh array copy of the list.
     */
    public String[] getDependencies() {
        if (dependencies == null)
            return null;
        String[] result = new String[dependencies.size()];
        dependencies.toArray(result);
        return result;
    }

    public long getCompileTime() {
        return compileTime;
    }

    public void setCompileTime(long compileTime) {
        this.compileTime = compileTime;
    }
    
    /**
     * For example, base "index" with extension ".class" gives packageDir/index.class.
     */
    public File getFile(String extension) {
        return new File(getPackageDir(), getBaseName() + extension);
    }
       
    /**
     * 得到资源加载器.
     */
    public ResourceLoader getResourceLoader() {
        if (resources == null)
            resources = webapp.getResourceLoader();

        return resources;
    }
    
    /**
     * 设置资源加载器. 
     */
    public void setResourceLoader(ResourceLoader resources) {
        this.resources = resources;
    }

    /**
     * A null path becomes "/" and "a.jsp" becomes "/a.jsp" before normalization; null is returned
     * when the resource does not exist.
     */
    public URL getResource(String path) throws MalformedURLException {
        if (path == null)
            path = "/";
        else if (!path.startsWith("/"))
            path = "/" + path;

        String norm = FileUtil.normalize(path);
        Resource res = getResourceLoader().getResource(norm);
        return res.exists() ? res.getURL() : null; 
    }
    
    /**
     * JSP所使用的Java编译器.
     */
    public JavaCompiler getJavaCompiler() {
        return javac;
    }

    public void setJavaCompiler(JavaCompiler javac) {
        this.javac = javac;
    }
    
    /**
     * 返回JSP语法树.
     */
    public Node.Root getTree() {
        return root;
    }

    public CharBuffer getTemplateText() {
        return templateText;
    }

    /**
     * Created lazily, so a context never returns a null log unless null was explicitly passed to
     * setLog.
     */
    public Log getLog() {
        if (log == null) {
            log = new Log();
        }
        return log;
    }

    public void setLog(Log log) {
        this.log = log;
    }
    
    public List<String> getInnerClasses() {
        return innerClasses;
    }

    public void addInnerClass(String binaryName) {
        innerClasses.add(binaryName);
    }

    public Node.Root parse(URL url, String encoding) throws IOException {
        return JspParser.getJspParser(this).parse(url, encoding);
    }

    /**
     * Stale .class and .dat outputs are deleted before parsing, so a failing parse, generate or
     * compile step does not leave the previous build's files in place. root is assigned before the
     * generator and compiler are obtained, so getTree already returns the new tree while they run.
     */
    public Node.Root compile(URL url, String encoding) throws IOException {
        getPackageDir().mkdirs();

        getFile(".class").delete();
        getFile(".dat").delete();

        root = JspParser.getJspParser(this).parse(url, encoding);
        JspGenerator.getJspGenerator(this).generate();
        JspCompiler.getJspCompiler(this).compile();
        return root;
    }

    /**
     * On systems with a backslash separator the path is lower-cased first, so differently cased
     * paths to the same file give the same name. Each byte of the UTF-8 form is mapped: '/'
     * becomes "._" or "$", '.' becomes "__", ASCII letters and digits stay, and any other byte
     * becomes '_' plus two hex digits. For example, "/a/b.jsp" with prefix "_jsp" and prependSlash
     * true gives "_jsp._a._b__jsp", with false "_jsp$a$b__jsp", and '-' gives "_2d".
     */
    public static String makeClassName(String filePath, boolean prependSlash,
                                       String classNamePrefix) {
        if (File.separatorChar  == '\\')
            filePath = filePath.toLowerCase();

        byte[] bytes;
        try {
            bytes = filePath.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this branch is not expected to be
            // reached.
            throw new InternalError();
        }

        StringBuffer buf = new StringBuffer(bytes.length + 8);
        buf.append(classNamePrefix);

        for (int i=0; i < bytes.length; i++) {
            // Masking with 0xFF turns signed bytes into 0 to 255, so non-ASCII bytes such as 0xC3
            // become "_c3" instead of a negative value.
            char ch = (char)(bytes[i] & 0xFF);
            if (ch == '/') {
                if (prependSlash)
                    buf.append("._");
                else
                    buf.append("$");
            }
            else if (ch == '.') {
                buf.append("__");
            }
            else if (ch >= 'a' && ch <= 'z' ||
                     ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9') {
                buf.append(ch);
            }
            else {
                buf.append('_');
                // Pads values below 16, so a tab (9) becomes "_09" and every escape stays two
                // digits long.
                if (ch < 16)
                    buf.append('0');
                buf.append(Integer.toHexString(ch));
            }
        }

        return buf.toString();
    }

    public long getCompileFileCheckSum() {
        return compileFileCheckSum;
    }

    public void setCompileFileCheckSum(long compileFileCheckSum) {
        this.compileFileCheckSum = compileFileCheckSum;
    }

    public long getCompileFileLastModifyTime() {
        return compileFileLastModifyTime;
    }

    public void setCompileFileLastModifyTime(
            long compileFileLastModifyTime) {
        this.compileFileLastModifyTime = compileFileLastModifyTime;
    }

	/**
	 * The look-ahead count is only stored here, and callers both set and read it.
	 */
	public int getLookAHeadSize() {
		return lookAHeadSize;
	}

	public void setLookAHeadSize(int lookAHeadSize) {
		this.lookAHeadSize = lookAHeadSize;
	}
}
