/*
 * Pairs a ReloadableClassLoader for classes and libraries with a JSPClassLoader built with that
 * loader as its parent argument. addClass, addFile and addURL go to the dynamic loader, while
 * class, resource and class-path lookups go to the JSP loader. initClassLoaders must run before
 * any method that uses the loader fields without a null check. recreate swaps in new loaders when
 * either one reports that it should reload.
 */
package com.fensalor.web.container;

import com.fensalor.util.DynamicClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;

/**
 * 封装了Jsp和Servlet classLoader复杂的操作 
 *
 */
public class CompositeLoaderDelegate extends ServletClassLoaderDelegate{
    
    /**
     * Replaced by recreate when it must reload; a new jspLoader is then built on top of it.
     */
    private ReloadableClassLoader dynamicLoader;
    private JSPClassLoader jspLoader;
    

    @Override
    public Class addClass(String name, byte[] bytes) {
        return dynamicLoader.addClass(name, bytes);
    }

    @Override
    public Class addClass(String name, byte[] bytes, ProtectionDomain pd) {
        return dynamicLoader.addClass(name, bytes, pd);
    }
    
    @Override
    public void addFile(File dir) {
        dynamicLoader.addFile(dir);
    }

    @Override
    public void addURL(URL url) {
        dynamicLoader.addURL(url);
    }
    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return jspLoader.getResources(name);
    }
    
    public String getClassPath() {
        return jspLoader.getClassPath();
    }

    @Override
    public URL getResource(String name) {
        return jspLoader.getResource(name);
    }

    /**
     * Lookups go through jspLoader, which holds dynamicLoader as its parent argument, rather than
     * going straight to dynamicLoader.
     */
    public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        return jspLoader.loadClass(name, resolve);
    }

    public Class loadClass(String name) throws ClassNotFoundException {
        return jspLoader.loadClass(name);
    }

    
    /**
     * If the dynamic loader must reload, both loaders are rebuilt from their old URL lists, the
     * dynamic one first, because the new JSP loader needs it as parent. If only the JSP loader
     * changed, only that one is rebuilt, on the current dynamic loader. Each old loader is
     * invalidated before it is replaced.
     */
    @Override
    public void recreate() {
        if (dynamicLoader.shouldReload()){
            dynamicLoader.invalidate();
            dynamicLoader = new ReloadableClassLoader(this.contextRoot, 
                    dynamicLoader.getURLs(), parentLoader);
            jspLoader.invalidate();
            jspLoader = new JSPClassLoader(this.contextRoot, 
                    jspLoader.getURLs(), dynamicLoader);
        }else if (jspLoader.shouldReload()){
            jspLoader.invalidate();
            jspLoader = new JSPClassLoader(this.contextRoot, 
                    jspLoader.getURLs(), dynamicLoader);
        }
    }
    
    /**
     * The base directory is added to the JSP loader only, not to the dynamic loader.
     */
    @Override
    public void setBasePath(File dir) {
        jspLoader.addFile(dir);
    }

    @Override
    public boolean shouldReload() {
        return jspLoader.shouldReload() ||
               dynamicLoader.shouldReload();
    }
    
    @Override
    public DynamicClassLoader getClassesLoader() {
        return dynamicLoader;
    }
    
    @Override
    protected DynamicClassLoader getLibLoader() {
        return dynamicLoader;
    }

    @Override
    protected void initClassLoaders(String appDir, ClassLoader parent) {
        // A null parent selects the constructor without a parent. parentLoader is then read back
        // from the new loader so that recreate can rebuild on the same parent.
        if (parent == null){
            dynamicLoader = new ReloadableClassLoader(appDir);
        } else {
            dynamicLoader = new ReloadableClassLoader(appDir, parent);
        }
        parentLoader = dynamicLoader.getParent();
        jspLoader = new JSPClassLoader(appDir, dynamicLoader);
    }
    
    @Override
    public ReloadableClassLoader getJspLoader() {
        return jspLoader;
    }

    /**
     * The null checks let this run before initClassLoaders has run.
     */
    @Override
    public void invalidate() {
        if (dynamicLoader != null){
            dynamicLoader.invalidate();
        }
        if (jspLoader != null){
            jspLoader.invalidate();
        }
    }

    @Override
    public void setPreferWar(boolean preferWar) {
        if (dynamicLoader != null){
            dynamicLoader.setPreferWar(preferWar);
        }
        if (jspLoader != null){
            jspLoader.setPreferWar(preferWar);
        }
    }

    @Override
    public void setId(String id) {
        if (dynamicLoader != null){
            dynamicLoader.setId(id);
        }
        if (jspLoader != null){
            jspLoader.setId(id);
        }
    }

    /**
     * Only the dynamic loader's URLs are returned.
     */
    @Override
    public URL[] getURLs() {
        return dynamicLoader.getURLs();
    }

}
