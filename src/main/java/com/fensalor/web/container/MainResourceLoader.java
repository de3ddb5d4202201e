/*
 * Combines a loader over the module tree with one loader for each jar or directory reported by the
 * web module's class loader, each rooted at META-INF/resources. getResource returns the first
 * resource that exists. getResourcePaths merges the listings from all loaders into one sorted set.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.util.FileUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * WEB所使用的资源文件，先到WAR的根目录下查找，
 * 再到各个jar（或目录）中的META-INF/resources下查找。
 */
public class MainResourceLoader implements ResourceLoader {
	private static final String RESOURCE_DIR = "META-INF/resources";
    
	/** 再查jar包中的资源*/
	Set<ResourceLoader> jars;
	/** 先从本war中查找*/
	private ResourceLoaderImpl main;

    public MainResourceLoader(WebModule wm, URL treeURL) {
        this.main = new ResourceLoaderImpl(treeURL);
        File[] jarFiles = wm.getClassLoader().getJarFiles();
        // Insertion order follows the class loader's jar list, so an earlier jar wins when several
        // contain the same resource.
        jars = new LinkedHashSet<ResourceLoader>(jarFiles.length);
        for (File jar : jarFiles) {
        	// Directories are addressed by a file URL and archives by a jar URL, both under the
        	// same resource prefix.
        	URL url = jar.isDirectory() ? FileUtil.getFileURL(jar) : FileUtil.getJarURL(jar);
            jars.add(new ResourceLoaderImpl(url, RESOURCE_DIR + "/"));
        }
    }
    
    
	/**
	 * When nothing exists anywhere, the missing main resource is returned, so callers must check
	 * exists() rather than null.
	 */
	public Resource getResource(String name) throws MalformedURLException {
		Resource resource = main.getResource(name);
		if (resource.exists()) {
			return resource;	
		}
		
		for (ResourceLoader resourceLoader : jars) {// 再访问jar
			Resource jarResource = resourceLoader.getResource(name);
			if (jarResource.exists()) {// 任何一个jar包中找到则直接返回。
				return jarResource;
			}
		}
		//最后返回main资源路径
		return resource;
	}

	
	public Set<String> getResourcePaths(String path) {
		Set<String> paths = main.getResourcePaths(path);
		// Copying into a TreeSet sorts the result, merges duplicate paths across loaders and
		// leaves the main loader's set unchanged.
		Set<String> resPaths = (paths == null) ? new TreeSet<String>() : new TreeSet<String>(paths);
		for (ResourceLoader resourceLoader : jars) {
			Set<String> subPaths = resourceLoader.getResourcePaths(path);
			if (subPaths != null) {
				resPaths.addAll(subPaths);
			}
		}
		return (resPaths.size() == 0) ? null : resPaths;
	}
}
