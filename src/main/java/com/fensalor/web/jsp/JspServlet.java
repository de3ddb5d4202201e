/*
 * Serves JSP requests by mapping each request path to a Page record, cached in a shared map, that
 * decides whether to compile the JSP source into a servlet class or reuse a class that already
 * exists. init must run first: it creates the "jsp" scratch directory under the container's temp
 * directory, registers that directory with the JSP class loader and reads the options that every
 * compile uses. service, getServlet and loadPage all follow the same path: getPage finds or
 * creates the record, Page.load compiles when needed, and getServletClassName gives the name the
 * container then loads and runs. Lookups in the map and the service counters are guarded by the
 * map's lock, while a page's compile state is guarded by that Page's own monitor. A missing file
 * becomes a 404 and drops the unused record, and a compile error becomes a 500.
 */
package com.fensalor.web.jsp;

import com.fensalor.deploy.runtime.JspPropertyGroup;
import com.fensalor.deploy.runtime.ServletModel;
import com.fensalor.util.FileUtil;
import com.fensalor.util.Utils;
import com.fensalor.web.container.Resource;
import com.fensalor.web.container.ServletClassLoader;
import com.fensalor.web.container.ServletComponent;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.jsp.compiler.JavaCompiler;
import com.fensalor.web.jsp.compiler.REErrorMatcher;
import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.parser.ParseException;
import com.fensalor.web.resources.Resources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarEntry;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 负责编译并执行JSP页面的Servlet
 */
public class JspServlet extends HttpServlet {
	////////////////////////////////////////////////////////////////////
	// Data members
	////////////////////////////////////////////////////////////////////

	WebContainer container;		     // reference to the hosting container
	/**
	 * Output directory for compiled pages. checkClass and isExistPageClassFile also build expected
	 * .class paths under it, and init adds it to the JSP class loader's search path.
	 */
	File scratchDir;		     
	/**
	 * Keyed by request path plus any path info. Every access synchronizes on this map, and entries
	 * are removed only through discardPage.
	 */
	Map<String, Page> pages = Utils.newMap();			     // All pages our servlet is handling

	////////////////////////////////////////////////////////////////////
	// Configuration parameters
	////////////////////////////////////////////////////////////////////

	/**
	 * 是否关闭jsp编译功能，为true时，该实例不会编译jsp，只装入相应的已经编译好的
	 * jsp类。这对一个没有JDK仅有JRE的系统非常有用。
	 */
	boolean nocompile = false;

	/**
	 * 是否保留jsp编译生成的临时Java文件
	 */
	boolean keepGenerated = false;

	/**
	 * 编译出错时是否保留生成的临时Java文件
	 */
	boolean keepOnError = true;

	/**
	 * 是否使用包名和类名以避免类名冲突
	 */
	boolean usePackages = true;

	/**
	 * 是否使用数据文件
	 */
	boolean useDataFile = true;

	/**
	 * 是否在生成的Java代码中加入对应jsp源文件的行号
	 */
	boolean useSourceLineNumber = true;

	/**
	 * 是否在生成的Java代码中用char数据缓存的String
	 */
	boolean useCharArray = true;

	/**
	 * 是否检查jsp所依赖的文件是否有改动
	 */
	boolean checkDependencies = true;

	/**
	 * jsp编译出错时是否需要将错误信息传到客户端
	 */
	boolean sendErrorToClient = false;

	// the default encoding set by the "jsp.encoding" init parameter
	String defaultEncoding;

	/**
	 * Read from the servlet's own config, not from the container like the other options, and used
	 * only when no property group matches the page.
	 */
	String syntax;

	/**
	 * Passed to makeClassName for every new Page; a non-empty jsp.pkgPrefix replaces it.
	 */
	String pkgPrefix = "_jspx";

	/**
	 * One compiler instance is shared by every page this servlet compiles.
	 */
	JavaCompiler javac;

	/**
	 * The container gives seconds and init multiplies by 1000. A negative value stops rechecks
	 * once a page is loaded, and zero rechecks on every request.
	 */
	long reloadCheckInterval;				  // in milliseconds
	
	/**
	 * Stays 0 when jsp.lookAHeadSize is absent and becomes 512 only when the parameter is present
	 * but empty.
	 */
	int lookAHeadSize;

	////////////////////////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////////////////////////

	private static final String JSP_PRECOMPILE = "jsp_precompile";

	////////////////////////////////////////////////////////////////////
	// Initialization methods
	////////////////////////////////////////////////////////////////////

