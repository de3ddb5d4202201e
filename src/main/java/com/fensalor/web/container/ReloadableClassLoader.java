/*
 * Class loader that remembers each class it finds itself, together with the file it came from and
 * that file's modification time, so shouldReload can tell when any such file has changed.
 * findClass fills the cache, and loadClass and getResource choose parent-first or local-first
 * lookup from the preferWar flag. invalidate empties the cache and marks the loader invalid. The
 * cache is touched only in synchronized methods of this loader.
 */
package com.fensalor.web.container;

import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.UCPClassLoader;
import com.fensalor.util.Utils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Class loader that should be used when a reloadable context is required.
 * The main difference with its parent is that this one will scan the class
 * files that this loader loaded, and can determine if a reloading operation
 * is required or not.
 */
public class ReloadableClassLoader
    extends DynamicClassLoader
{
    /**
     * One cache entry per class name. origin is null when the class came neither from a plain file
     * nor from a file: jar, and such entries never trigger a reload.
     */
    private static class ClassCacheEntry 
    {
        Class loadedClass;
        File origin;
        long lastModified;
    }

    private Map<String,ClassCacheEntry> cache = Utils.newMap();
    /**
     * Volatile so isValid can read it without taking this loader's lock.
     */
    private volatile boolean valid = true;
    private boolean preferWar = false;

    ReloadableClassLoader(String id)
    {
        this.id = id;
    }

    ReloadableClassLoader(String id, ClassLoader parent)
    {
        super(parent);
        this.id = id;

        // The context id is passed on to a DynamicClassLoader parent, but not to a parent that is
        // itself a ReloadableClassLoader.
        if (!(parent instanceof ReloadableClassLoader)
            && (parent instanceof DynamicClassLoader)) {
            ((DynamicClassLoader)parent).setId(id);
        }
    }

    ReloadableClassLoader(String id, URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
        this.id = id;
        if (!(parent instanceof ReloadableClassLoader)
            && (parent instanceof DynamicClassLoader)) {
            ((DynamicClassLoader)parent).setId(id);
        }
    }

    public String getContextRoot()
    {
        return id;
    }

    /**
     * Builds a path list from the file: URLs of this loader and every ancestor that is a
     * UCPClassLoader or URLClassLoader, nearest first, with each entry preceded by the path
     * separator. The boot class path is appended when that property is set, and non-file URLs are
     * skipped.
     */
    public String getClassPath()
    {
        StringBuffer sb = new StringBuffer();
        ClassLoader cl = this;
        while (cl != null)
        {
            URL[] urls = null;
            if (cl instanceof UCPClassLoader)
                urls = ((UCPClassLoader)cl).getURLs();
            else if (cl instanceof URLClassLoader)
                urls = ((URLClassLoader)cl).getURLs();
            if (urls != null)
            {
                for (URL elem : urls)
                {
                    if (elem.getProtocol().equals("file"))
                    {
                        sb.append(File.pathSeparator)
                          .append(new File(elem.getFile()).getAbsolutePath());
                    }
                }
            }
            cl = cl.getParent();
        }
        String bootClsPath = System.getProperty("sun.boot.class.path");
        if (bootClsPath != null)
            sb.append(File.pathSeparator).append(bootClsPath);
        return sb.toString();
    }

    protected synchronized Class<?> loadClass(String name, boolean resolve) 
        throws ClassNotFoundException
    {
        String fileSuffixs = System.getProperty("com.fensalor.classload.filter.suffix");
        String excludePkgs = System
                .getProperty("com.fensalor.classload.filter.excludePkg");
        // When the filter suffix property is set, a name ending with it is refused unless it
        // starts with one of the comma-separated package prefixes. With no prefixes given, every
        // such name is refused.
        if (fileSuffixs != null && name.endsWith(fileSuffixs)) {
            if (excludePkgs != null && excludePkgs.length() != 0) {
                boolean found = false;
                List<String> basePkg = Arrays.asList(excludePkgs.split(","));
                for (String s : basePkg) {
                    if (name.startsWith(s)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new ClassNotFoundException();
                }
            } else {
                throw new ClassNotFoundException();
            }
        }
        Class<?> clazz;
        // Core platform classes always go through the parent chain, even when preferWar is set.
        if (name.startsWith("java.") || name.startsWith("javax.")) {
            /* we will not reload these from the war */
            clazz = super.loadClass(name, resolve);
        } else if (preferWar) {
            // Local-first lookup, where only a ClassNotFoundException from this loader falls back
            // to the parent.
            try {
                clazz = findClass(name);
                if (resolve) {
                    resolveClass(clazz);
                }
            } catch (ClassNotFoundException cnfe) {
                // not found in war, load from parent
                clazz = super.loadClass(name, resolve);
            }
        } else {
            clazz = super.loadClass(name, resolve);
        }
        return clazz;
    }

    public URL getResource(String name) {
        URL url;
        if (preferWar) {
            url = findResource(name);
            if (url == null) {
                url = super.getResource(name);
            }
        } else {
            url = super.getResource(name);
        }
        return url;
    }

    /**
     * A cached name returns the same Class as before without reaching super.findClass again. A
     * class whose .class resource cannot be located is returned but not cached.
     */
    protected synchronized Class<?> findClass(String name) 
        throws ClassNotFoundException
    {
        ClassCacheEntry cce = cache.get(name);
        if (cce != null)
            return cce.loadedClass;

        Class<?> c = super.findClass(name);

        /*
         * Record the entry in the cache if we could determine
         * the class file it originated from.
         */
        URL url = findResource(name.replace('.', '/').concat(".class"));
        if (url == null)
            return c;
        
        File origin = null;
        // A file: URL names the class file itself. A jar:file:...!/ URL yields the jar path
        // between "file:" and "!/", so any rewrite of that jar marks its classes stale.
        if (url.getProtocol().equals("file"))
        {
            String path = url.getFile().replace('/', File.separatorChar);
            origin = new File(path);
        }
        else if (url.getProtocol().equals("jar"))
        {
            String file = url.getFile();
            if (file.startsWith("file:"))
            {
                int i = file.indexOf("!/");
                if (i != -1)
                {
                    String path = file.substring(5, i);
                    origin = new File(path.replace('/', File.separatorChar));
                }
            }
        }

        ClassCacheEntry newCce = new ClassCacheEntry();
        newCce.loadedClass = c;
        newCce.origin = origin;
        // With no origin the timestamp stays 0 and shouldReload skips the entry.
        if (origin != null)
            newCce.lastModified = origin.lastModified();
        cache.put(name, newCce);
        
        return c;
    }

    /**
     * Returns true as soon as any recorded file's timestamp differs from the one stored at load
     * time. File.lastModified returns 0 for a missing file, so a deletion also counts.
     */
    synchronized boolean shouldReload()
    {
        for (ClassCacheEntry cce : cache.values())
        {
            if (cce.origin != null 
                && cce.origin.lastModified() != cce.lastModified)
                return true;
        }
        return false;
    }

    public boolean isValid()
    {
        return valid;
    }

    /**
     * Emptying the cache makes shouldReload return false afterwards, and clearing the flag is what
     * isValid reports.
     */
    synchronized void invalidate()
    {
        cache.clear();
        valid = false;
    }
    
    public void setPreferWar(boolean preferWar)
    {
        this.preferWar = preferWar;
    }

    /**
     * Uses the same propagation rule for the id as the constructors.
     */
    @Override
    public void setId(String contextId) {
        this.id = contextId;

        ClassLoader parent = this.getParent();
        if (!(parent instanceof ReloadableClassLoader)
            && (parent instanceof DynamicClassLoader)) {
            ((DynamicClassLoader)parent).setId(contextId);
        }
    }
}
