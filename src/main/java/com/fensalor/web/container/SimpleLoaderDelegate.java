/*
 * Servlet class loader delegate that sends every loading, resource and class-path call to one
 * JSPClassLoader, which serves as the classes loader, the lib loader and the JSP loader at once.
 * initClassLoaders must run first, since most members use the loader without checking for null;
 * recreate swaps in a fresh loader over the same URLs when shouldReload reports changed classes.
 */
package com.fensalor.web.container;

import com.fensalor.util.DynamicClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;

public class SimpleLoaderDelegate extends ServletClassLoaderDelegate {

    private JSPClassLoader jspLoader;

    public Class addClass(String name, byte[] bytes) {
        return jspLoader.addClass(name, bytes);
    }

    public Class addClass(String name, byte[] b, ProtectionDomain domain) {
        return jspLoader.addClass(name, b, domain);
    }

    public void addFile(File file) {
        jspLoader.addFile(file);
    }

    public void addURL(URL url) {
        jspLoader.addURL(url);
    }

    public Enumeration<URL> getResources(String name) throws IOException {
        return jspLoader.getResources(name);
    }

    public String getClassPath() {
        return jspLoader.getClassPath();
    }

    public URL getResource(String name) {
        return jspLoader.getResource(name);
    }

    public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        return jspLoader.loadClass(name, resolve);
    }

    public Class loadClass(String name) throws ClassNotFoundException {
        return jspLoader.loadClass(name);
    }

    public void recreate() {
        if (jspLoader.shouldReload()) {
            jspLoader.invalidate();
            // The old loader is invalidated before the new one is built with the same URLs,
            // context root and parent.
            jspLoader = new JSPClassLoader(contextRoot, jspLoader.getURLs(), parentLoader);
        }
    }

    public void setBasePath(File path) {
        // The base path is added as one more file entry of the loader.
        jspLoader.addFile(path);
    }

    /**
     * Returns true if any class of the loader have been changed.
     */
    public boolean shouldReload() {
        return jspLoader.shouldReload();
    }

    public DynamicClassLoader getClassesLoader() {
        return jspLoader;
    }

    protected DynamicClassLoader getLibLoader() {
        return jspLoader;
    }

    protected void initClassLoaders(String webRoot, ClassLoader parent) {
        // With no parent given, the loader chooses its own, and parentLoader is read back from it
        // so recreate builds on the same parent.
        if (parent == null) {
            jspLoader = new JSPClassLoader(webRoot);
        } else {
            jspLoader = new JSPClassLoader(webRoot, parent);
        }

        /* Reassign the parent loader */
        parentLoader = jspLoader.getParent();
    }

    public ReloadableClassLoader getJspLoader() {
        return jspLoader;
    }

    public void invalidate() {
        // Unlike most members, these few calls do nothing when initClassLoaders has not run yet.
        if (jspLoader != null) {
            jspLoader.invalidate();
        }
    }

    public void setPreferWar(boolean preferWar) {
        if (jspLoader != null) {
            jspLoader.setPreferWar(preferWar);
        }
    }

    public void setId(String id) {
        if (jspLoader != null) {
            jspLoader.setId(id);
        }
    }

    public URL[] getURLs() {
        return jspLoader.getURLs();
    }

}