	/**
	 * 初始化JspServlet实例
	 */
	public void init(ServletConfig config) throws ServletException {
		// Lets the superclass keep the config first, which the log calls later in this servlet
		// depend on.
		super.init(config);

		// configure container level options
		container = (WebContainer) config.getServletContext();

		// The 1000L literal makes the product long, so a large seconds value cannot overflow int;
		// for example, 5 seconds becomes 5000 ms.
		this.reloadCheckInterval = container.getServletReloadCheckInterval() * 1000L;

		// configure service level options
		File tempDir = container.getTempDir();
		// For example, a temp dir of /tmp/app gives /tmp/app/jsp.
		scratchDir = new File(tempDir, "jsp");

		if (!scratchDir.exists()) {
			// If the directory cannot be created, init fails with a ServletException, so no page
			// can be served.
			if (!scratchDir.mkdirs())
				throw new ServletException(Resources._T("ERR_CREATE_TMPDIR_FAILED",
					scratchDir.getPath()));
		}

		ServletClassLoader loader = (ServletClassLoader) container.getClassLoader();
		// Registers the scratch directory with the JSP loader, which comes from the container
		// loader that checkClass later asks for page classes by name.
		loader.getJspClassLoader().addFile(scratchDir);

		// read configurable parameters
		String nocompileValue;
		// Boolean.valueOf yields true only for "true", ignoring case, so any other present value
		// turns the option off, while an absent parameter keeps the default. The boolean options
		// below follow the same rule.
		if ((nocompileValue = container.getInitParameter("jsp.nocompile")) != null)
			this.nocompile = Boolean.valueOf(nocompileValue).booleanValue();

		String keepGeneratedValue;
		if ((keepGeneratedValue = container.getInitParameter("jsp.keepGenerated")) != null)
			this.keepGenerated = Boolean.valueOf(keepGeneratedValue).booleanValue();

		// if keepGenerated is true, then keepOnError is always true
		if (keepGenerated)
			this.keepOnError = true;
		else {
			String keepOnErrorValue;
			if ((keepOnErrorValue = container.getInitParameter("jsp.keepOnError")) != null)
				this.keepOnError = Boolean.valueOf(keepOnErrorValue).booleanValue();
		}

		String usePackagesValue;
		if ((usePackagesValue = container.getInitParameter("jsp.usePackages")) != null)
			this.usePackages = Boolean.valueOf(usePackagesValue).booleanValue();

		String useDataFileValue;
		if ((useDataFileValue = container.getInitParameter("jsp.useDataFile")) != null)
			this.useDataFile = Boolean.valueOf(useDataFileValue).booleanValue();

		String sourceLineNumbersValue;
		if ((sourceLineNumbersValue = container.getInitParameter("jsp.sourceLineNumbers")) 
			!= null)
			this.useSourceLineNumber = Boolean.valueOf(sourceLineNumbersValue).booleanValue();

		String useCharArrayValue;
		if ((useCharArrayValue = container.getInitParameter("jsp.useCharArray")) != null)
			this.useCharArray = Boolean.valueOf(useCharArrayValue).booleanValue();

		String checkDependenciesValue;
		if ((checkDependenciesValue = container.getInitParameter("jsp.checkDependencies"))
			!= null)
			this.checkDependencies = Boolean.valueOf(checkDependenciesValue).booleanValue();

		String sendErrorValue;
		// This key has no "jsp." prefix, unlike the other options read here.
		if ((sendErrorValue = container.getInitParameter("sendErrorToClient")) != null)
			this.sendErrorToClient = Boolean.valueOf(sendErrorValue).booleanValue();

		String encodingValue;
		// An empty value is ignored, so defaultEncoding stays null unless set; that null reaches
		// the compile context whenever no property group matches.
		if ((encodingValue = container.getInitParameter("jsp.encoding")) != null
			&& encodingValue.length() != 0)
			this.defaultEncoding = encodingValue;

		String pkgPrefixValue;
		if ((pkgPrefixValue = container.getInitParameter("jsp.pkgPrefix")) != null
			&& pkgPrefixValue.length() != 0)
			this.pkgPrefix = pkgPrefixValue;
		
		String lookAHeadValue;
		if((lookAHeadValue = container.getInitParameter("jsp.lookAHeadSize")) != null){
			// A value that is not a number makes Integer.parseInt throw, which aborts init.
			if (lookAHeadValue.length() != 0)
				this.lookAHeadSize = Integer.parseInt(lookAHeadValue);
			else {
				this.lookAHeadSize = 512;
			}
		}
			

		//注意 : 页面对应的JspPropertyGroup配置会在Page对象编译的时候使用,覆盖这里的配置信息.
		
		syntax = config.getInitParameter("syntax");
		
		// initialize the javac engine
		String compilerName = container.getInitParameter("jsp.compiler");
		// Optional; when it is absent, the compiler keeps whatever error matcher it already has.
		String errorRegexp = container.getInitParameter("jsp.compiler.error.regexp");
		javac = JavaCompiler.getInstance(compilerName);

		if (errorRegexp != null)
			javac.setErrorMatcher(new REErrorMatcher(errorRegexp));
	}

