/*
 * Command-line JSP precompiler: run builds a log, parses the flags, then compileFiles checks the
 * docroot and output directory, opens the web module and compiles either the named pages or every
 * .jsp and .jspx resource found by walking the module. Each page gets its own
 * JspCompilationContext, and their error counts are added into one total that decides the result.
 * All options and the loaded module live in instance fields shared by these methods, so run is
 * synchronized and must precede everything else. The tag library cache for the module is reset
 * when a run ends, whether or not it succeeded.
 */
package com.fensalor.web.jsp.jspc;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.deploy.runtime.ModuleType;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.logging.Level2;
import com.fensalor.util.FileUtil;
import com.fensalor.web.container.Resource;
import com.fensalor.web.container.ServletClassLoader;
import com.fensalor.web.jsp.compiler.JavaCompiler;
import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.parser.ParseException;
import com.fensalor.web.jsp.taglib.TagLibrary;
import com.fensalor.web.jsp.util.Log;
import com.fensalor.web.resources.Resources;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The main program for the JSP compiler
 */
public class Main {
  /**
   * Stays null when constructed with a Logger, which is why every stack-trace print checks it
   * first.
   */
  private PrintStream out;
  
  private Logger logger;
  private Log log;
  private File docroot;
  private String classpath;
  private boolean verbose;
  private boolean keep;
  private boolean nopkg;
  private String encoding;
  private String pkgPrefix;
  private String syntax;
  private String compiler;
  private File outputDir;
  private List<String> files;

  private WebModule webapp;
  private JavaCompiler javac;
  
  /**
   * Sum of each page's logged error count plus one per ParseException; zeroed at the start of each
   * run.
   */
  private int errors;
  
  public Main(Logger logger) {
    this.logger = logger;
  }
  
  public Main(PrintStream out) {
    this.out = out; 
  }
  
  /**
   * Returns true only if no exception escaped and the error total is still zero, e.g. two pages
   * with 0 and 1 errors give false; the process exit code follows from this.
   */
  public synchronized boolean run(String[] args) {
    errors = 0;
    if (logger != null) {
      log = new Log(logger);
    } else {
      // The verbose value here is left over from a previous run (or false), because the arguments
      // are not parsed yet; it is corrected just after parsing.
      log = new JspcLog(out, verbose);
    }
    
    try {
      if (!parseArguments(args)) {
        return false;
      }
      
      // the log was created before the arguments were parsed
      if (log instanceof JspcLog) {
        ((JspcLog)log).verbose = verbose;
      }
      
      compileFiles();
    } catch (JspcException e) {
      // Both branches log the message the same way; the cause's stack trace is printed only when
      // an output stream exists.
      if (e.getCause() != null) {
        if (out != null)
          e.getCause().printStackTrace(out);
        log.rawError(null, e.getMessage());
        return false;
      } else {
        log.rawError(null, e.getMessage());
        return false;
      }
    } catch (IOException e) {
      if (out != null)
        e.printStackTrace(out);
      log.rawError(null, e.getMessage());
      return false;
    } catch (Exception e) {
      if (out != null)
        e.printStackTrace(out);
      log.rawError(null, e.getMessage());
      return false;
    } finally {
      if (webapp != null) {
        TagLibrary.resetCacheForContext(webapp);
      }
    }
    
    return errors == 0;
  }
  
  /**
   * Needs docroot and outputDir already settled by compileFiles; only WAR archives are accepted.
   */
  private void loadWebModule() throws JspcException {
    try {
      J2EEApplication application = J2EEApplication.open(docroot);
      if (application.getModuleType() != ModuleType.WAR) {
        throw new JspcException(Resources._T("JSPC_INVALID_DOCROOT", docroot));
      }
      
      J2EEModule[] moduleList = application.getModuleList();
      // The assert runs only with assertions enabled; otherwise a wrong module type fails at the
      // cast and is wrapped as a load failure below.
      assert moduleList.length == 1 && moduleList[0] instanceof WebModule;
      webapp = (WebModule)moduleList[0];
        
      ServletClassLoader classLoader = webapp.getClassLoader();
      if(classpath != null) {
        URL[] classPath = FileUtil.getClassPath(classpath);
        for (URL url : classPath)
          classLoader.addURL(url);
      }
      
      // Adding the output directory lets the module's class loader find classes compiled into it.
      classLoader.addFile(outputDir);
      
      webapp.loadImplicitTaglibs();
    } catch (JspcException e) {
      throw e;
    } catch (Exception e) {
      throw new JspcException(Resources._T("JSPC_LOAD_WEBAPP_FAILED"), e);
    }
  }
  
