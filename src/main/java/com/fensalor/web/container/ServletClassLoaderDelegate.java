/*
 * Builds the class path of a web module for two dynamic loaders, one for library jars and one for
 * class files, which subclasses create in initClassLoaders and expose through getLibLoader and
 * getClassesLoader. initialize stores the shell loader, context root and parent, lets the subclass
 * set up its loaders, then picks a strategy by the module URL's protocol. A directory is added in
 * place, a jar archive is extracted under the module's temp directory, and any other URL gets only
 * its WEB-INF/classes/ path. Each jar handed to the lib loader by these methods is also recorded
 * in the jars list that getJarFiles reports.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.FileUtil;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * ServletClassLoaderDelegate. 
 */
public abstract class ServletClassLoaderDelegate 
     implements IServletClassLoaderDelegate { 

    /** List of jar files added to the lib loader. */
    protected List<File> jars = Utils.newList();	

    /**
     * Shell loader given to initialize; the context root is read from it there.
     */
    protected ServletClassLoader shellLoader;

    protected String contextRoot;

    /**
     * Parent given to initialize and passed on to initClassLoaders.
     */
    protected ClassLoader parentLoader;

    /**
     * Extracts only non-directory .jar entries under the prefix, so with prefix "WEB-INF/lib/" the
     * entry "WEB-INF/lib/a.jar" lands at dir/a.jar and is added to both the loader and the jars
     * list.
     */
    protected void extractEmbededJars(JarFile jarFile, String entryName, 
				      File dir, DynamicClassLoader loader) 
	throws IOException {
	Enumeration enu = jarFile.entries();
	while (enu.hasMoreElements()) {
	    JarEntry je = (JarEntry)enu.nextElement();
	    if (!je.isDirectory() && 
		je.getName().endsWith(".jar") && 
		je.getName().startsWith(entryName)) {
		File libFile = entryFile(dir, je.getName().
					 substring(entryName.length()));
		extractJarEntry(jarFile, je, libFile);
		loader.addFile(libFile);
		jars.add(libFile);
	    }
	}
	// Closes the archive when done, so in processJarProtocol this call has to follow
	// extractEmbededClasses on the same JarFile.
	jarFile.close();
    }

    protected void extractEmbededClasses(JarFile jarFile, String entryName, 
					 File dir, DynamicClassLoader loader)
	throws IOException {
	Enumeration enu = jarFile.entries();
	while (enu.hasMoreElements()) {
	    JarEntry je = (JarEntry)enu.nextElement();
	    // Every file under the prefix is copied, and the loader gets the target directory once
	    // rather than each file; the archive is left open here.
	    if (!je.isDirectory() && je.getName().startsWith(entryName)) {
		File classFile = entryFile(dir, je.getName().
					   substring(entryName.length()));
		extractJarEntry(jarFile, je, classFile);
	    }
	}
	loader.addFile(dir);
    }

    /**
     * Resolves an entry name under dir and compares canonical paths, so a name such as "../x.jar"
     * that leaves dir raises IOException instead of being written.
     */
    private static File entryFile(File dir, String name) throws IOException {
	File file = new File(dir, name);
	File base = dir.getCanonicalFile();
	if (!file.getCanonicalFile().toPath().startsWith(base.toPath())) {
	    throw new IOException("Jar entry is outside of target directory: "
				  + name);
	}
	return file;
    }

    private void extractJarEntry(JarFile jarFile, JarEntry je, File targetFile) 
	throws IOException {
	// Parent directories are created on demand because entries may sit in subfolders such as
	// "com/x/".
	File targetDir = targetFile.getParentFile();	
	if (targetDir != null && !targetDir.exists()) {
	    if (!targetDir.mkdirs()) {
		throw new IOException("Cannot create directory " + 
				      targetDir.getPath());
	    }
	}
	InputStream in = jarFile.getInputStream(je);
	// Nested finally blocks close the output first and the input last, even when the copy fails.
	try {
	    OutputStream out = new FileOutputStream(targetFile);
	    try {
		FileUtil.copy(in, out);
	    } finally {
		out.close();
	    }
	} finally {
	    in.close();
	}
    }    

    protected void addJars(File dir, DynamicClassLoader loader) 
	throws IOException {
	// list() yields null when dir is not a readable directory, and then nothing is added.
	String[] children = dir.list();
	if (children != null) {
	    // Sorting makes the order of jars on the class path, and in the jars list, follow file
	    // names rather than file system order.
	    Arrays.sort(children);
	    for (String child : children) {
		File file = new File(dir, child);
		if (file.isDirectory()) {
		    // an exploded jar directory is added as a jar, other directories are scanned
		    if (child.endsWith(".jar")) {
			loader.addFile(file);
			jars.add(file);
		    } else {
			addJars(file, loader);
		    }
		} else if (child.endsWith(".jar")) {
		    loader.addFile(file);
		    jars.add(file);   
		}
	    }
	}
    }

    public void initialize(ServletClassLoader shellLoader, 
			   ClassLoader parentLoader, WebModule webModule, 
			   URL url) throws IOException {
	this.shellLoader = shellLoader;
	this.contextRoot = shellLoader.getContextRoot();
	this.parentLoader = parentLoader;
	// The loaders are fetched only after initClassLoaders has run, so they reflect what the
	// subclass set up there.
	this.initClassLoaders(contextRoot, parentLoader);
	DynamicClassLoader libLoader = getLibLoader();
	DynamicClassLoader classesLoader = getClassesLoader();

	if (url.getProtocol().equals("file")) {
	    this.processFileProtocol(url, libLoader, classesLoader);
	} else if (url.getProtocol().equals("jar")) {
	    this.processJarProtocol(webModule, url, libLoader, classesLoader);
	} else {
	    this.processUnkownProtocol(url, classesLoader);
	}
    }

    public abstract DynamicClassLoader getClassesLoader();

    protected abstract DynamicClassLoader getLibLoader();

    protected abstract void initClassLoaders(String contextRoot,
					     ClassLoader parentLoader);

    /**
     * Returns a new array copied from the list, so writing into it leaves the recorded jars
     * unchanged.
     */
    public File[] getJarFiles() {
	File[] jarFiles = new File[jars.size()];
	jars.toArray(jarFiles);
	return jarFiles;
    }

    protected void processUnkownProtocol(URL url, DynamicClassLoader loader)
	throws MalformedURLException {

	String path = "WEB-INF/classes/";
	loader.addURL(new URL(url, path));
    }

    protected void processJarProtocol(WebModule webModule, URL url, 
				      DynamicClassLoader loader, 
				      DynamicClassLoader classesLoader)
	throws IOException { 
	File tempDir = webModule.getTempDir();
	File classesDir = new File(tempDir, "classes");
	File libDir = new File(tempDir, "lib");
	// Earlier extracted classes and jars are removed first so files from a previous run do not
	// stay on the class path.
	FileUtil.removeDir(classesDir);
	FileUtil.removeDir(libDir); 

	JarURLConnection connection = (JarURLConnection)url.openConnection();
	JarFile jar = connection.getJarFile();

	String path = "WEB-INF/classes/";
	extractEmbededClasses(jar, path, classesDir, classesLoader);
	path = "WEB-INF/lib/";
	extractEmbededJars(jar, path, libDir, loader);
    }

    protected void processFileProtocol(URL url, DynamicClassLoader loader, 
				       DynamicClassLoader classesLoader)
	throws MalformedURLException, IOException {

	String path = "WEB-INF/classes/";
	classesLoader.addURL(new URL(url, path));
	// The URL's file part is used as a local path; the lib folder is scanned only if it exists as
	// a directory.
	File file = new File(url.getFile());
	file = new File(file, "WEB-INF" + File.separator + "lib");
	if (file.isDirectory()) {
	    addJars(file, loader);
	}
    }

    /**
     * Returns whether the class was loaded by one of this delegate's loaders.
     */
    public boolean isLoadedClass(Class<?> clazz) {
	// Identity comparison of the defining loader, so a class defined by the parent or any other
	// loader yields false.
	ClassLoader clazzLoader = clazz.getClassLoader();
	if (clazzLoader == getLibLoader() || clazzLoader == getClassesLoader()
	    || clazzLoader == getJspLoader()) {	
	    return true;
	} else {
	    return false;
	}
    }
    
    public Package getPackage(String name) {
	Package pkg = null;
	// The classes loader is asked first and the JSP loader only when that finds nothing; null
	// comes back if neither knows the package.
	if (getClassesLoader() != null) {
	    pkg = getClassesLoader().getPackage(name);
	}

	if (pkg == null && getJspLoader() != null) {
	    pkg = getJspLoader().getPackage(name);
	}
	return pkg;
    }
}