	////////////////////////////////////////////////////////////////////
	// page caching management
	////////////////////////////////////////////////////////////////////

	private Page getPage(String path) {
		// The check and the insert share one lock, so concurrent first requests for the same path
		// end up with the same Page. Compiling happens later, outside this lock.
		Page page = null;
		synchronized (pages) {
			page = pages.get(path);
			if (page == null) {
				page = new Page(path);
				pages.put(path, page);
			}
		}

		return page;
	}

	private void discardPage(String path, Page page) {
		synchronized (pages) {
			// Removes the entry only if the map still holds this exact Page and it was never
			// loaded or compiled. A page compiled once (uniqueId 1) whose file is later deleted
			// stays in the map, keeping its counters and its id.
			if (pages.get(path) == page && !page.loaded && page.uniqueId == 0) {
				pages.remove(path);
			}
		}
	}

	////////////////////////////////////////////////////////////////////
	// Page
	////////////////////////////////////////////////////////////////////
	private class Page {
		private String path;	    // e.g. /test.jsp
		/**
		 * Looked up on the first load and reused after that.
		 */
		private Resource resource;
        /**
         * Set from makeClassName in the constructor and replaced by the compile context's name
         * after each compile.
         */
        private String className;
		/**
		 * The .class file from the last compile; if it is null, isExistPageClassFile derives it
		 * from scratchDir and className.
		 */
		private File pageClassFile;	   
		/**
		 * Starts at 0 and goes up by one after each successful compile; discardPage treats 0 as
		 * meaning the page was never compiled.
		 */
		private int uniqueId;	    // use "[class_name]?[unique_id]" to avoid name conflict
		private String magicClassName;
		/**
		 * Compared against dependency timestamps in shouldRecompile.
		 */
		private long compileTime;	    // in milli second

		/**
		 * Source timestamp and checksum, refreshed on each check and handed to the compile context
		 * before compiling.
		 */
		private long fileLastModifyTime;			
		private long fileCheckSum;

		/**
		 * Source timestamp and checksum recorded at compile time, either from the context after
		 * load or read back from an existing class by checkClass.
		 */
		private long compileLastModifyTime;
		private long compileCheckSum;
		private String deps[];		    // dependencies
		/**
		 * Time of the last check, used to throttle shouldRecompile.
		 */
		private long lastCheckTime;	    // in milli second
		/**
		 * True once a class is known to match the current source. It is cleared before compiling,
		 * so a failed compile forces a full recheck.
		 */
		private boolean loaded;		

		//页面服务时间(累计)和被访问次数
		private volatile long serviceTime;
		/**
		 * Written only under the map lock in addServiceTime and read without a lock by the
		 * getters.
		 */
		private volatile long serviceCount;

		Page(String path) {
			this.path = path;
			this.resource = null;
			this.className = JspCompilationContext.makeClassName(path, 
																 usePackages, pkgPrefix);
			this.uniqueId = 0;
			// Starts as "<className>?0" until the first compile changes the suffix.
			this.magicClassName = className + "?" + uniqueId;
			this.deps = null;
			this.compileTime = 0;
			this.lastCheckTime = 0;
            this.loaded = false;
			this.fileLastModifyTime = 0;
			this.compileLastModifyTime = 0;
			this.compileCheckSum = 0;
			this.fileCheckSum = 0;
			this.pageClassFile = null;
		}

		long getServiceTime() {
			return serviceTime;
		}
		
		// Not under the page's own lock, which load holds while the page compiles.
		void addServiceTime(long time) {
			synchronized (pages) {
				// volatile alone does not make += atomic, so the time and the count are both
				// updated under the map lock.
				this.serviceTime += time;
				this.serviceCount ++;
			}
		}

		long getServiceCount() {
			return serviceCount;
		}

		String getPath() {
			return this.path;
		}