  private void compileFiles() throws JspcException, IOException {
    // With no -docroot the current working directory is used.
    if (docroot == null)
      docroot = new File(System.getProperty("user.dir"));
    if (!docroot.exists()) {
      String msg = Resources._T("JSPC_DOCROOT_NOT_EXISTS", docroot);
      throw new JspcException(msg);
    }
    
    // The docroot may be a directory or a zip archive.
    if (!docroot.isDirectory() && !FileUtil.isZipFile(docroot)) {
      String msg = Resources._T("JSPC_INVALID_DOCROOT", docroot);
      throw new JspcException(msg);
    }
    
    // Default output is docroot/WEB-INF/classes for a directory or ./classes for an archive,
    // created if missing; an explicit -d must already exist as a directory.
    if (outputDir == null) {
      if (docroot.isDirectory()) {
        outputDir = new File(docroot, "WEB-INF");
        outputDir = new File(outputDir, "classes");
      } else {
        outputDir = new File(System.getProperty("user.dir"));
        outputDir = new File(outputDir, "classes");
      }
      
      if (!outputDir.isDirectory() && !outputDir.mkdirs()) {
        String msg = Resources._T("JSPC_CREATE_OUTPUTDIR_FAILED", outputDir);
        throw new JspcException(msg);
      }
    } else {
      if (!outputDir.exists()) {
        String msg = Resources._T("JSPC_OUTPUTDIR_NOT_EXISTS", outputDir);
        throw new JspcException(msg);
      }
      if (!outputDir.isDirectory()) {
        String msg = Resources._T("JSPC_OUTPUTDIR_NOT_EXISTS", outputDir);
        throw new JspcException(msg);
      }
    }
    
    loadWebModule();
    
    javac = JavaCompiler.getInstance(compiler);
    
    // An empty file list means compile the whole module starting at the root path.
    if (files.size() > 0) {
      for (String file : files) {
        compile(file);
      }
    } else {
      compilePath("/");
    }
  }
  
  /**
   * Paths ending in "/" are treated as directories and walked recursively; a null set means
   * nothing to compile there.
   */
  private void compilePath(String path) throws IOException {
    Set resourcePaths = webapp.getResourcePaths(path);
    if (resourcePaths == null) return;
    for (String resourcePath : (Set<String>)resourcePaths) {
      if (resourcePath.endsWith(".jsp") || resourcePath.endsWith(".jspx"))
        compile(resourcePath);
      else if (resourcePath.endsWith("/"))
        compilePath(resourcePath);
    }
  }
  
  private void compile(String path) throws IOException {
    // Normalized and given a leading slash, so "a/b.jsp" becomes "/a/b.jsp".
    String p = FileUtil.normalize(path);
    if (!p.startsWith("/"))
      p = "/" + p;
    
    URL url = webapp.getResource(p);
    if (url == null) {
      // A missing page is only a warning and does not raise the error total.
      log.warning(null, "JSPC_FILE_NOT_FOUND", p);
      return;
    }
    
    // The package is included unless -nopkg was given, with "_jspx" as the default prefix.
    String className = JspCompilationContext.makeClassName(p, !nopkg, pkgPrefix == null ? "_jspx" : pkgPrefix);
    String packageName, baseName;
    // Splits at the last dot, so "a.b.C" gives package "a.b" and base "C"; with no dot the package
    // is null.
    int index = className.lastIndexOf('.');
    if (index == -1) {
      packageName = null;
      baseName = className;
    } else {
      packageName = className.substring(0, index);
      baseName = className.substring(index + 1);
    }
    
    Resource r = webapp.getResourceEx(p);
    // The source's checksum and last-modified time are stored in the context alongside the
    // compiled output.
    long checkSum = FileUtil.checkSum(r.getFile());
    
    JspCompilationContext ctxt = new JspCompilationContext(webapp, p);
    ctxt.setOutputDir(outputDir);
    ctxt.setLog(log);
    
    // -keep keeps generated sources both after success and after a failed compile.
    ctxt.setKeepGenerated(keep);
    ctxt.setKeepOnError(keep);
    ctxt.setUseDataFile(true);
    ctxt.setUseCharArray(true);
    ctxt.setDefaultEncoding(encoding);
    ctxt.setSyntax(syntax);
    
    // These page options are fixed and cannot be set from the command line.
    ctxt.setELIgnored(false);
    ctxt.setScriptingInvalid(false);
    ctxt.setDeferredSyntaxAllowed(false);
    ctxt.setTrimDirectiveWhitespaces(false);
    ctxt.setIncludePreludeList(null);
    ctxt.setIncludeCodaList(null);
    
    ctxt.setPackageName(packageName);
    ctxt.setBaseName(baseName);
    ctxt.setJavaCompiler(javac);
      
    ctxt.setCompileFileLastModifyTime(r.getLastModified());
    ctxt.setCompileFileCheckSum(checkSum);
    
    try {
      if (verbose)
        log.info("JSPC_VERBOSE");
      ctxt.compile(url, p);
      // A ParseException counts as exactly one error; other errors come from the log's count.
      errors += ctxt.getLog().nerrors();
    } catch (ParseException e) {
      errors++;
    }
  }
  