		String getServletClassName() {
			// In nocompile mode no compile happens, so the plain name is used; otherwise, after a
			// second compile of class a.B, the name is "a.B?2".
			return ((nocompile) ? className : magicClassName);
		}

		/**
		 * Runs on the Page's monitor, so only one thread compiles a given page at a time. It
		 * returns true only when this call compiled the page, and forceReload skips the change
		 * check.
		 */
		synchronized boolean load(boolean forceReload) throws IOException {
			if (nocompile) {
				// Only a prebuilt class can be used here; if it cannot be loaded,
				// FileNotFoundException makes callers answer 404.
				if (!checkClass())
					throw new FileNotFoundException(path);

				return false;		// no compilation
			}

			// get resource
			if (resource == null) {
				try {
					resource = container.getResourceEx(path, true);
				} catch(MalformedURLException e) {
					// A malformed path is reported the same way as a missing file.
					throw new FileNotFoundException(path);
				}
			}

			if (!forceReload && !shouldRecompile(resource))
				return false;

			// load file
			if (!resource.exists() || resource.isCollection()) {
				// Clearing loaded makes the next request recheck right away instead of being
				// throttled.
				loaded = false;
				throw new FileNotFoundException(path);
			}

			// "a.b.C" splits into package "a.b" and class "C"; a name without a dot gets a null
			// package.
			int index = className.lastIndexOf('.');
			String pkg, cls;
			if (index == -1) {
				pkg = null;
				cls = className;
			}
			else {
				pkg = className.substring(0, index);
				cls = className.substring(index + 1);
			}

			JspPropertyGroup jpg = container.getJspPropertyGroup(path);
			

			JspCompilationContext ctx = new JspCompilationContext(container.getWebModule(), path);

			ctx.setPackageName(pkg);
			ctx.setBaseName(cls);
			ctx.setOutputDir(scratchDir);
			ctx.setKeepGenerated(keepGenerated);
			ctx.setKeepOnError(keepOnError);
			ctx.setUseDataFile(useDataFile);
			ctx.setUseSourceLineNumber(useSourceLineNumber);
			ctx.setUseCharArray(useCharArray);
			ctx.setJavaCompiler(javac);
			// Passes along the source timestamp and checksum gathered by the most recent
			// shouldRecompile.
			ctx.setCompileFileLastModifyTime(fileLastModifyTime);
			ctx.setCompileFileCheckSum(fileCheckSum);
			ctx.setLookAHeadSize(lookAHeadSize);
			// A matching property group replaces all servlet-level defaults. Without one, EL is
			// evaluated from Servlet 2.4 on and the servlet's encoding and syntax apply.
			if (jpg != null) {
				//jsp:property-group 配置的信息
				ctx.setDefaultEncoding(jpg.getPageEncoding());
				ctx.setSyntax(jpg.getJspSyntax());
				ctx.setELIgnored(jpg.isELIgnored());
				ctx.setScriptingInvalid(jpg.isScriptingInvalid());
				ctx.setDeferredSyntaxAllowed(jpg.isDeferredSyntaxAllowed());
				ctx.setTrimDirectiveWhitespaces(jpg.isTrimDirectiveWhitespaces());
				ctx.setIncludePreludeList(jpg.getIncludePreludeList());
				ctx.setIncludeCodaList(jpg.getIncludeCodaList());
			}
			else{
				ctx.setDefaultEncoding(defaultEncoding);
				ctx.setSyntax(syntax);
				ctx.setELIgnored(!container.getWebModule().isVersion(2, 4));
				ctx.setScriptingInvalid(false);
				ctx.setDeferredSyntaxAllowed(false);
				ctx.setTrimDirectiveWhitespaces(false);
				ctx.setIncludePreludeList(null);
				ctx.setIncludeCodaList(null);
			}

			// If compile throws, loaded stays false and none of the fields below change.
			loaded = false;
			ctx.compile(resource.getURL(), path);

			className = ctx.getClassName();
			// Bumping the id gives each compile a class name not used before, for example going
			// from "X?1" to "X?2".
			uniqueId++;
			magicClassName = className + "?" + uniqueId;
			deps = ctx.getDependencies();
			compileTime = ctx.getCompileTime();
			compileCheckSum = ctx.getCompileFileCheckSum();
			compileLastModifyTime = ctx.getCompileFileLastModifyTime();
			loaded = true;
			// Remembered so that isExistPageClassFile checks the actual output file.
			pageClassFile = ctx.getFile(".class");
			
			return true;
		}

		/**
		 * 判断jsp文件以及jsp包含或依赖的所有文件是否有改变
		 * @param resource
		 * @return true需要编译	false 不需要编译
		 * @throws IOException
		 */
	    private boolean shouldRecompile(Resource resource)
	    	throws IOException {
	        // The order is: throttle, refresh source stats, check that a class is usable, compare
	        // the source, check that the class file exists, then check dependencies. The first
	        // failing step asks for a recompile.
	        long curr = System.currentTimeMillis();
	        //只检查时间间隔大于设定值得jsp文件,设定值小于0时不检查
	        if (loaded && (reloadCheckInterval < 0
	            || curr - lastCheckTime < reloadCheckInterval)) {
	            // For example, with a 5000 ms interval, a last check at 10000 and now at 13000,
	            // the gap of 3000 is below 5000, so nothing is checked. A page that is not loaded
	            // is always checked.
	            return false;
	        }

	        // Recorded before the checks, so the next throttle window starts even when this call
	        // asks for a recompile.
	        lastCheckTime = curr;
	        // query it's checksum and lastModifyTime
	        fileCheckSum = FileUtil.checkSum(resource.getFile());
	        fileLastModifyTime = resource.getLastModified();

	        // A class that cannot be loaded, or whose compile data cannot be recovered, forces a
	        // compile.
	        if (!checkClass()) {
	        	return true;
	        }
	        
	        // Both values must differ: a file whose timestamp changed but whose checksum did not
	        // is left alone, and so is one with changed content but the same timestamp.
	        if (fileLastModifyTime != compileLastModifyTime
	            && compileCheckSum != fileCheckSum) { //检查jsp文件
	        	return true;
	        }
	        // A class file deleted from scratchDir forces a compile even when the source is
	        // unchanged.
	        if(!isExistPageClassFile()) { //检查缓存文件是否存在
	        	return true;
	        }
	        if (checkDependencies && deps != null) { //检查jsp包含或依赖的所有文件
	            for (int i = 0; i < deps.length; i++) {
	                String key = deps[i];
	                URL resURL;
	                // Keys starting with "/" are resolved inside the web module; other keys are
	                // parsed as absolute URLs, and a malformed one propagates as an IOException.
	                if(key.charAt(0) == '/') {
	                	resURL = container.getResource(key);
	                } else {
	                	resURL = new URL(key);    	
	                }
	                long currTimestamp = getLastModified(resURL);
	                // A missing or unreadable dependency (timestamp of 0 or less) or a newer one
	                // forces a compile; for example, compileTime 1000 and a dependency modified at
	                // 1500 gives a recompile.
	                if (currTimestamp <= 0 || currTimestamp > compileTime) {
	                	return true;
	                }
	            }
	        }
	        return false;
	    }
	    
	    /**
	     * Recovers the compile data of a class that already exists by calling static methods on
	     * it, falling back to the .class file's timestamp where a method cannot be called.
	     */
	    private boolean checkClass() {
	    	// reload class, update compile context
	    	if (loaded) {
	    		return true;	//already loaded
	    	}
	        Class clazz;
	        try {
	            // In compile mode this asks for the "?id" name, and any failure to load counts as
	            // unusable.
	            clazz = container.getClassLoader().loadClass(getServletClassName());
	        } catch (Throwable t) {
	            return false;
	        }

	    	// reset compileTime/compileFileLastModifyTime/compileFileCheckSum/deps
            try {
                // A static method with no arguments, invoked with a null target, whose result is
                // unboxed from a Long.
                compileTime = ((Long)clazz.getMethod("_jspx_getCompileTime").invoke(null)).longValue();
            } catch (Throwable t) {
            	//如果使用_jspx_getCompileTime()调用抛出异常,
				//可以通过jsp文件对应Java类生成的文件(.class)最后一次修改时间
				//获得compileTime
                //从scratchDir拼出文件名
                String className0 = className.replace('.', File.separatorChar);
                // For example, class a.b.C gives scratchDir/a/b/C.class; a missing file gives
                // lastModified 0, so the method returns false.
                File f = new File(scratchDir, className0 + ".class");
                compileTime = f.lastModified();

                //链接到scratchDir的Java类不存在
                if (compileTime <= 0) {
                	return false;
                }
            }
            try {
                compileLastModifyTime = ((Long)clazz.getMethod("_jspx_getJspFileLastModifyTime").invoke(null)).longValue();
            } catch (Throwable t) {
				//如果使用_jspx_getJspFileLastModifyTime()调用抛出异常,
            	//可以通过jsp文件对应Java类生成的文件(.class)最后一次修改时间
            	//获得compileLastModifyTime
                
                //从scratchDir拼出文件名
                String className0 = className.replace('.', File.separatorChar);
                File f = new File(scratchDir, className0 + ".class");
                // With this fallback, shouldRecompile compares the source timestamp against the
                // class file's timestamp.
                compileLastModifyTime = f.lastModified();
                //链接到scratchDir的Java类不存在
                if (compileLastModifyTime <= 0) {
                	return false;
                }
            }
            try{
            	compileCheckSum = ((Long)clazz.getMethod("_jspx_checkSum").invoke(null)).longValue();
            }catch (Throwable t) {
				//如果使用_jspx_checkSum()调用抛出异常,
				// compileCheckSum 将不能得到有效值,仅在nocompile模式下继续使用该类
            	if (!nocompile) {
            		// Without a checksum, the source cannot be compared, so in compile mode the
            		// class is treated as unusable and the page is compiled again.
            		return false;
            	}
            }
            try {
                // If this call fails, deps keeps its previous value, possibly null, and null turns
                // off dependency checks.
                deps = (String[]) clazz.getMethod("_jspx_getDependencies").invoke(null);
            } catch (Throwable t) {
				//如果使用_jspx_getDependencies()调用抛出异常,
				// deps 保持原值,不检查依赖文件
            }

            // Set even when some values came from the fallbacks, so later checks skip reloading
            // the class.
            loaded = true;
            return true;
	    }