  /**
   * Options are read until the first argument not starting with "-"; that and every later argument
   * become page paths. pkgPrefix is not reset here.
   */
  private boolean parseArguments(String[] args) {
    docroot = null;
    classpath = null;
    verbose = false;
    keep = false;
    nopkg = false;
    encoding = null;
    syntax = null;
    compiler = null;
    outputDir = null;
    files = null;
    
    int i = 0;
    try {
      for (; i < args.length; i++) {
        if (args[i].equals("-docroot")) {
          // args[++i] consumes the option's value; a missing value throws
          // ArrayIndexOutOfBoundsException, which prints usage and fails.
          docroot = new File(args[++i]);
        } else if (args[i].equals("-classpath")) {
          classpath = args[++i];
        } else if (args[i].equals("-v")) {
          verbose = true;
        } else if (args[i].equals("-verbose")) {
          verbose = true;
        } else if (args[i].equals("-keep")) {
          keep = true;
        } else if (args[i].equals("-nopkg")) {
          nopkg = true;
        } else if (args[i].equals("-encoding")) {
          encoding = args[++i];
        } else if (args[i].equals("-pkgPrefix")) {
          pkgPrefix = args[++i];
        } else if (args[i].startsWith("-syntax:")) {
          // Skips the 8 characters of "-syntax:"; only jsp, xml or guess are accepted.
          syntax = args[i].substring(8);
          if (!syntax.equals("jsp") && !syntax.equals("xml") && !syntax.equals("guess")){
            printUsage();
            return false;
          }
        } else if (args[i].equals("-compiler")) {
          compiler = args[++i];
        } else if (args[i].equals("-d")) {
          outputDir = new File(args[++i]);
        } else if (args[i].startsWith("-")) {
          printUsage();
          return false;
        } else {
          // For "-v a.jsp b.jsp" the loop stops at "a.jsp", giving files [a.jsp, b.jsp].
          break;
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      printUsage();
      return false;
    }
    
    if (classpath == null) {
      // Without -classpath the env.class.path system property is used, and may itself be null.
      classpath = System.getProperty("env.class.path");
    }
    
    files = new ArrayList<>();
    for (; i < args.length; i++) {
      files.add(args[i]);
    }
    
    return true;
  }
  
  private void printUsage() {
    System.out.println(Resources._T("JSPC_USAGE"));
  }
  
  public static void main(String[] args) {
    // Exit status 0 when run succeeds, 1 otherwise.
    System.exit(new Main(System.out).run(args) ? 0 : 1);
  }
  
  /**
   * Log that writes to the given stream, used when Main was built with a PrintStream.
   */
  private static class JspcLog extends Log {
    PrintStream out;
    private boolean verbose;

    public JspcLog(PrintStream out, boolean verbose) {
      this.out = out;
      this.verbose = verbose;
    }
    
    @Override
    protected void logMessage(Level level, String message) {
      // A message is printed, followed by a blank line, when verbose or when its level is at least
      // Level2.ERROR; anything else is dropped.
      if (verbose || level.intValue() >= Level2.ERROR.intValue()) {
        out.println(message);
        out.println();
      }
    }
  } // private static class JspcLog
}