		/**
		 * 判断jsp文件缓存的class文件是否存在
		 * @return true存在	false 不存在
		 */
		private boolean isExistPageClassFile(){
			// Derived once from scratchDir and className, then cached.
			if(pageClassFile == null) {
				String className0 = className.replace('.', File.separatorChar);
				pageClassFile = new File(scratchDir, className0 + ".class"); 
			}
			if(pageClassFile.exists()) {
				return true;	
			}
			return false;
		}
	    
	    private long getLastModified(URL resourceURL) {
	    	try {
		        if (resourceURL == null) {
		            // -1 (missing or failed) and 0 both fall under the "<= 0" recompile rule in
		            // shouldRecompile.
		            return -1; // non exist
		        }
				if (resourceURL.getProtocol().equals("file")) {
					// File.lastModified returns 0 for a missing file.
					return (new File(resourceURL.getFile())).lastModified();
				}
				else if (resourceURL.getProtocol().equals("jar")) {
					JarURLConnection jarURLConn = (JarURLConnection) resourceURL.openConnection();
					JarEntry entryItem = jarURLConn.getJarEntry();
					if (entryItem != null) {
						// The entry's time comes from the archive; a jar URL with no entry returns
						// 0.
						return entryItem.getTime();
					}
					else {
						return 0;
					}
				}
				else {
					// Other protocols use the connection's header value, which is 0 when unknown.
					return resourceURL.openConnection().getLastModified();
				}
	    	} catch (Exception e) {
	    		return -1;
	    	}
	    }
	}

	////////////////////////////////////////////////////////////////////
	// Page Compilation
	////////////////////////////////////////////////////////////////////
	public boolean loadPage(ServletModel servletModel) throws ServletException {
		try {
			// Resolves a servlet model's JSP file ahead of any request and stores the class name
			// to load in the model. It returns true when the page was compiled by this call.
			Page page = getPage(servletModel.getJspFile());
			boolean shouldRewireSlots = page.load(false);
			servletModel.setServletClass(page.getServletClassName());
			return shouldRewireSlots;
		} catch(ParseException e) {
			//编译有错,记录日志,抛出异常
			log(Resources._T("ERR_COMPILE_ERROR_X", e.getMessage()));
			// A compile error is both logged and rethrown; other IO failures, including a missing
			// file, become ERR_IO_ERROR.
			throw new ServletException(Resources._T("ERR_COMPILE_ERROR_X", e.getMessage()));
		} catch(IOException e) {
			throw new ServletException(Resources._T("ERR_IO_ERROR", e.getMessage()));
		}
	}

	////////////////////////////////////////////////////////////////////
	// actually process requests
	////////////////////////////////////////////////////////////////////

	/**
	 * 对jsp请求返回对应的jsp servlet实例对象,如果页面不存在或编译出错,将返回空
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return Servlet
	 * @throws Exception
	 */
	public Servlet getServlet(HttpServletRequest request,HttpServletResponse response) throws Exception {
		// 对jsp页面的请求
		String uri, pathInfo;
        
        // 获取请求的URI
        uri = (String) request.getAttribute("javax.servlet.include.servlet_path");
        // During an include, the include attributes name the included target, so they take
        // precedence over the request's own servlet path.
        if (uri != null) {
        	pathInfo = (String) request.getAttribute("javax.servlet.include.path_info");
		} else {
			uri = request.getServletPath();
            pathInfo = request.getPathInfo();
		}

		if (pathInfo != null) {
			// For example, servlet path "/jsp" with path info "/x.jsp" gives "/jsp/x.jsp"; with
			// null path info the servlet path is used alone.
			uri = uri + pathInfo;
		}
		
        // 获得Page对象,外部不可见
        Page page = getPage(uri);

        try {
			// load this page
			page.load(false);
		} catch (FileNotFoundException e) {
			// Dropping the unused record keeps requests for missing paths from growing the map.
			// The path is then URL-encoded for the message with slashes restored, so "/a b.jsp"
			// becomes "/a+b.jsp".
			discardPage(uri, page);
			String encodedMessage = URLEncoder.encode(uri, "UTF-8");
			encodedMessage = encodedMessage.replaceAll("%2F", "/");
			response.sendError(HttpServletResponse.SC_NOT_FOUND, 
						Resources._T("ERR_FILE_NOT_FOUND", encodedMessage));
			return null;
		} catch (ParseException e) {
			// log compilation error
			String logmsg = e.getLoggedMessage();
			// The compiler's output is sent to the client, HTML-escaped, only when the option is
			// on and a message exists; otherwise it is logged and a bare 500 is sent.
			if (logmsg != null && sendErrorToClient) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "<b>" + Resources._T("ERR_COMPILE_ERROR") +
									"</b><br><pre>\n" + encodeHTML(logmsg) + "</pre>");
			} else {
				log(Resources._T("ERR_COMPILE_ERROR_X", e.getMessage()), e);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			return null;
		} catch (IOException e) {
			throw new ServletException(Resources._T("ERR_IO_ERROR", e.getMessage()), e);
		}

		// get the servlet class name
        String className = page.getServletClassName();
		// If no component can be obtained for the class, the call fails with ServletException.
		ServletComponent component = container.loadInvokerServlet(uri, className, false);
		if(component==null){
			throw new ServletException(Resources._T("ERR_SERVLET_NOT_FOUND", className));	
		}

        // 返回对应的Servlet对象
		return component.getComponent();
	}
	
	/**
	 * 执行对JSP页面的请求
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException {
		
		// 获得请求的URI
		String uri, pathInfo;
        // The path is resolved the same way as in getServlet, so both look up the same map key for
        // a given request.
        uri = (String) request.getAttribute("javax.servlet.include.servlet_path");
        if (uri != null) {
        	pathInfo = (String) request.getAttribute("javax.servlet.include.path_info");
		}
		else {
			uri = request.getServletPath();
            pathInfo = request.getPathInfo();
		}

        if (pathInfo != null) {
		    uri += pathInfo;
        }
        
         // 获得对应页面的Page对象(外部不可见)
        Page page = getPage(uri);
        
        boolean shouldRewireSlots = false;	

         // load this page
        try {
        	// The result is passed to the container along with the request.
        	shouldRewireSlots = page.load(false);          
		} catch (FileNotFoundException e) {
			discardPage(uri, page);
			String encodedMessage = URLEncoder.encode(uri, "UTF-8");
			encodedMessage = encodedMessage.replaceAll("%2F", "/");
			response.sendError(HttpServletResponse.SC_NOT_FOUND, 
						Resources._T("ERR_FILE_NOT_FOUND", encodedMessage));
			return;
		} catch(ParseException e) {
			// log compilation error
			String logmsg = e.getLoggedMessage();
			if (logmsg != null && sendErrorToClient) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "<b>" + Resources._T("ERR_COMPILE_ERROR") +
									"</b><br><pre>\n" + encodeHTML(logmsg) + "</pre>");
			} else {
				log(Resources._T("ERR_COMPILE_ERROR_X", e.getMessage()), e);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			return;
		} catch (IOException e) {
			throw new ServletException(Resources._T("ERR_IO_ERROR", e.getMessage()), e);
		}
		try {
			//判断是否是一个预编译请求 -> 是的话,只是编译jsp,不运行servlet
			if (isPreCompilationRequest(request)) {
				return;    
			}
		} catch(ServletException e) {
			// A bad jsp_precompile value is reported to the client as a 500 with the error text.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			return;
		}
			
		// get the servlet class name
        String className = page.getServletClassName();
         // 调用对应的Servlet类
        long t = System.currentTimeMillis();
		// Time is measured in milliseconds around the call; if invoke throws, nothing is recorded.
		container.invoke(uri, className, request, response, uri, pathInfo, shouldRewireSlots);
		t = System.currentTimeMillis() - t;
		page.addServiceTime(t);
	}

	/**
	 * Determines whether the given request is a precompilation request.
	 * Returns <code>true</code> if the first <code>jsp_precompile</code>
	 * parameter in the query string has no value, an empty value or the value
	 * <code>true</code>, and <code>false</code> if its value is
	 * <code>false</code> or there is no such parameter.
	 * 
	 * @param request The servlet request we are processing
	 *
	 * @exception ServletException if the value of the jsp_precompile parameter
	 *            is other than given above
	 */
	private boolean isPreCompilationRequest(HttpServletRequest request)
			throws ServletException {

		boolean preCompile = false;
		String queryString = request.getQueryString();

		if (queryString == null) {
			return false;
		}

		/*
		 * Look through the query string for a parameter named jsp_precompile,
		 * and get its value (which will normally be first parameter, so
		 * optimize for that).
		 */
		if (queryString.equals(JSP_PRECOMPILE)) {
			return true;
		}
		int start = 0;
		int end = 0;
		while (start < queryString.length()) {
			
			// Only matches at the start of a parameter; in "jsp_precompiled=1" the next character
			// is 'd', so the parameter is skipped.
			if (queryString.startsWith(JSP_PRECOMPILE, start)) {
				end = start + JSP_PRECOMPILE.length();
				
				if ((end == queryString.length()) || 
					(queryString.charAt(end) == '&') ) {
					preCompile = true;
					break;
				}
				else if (queryString.charAt(end) == '=') {
					// The value runs up to the next '&' or to the end of the string.
					int semicolon = queryString.indexOf('&', end + 1);
					String value;
					if (semicolon == -1) {
						value = queryString.substring(end + 1);
					}
					else {
						value = queryString.substring(end + 1, semicolon);
					}
					if (value.equals("") || value.equals("true")) {
						preCompile = true;
						break;
					}
					else if (value.equals("false")) {
						preCompile = false;
						break;
					}
					else {
						// Any value other than empty, "true" or "false" is rejected.
						throw new ServletException(Resources._T("ERR_BAD_PRECOMP_REQUEST"));
					}
				}

			}
			// Jumps to the next parameter; for "a=1&jsp_precompile=false", start moves from 0 to
			// 4, where the value "false" gives false.
			start = queryString.indexOf('&', start);
			if (start == -1) {
				break;
			}
			start++;
		}
		return preCompile;
	}

	/**
	 * HTML encodes a given input string.
	 */
	private static String encodeHTML(String input) {
		// Escapes only <, > and &, which is enough for text placed inside the <pre> block; the
		// extra 100 characters of capacity leave room for entities.
		StringBuffer buff = new StringBuffer(input.length() + 100);
		for (int i = 0; i < input.length(); i++) {
			char ch = input.charAt(i);
			switch (ch) {
			case '<':
				buff.append("&lt;");
				break;
			case '>':
				buff.append("&gt;");
				break;
			case '&':
				buff.append("&amp;");
				break;
			default:
				buff.append(ch);
				break;
			}
		}
		return buff.toString();
	}
	
	
	//-------------------------jsp 统计功能--------------------------------
	//数据格式　key -> jsp包裹访问的虚拟 path (/test.jsp) value -> 数据集合(访问时间 访问次数)
	public Map<String,String[]> getJspStatisticsInfo(){
		//数据对应的容器
		Map<String,String[]> statisticsMap = new HashMap<String,String[]>();
		//将数据保存到statisticsMap内
		String pageUriAdd;
		Page page;
		// Takes the snapshot under the map lock, so no pages are added or removed while it runs.
		// Each value holds two decimal strings: total service time in ms and the request count.
		synchronized (pages) {
		Iterator keyIterator = pages.keySet().iterator();
		while(keyIterator.hasNext()){
			pageUriAdd = (String)keyIterator.next();
			page = pages.get(pageUriAdd);
			//服务时间－服务次数
			String statisticsStr[] = new String[2];
			statisticsStr[0] = String.valueOf(page.getServiceTime());
			statisticsStr[1] = String.valueOf(page.getServiceCount());
			
			statisticsMap.put(page.getPath(), statisticsStr);
		}
		}
		//返回数据
		return statisticsMap;
	}
	
}
