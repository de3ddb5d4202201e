/*
 * Serves a web application's resources from a directory, a jar (local or remote) or any other URL
 * by choosing one Loader in the constructor and forwarding every lookup to it. getLoader makes the
 * choice. A "jar:" URL, or any URL not ending in "/", gets a JarLoader; the second kind is first
 * converted with FileUtil.getJarURL. A "file:" directory gets a FileLoader, and other directory
 * URLs get the base Loader, which builds probing URLResource objects. Each loader turns a
 * "/"-rooted path into its own Resource type and, where it can, lists child paths.
 * getResourcePaths first answers plain file paths itself before asking the loader for a directory
 * listing.
 */
package com.fensalor.web.container;

import com.fensalor.util.FileUtil;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 实现ResourceLoader接口。可从以下几个来源获取资源：
 * <ul>
 * <li>文件目录
 * <li>jar文件（或zip文件）
 * <li>jar文件在网络上的路径
 * </ul>
 */
public class ResourceLoaderImpl implements ResourceLoader{
    private URL base;
    /**
     * Set once in the constructor and never replaced; every resource and listing request below
     * goes through it.
     */
    private Loader loader;

    /**
     * 创建一个从URL中获取资源的ResourceLoader。
     * @param url 为WEB-INF/classes文件夹的路径，或者jar文件的路径，jar文件可以在网络上。
     */
    public ResourceLoaderImpl(final URL url){
        // A null innerPath means paths resolve from the root of the directory or archive itself.
        this(url, null);
    }

    /**
     * 使用指定路径来创建一个ResourceLoader。当关联到jar文件中时，如果innerPath非null，
     * 则基路径base为jar文件中的innerPath目录。
     * @param url 为WEB-INF/classes文件夹的路径，或者jar文件的路径，jar文件可以在网络上。
     * @param innerPath jar文件中的一个路径。
     */
    public ResourceLoaderImpl(final URL url, final String innerPath){
        this.base = url;
        // getLoader throws IllegalArgumentException when the source cannot be opened, so loader
        // is never null from here on.
        this.loader = getLoader(url, innerPath);
    }

    /**
     * 根据给定路径寻找相对于root的资源。给出的路径必须是相对于root的，并以pathSeparator字符 "/"开头。
     * @param path 包含有相对目录和名称的绝对路径
     * @return 对应的资源
     */
    public Resource getResource(final String path) throws MalformedURLException{
        // Each call builds a new Resource with nothing cached; whether it exists is known only
        // through the returned object's exists().
        return loader.getResource(path);
    }

    /**
     * 返回相对于root的由path指定的目录下的所有资源路径。子目录的路径以 '/'结尾。
     * path不以 '/'开头时返回null。
     * @param path 要搜索的目录的路径
     */
    public Set<String> getResourcePaths(String path){
        // A null path throws NullPointerException here; a relative path yields null rather than an
        // exception.
        if(!path.startsWith("/"))
        	return null;

        if(!path.endsWith("/")){
            // If the addressed path is a file, return a single-element
            // set containing the path, or null if that path doesn't
            // exist.
            try{
                Resource res = loader.getResource(path);
                // A missing path is not rejected here; it falls through to the loader listing,
                // which yields null for every loader in this class because no such directory or
                // directory entry exists.
                if(res.exists()) {
                	if(!res.isCollection()) {
                		Set<String> c = Utils.newSortedSet();
                		c.add(path);
                		return Collections.unmodifiableSet(c);
                	}

                	// A directory named without its trailing slash, e.g. "/WEB-INF", becomes
                	// "/WEB-INF/" so it matches the slash-terminated keys and prefixes the loaders
                	// use for listings.
                	path += "/";
                }
            }
            catch(MalformedURLException e){
                // FileResource throws this for names rejected by its Windows path check, so such
                // paths count as not found.
                return null;
            }
        }

        // Null when the loader cannot list (the base Loader), the directory is empty, or it is
        // unknown.
        return loader.getResourcePaths(path);
    }

    //--------- PRIVATE METHODS -----------------------------------

    private Loader getLoader(URL url, String innerPath){
        try{
            // A "jar:" URL already addresses an archive, so innerPath is kept as a prefix for
            // entry names instead of being resolved as a URL.
            if("jar".equals(url.getProtocol()))
                return new JarLoader(url, innerPath);

            String file = url.getFile();
            // A trailing slash marks a directory; innerPath is resolved against it, e.g.
            // "file:/app/" with "WEB-INF/classes/" gives "file:/app/WEB-INF/classes/".
            if(file != null && file.endsWith("/")){
                if(innerPath != null && innerPath.length() > 0)
                    url = new URL(url, innerPath);
                // Only "file:" directories get direct file-system access; other protocols such as
                // http fall back to URLResource, which probes each resource over its connection.
                return "file".equals(url.getProtocol()) ? (Loader)new FileLoader(url) : new Loader(url);
            }

            // JAR file, either local or remote, that doesn't end in "/".

            return new JarLoader(FileUtil.getJarURL(url), innerPath);
        }catch(IOException ioe){
            // Any failure to open the source is reported to the caller.
            throw new IllegalArgumentException("Cannot open resource source " + url, ioe);
        }
    }

    /**
     * Maps a "/"-rooted name onto a File under the root directory and a URL under the base URL;
     * the name is kept unchanged for getName.
     */
    private static class FileResource implements Resource{
        private File file;
        private URL url;
        private String name;

        FileResource(File root, URL base, String name) throws MalformedURLException{
            this.name = name;

            // "/" stands for the root itself; any other name loses its leading slash so both File
            // and URL resolve relative to the root, e.g. "/css/a.css" gives root/css/a.css and
            // base + "css/a.css".
            if(name.equals("/")){
    			file = root;
    			url = base;
            }
            else{
    			String path = name.substring(1);
    			file = new File(root, path.replace('/', File.separatorChar));
                url = new URL(base, path);
            }

            // Only on Windows (backslash separator): the absolute and canonical paths must agree
            // ignoring case, so a name such as "/a/../b", whose canonical form drops the "..", is
            // rejected with MalformedURLException.
            if(File.separatorChar == '\\'){
    			// Make sure we're getting the exact case.
    			String abs, can;
    			try{
                    abs = file.getAbsolutePath();
                    can = file.getCanonicalPath();
    			}
    			catch(IOException ex){
                    throw new MalformedURLException(this.name);
    			}

                if(!abs.equalsIgnoreCase(can))
                    throw new MalformedURLException(this.name);
            }
        }

        public String getName(){
            return name;
        }

        public URL getURL(){
            return url;
        }

        public File getFile(){
            return this.file;
        }

        public byte[] getContents(){
            // Contents are never buffered; callers read the file through getInputStream.
            return null;
        }

        public InputStream getInputStream() throws IOException{
            return new FileInputStream(file);
        }

        public OutputStream getOutputStream() throws IOException{
            return new FileOutputStream(file);
        }

        public int getContentLength(){
            // The long length is narrowed to int, so sizes above Integer.MAX_VALUE do not fit.
            return (int)file.length();
        }

        public String getContentType(){
            return null;
        }

        public long getLastModified(){
            // File.lastModified gives 0L for a missing file.
            return file.lastModified();
        }

        public boolean exists(){
            return file.exists();
        }

        public boolean isCollection(){
            return file.isDirectory();
        }
    }

    private static class FileLoader extends Loader{
        private File dir;

        FileLoader(URL base) throws IOException{
            super(base);

            String file = base.getFile();
            // Builds the local directory from the URL's path part, with forward slashes turned
            // into the platform separator.
            dir = new File(file.replace('/', File.separatorChar));
        }

        Resource getResource(String path) throws MalformedURLException{
            return new FileResource(dir, getBaseURL(), path);
		}

        Set<String> getResourcePaths(String path){
            // File.list gives null when the path is missing or not a directory; an empty directory
            // is also reported as null below, matching PathEntry.getPaths.
            File cur = new File(dir, path.replace('/', File.separatorChar));
            String[] lst = cur.list();
            if(lst == null || lst.length == 0)
            	return null;

			Set<String> c = Utils.newSortedSet();

            // Children are appended to the request path, with directories marked by a trailing
            // slash, e.g. path "/WEB-INF/" and child directory "lib" give "/WEB-INF/lib/".
            for(String file : lst){
                if(new File(cur, file).isDirectory())
                    c.add(path + file + "/");
                else
                    c.add(path + file);
            }

            return Collections.unmodifiableSet(c);
        }
    }

    private static class JarResource implements Resource{
        private JarFile jar;
        private JarEntry entry;
        private URL url;
        private String name;

        JarResource(JarFile jar, URL base, String name) throws MalformedURLException{
            this.jar = jar;
            this.name = name;

            // The root gets a synthetic entry named "/", which JarEntry reports as a directory, so
            // the root always exists and is a collection.
            if(name.equals("/")){
    			this.url = base;
                entry = new JarEntry("/");
            }
            else{
    			String path = name.substring(1);
    			// String concatenation, not URL resolution, so base is expected to end just before
    			// entry names, e.g. "jar:file:/a.jar!/" + "x/y".
    			url = new URL(base + path);
    			// The directory form is tried first so "/WEB-INF" finds the "WEB-INF/" entry; the
    			// exact name is the fallback, and a null entry means the resource does not exist.
    			if(!path.endsWith("/"))
    				entry = jar.getJarEntry(path + "/");
    			if(entry == null)
    				entry = jar.getJarEntry(path);
            }
        }

        public String getName(){
            return name;
        }

        public URL getURL(){
            return url;
        }

        public File getFile(){
            return null;
        }

        /**
         * @return null
         */
        public byte[] getContents(){
            return null;
        }

        public InputStream getInputStream() throws IOException{
            // A missing entry gives a null stream rather than an exception.
            return entry == null ? null : jar.getInputStream(entry);
        }

        public OutputStream getOutputStream() {
            return null;
        }

        public int getContentLength(){
            // -1 for a missing entry, and also when the jar does not record the size, since
            // JarEntry.getSize returns -1 then.
            return entry == null ? -1 : (int)entry.getSize();
        }

        /**
         * @return null
         */
        public String getContentType(){
            return null;
        }

        public long getLastModified(){
            return entry == null ? 0L : entry.getTime();
        }

        public boolean exists(){
            return entry != null;
        }

        public boolean isCollection(){
            return entry != null && entry.isDirectory();
        }
    }

    /**
     * Reads resources from one JarFile opened through a JarURLConnection, and answers listings
     * from a map of directory name to PathEntry that is built lazily and held only weakly.
     */
    private static class JarLoader extends Loader{
        private JarFile jar;
        /**
         * Volatile so the lock-free read in getResourcePaths sees a map fully built by populate;
         * weak so the listing map can be dropped under memory pressure and rebuilt on demand.
         */
        private volatile WeakReference<Map<String, PathEntry>> resourcePathsRef;
        private String innerRoot;

        JarLoader(URL url) throws IOException{
            this(url, null);
        }

        JarLoader(URL url, String innerRoot) throws IOException{
            super(url);
            this.jar = ((JarURLConnection)url.openConnection()).getJarFile();
            this.innerRoot = innerRoot;
        }

        Resource getResource(String path) throws MalformedURLException{
            // innerRoot is joined without a separator, e.g. innerRoot "web/" and path "/a.txt"
            // give "/web/a.txt", so it is expected to end with "/".
            return new JarResource(jar, getBaseURL(), (innerRoot == null ? path : "/" + innerRoot + path.substring(1)));
		}

        private Map<String, PathEntry> getResourcePathsCache(){
            if(resourcePathsRef == null) 
            	return null;

            return resourcePathsRef.get();
        }

        Set<String> getResourcePaths(String path){
            // Fast path without locking; a null here means the map was never built or was
            // reclaimed, and populate rebuilds it.
            Map<String, PathEntry> resourcePaths = getResourcePathsCache();
            if(resourcePaths == null)
                resourcePaths = populate();

            PathEntry entry = resourcePaths.get(path);
            if(entry == null) return null;

            return entry.getPaths();
        }

        /**
         * Synchronized and re-checked so concurrent callers build the map only once.
         */
        private synchronized Map<String, PathEntry> populate(){
            Map<String, PathEntry> resourcePaths = getResourcePathsCache();
            if(resourcePaths != null)
            	return resourcePaths;

            Map<String, PathEntry> map = Utils.newMap();

            // Add the root
            map.put("/", new PathEntry("/"));

            Enumeration<JarEntry> en = jar.entries();
            while(en.hasMoreElements()){
                JarEntry entry = en.nextElement();
                // Entry names get a leading slash so the map keys match the "/"-rooted request
                // paths.
                String name = "/" + entry.getName();

                if(entry.isDirectory())
                    map.put(name, new PathEntry(name));

                // The trailing slash of a directory is skipped when locating the parent, e.g.
                // "/a/b/" and "/a/b/c.txt" both search back from before their last character and
                // find parent "/a/" and "/a/b/" respectively.
                int end = name.length() - 1;
                if(name.charAt(end) == '/')
                    end--;

                // Add entry to its parent
                int pos = name.lastIndexOf('/', end);
                PathEntry parent = map.get(name.substring(0, pos + 1));
                // A child is listed only if its parent directory entry was seen earlier in the
                // jar's enumeration, or the parent is the root.
                if(parent != null)
                    parent.addPath(name);
            }
            // The map is published only after it is complete, so readers never see a partial
            // listing.
            resourcePathsRef = new WeakReference<Map<String, PathEntry>>(map);
    				
			return map;
        }
    }

    /**
     * Collects the sorted child paths of one jar directory; the set is created on the first
     * addPath.
     */
    private static class PathEntry{
        private String name;
        private Set<String> paths;

        PathEntry(String name){
            this.name = name;
        }

        String getName(){
            return name;
        }

        void addPath(String path){
            if(paths == null)
                paths = Utils.newSortedSet();
            paths.add(path);
        }

        Set<String> getPaths(){
            // An empty listing is reported as null, matching FileLoader's answer for an empty
            // directory.
            if(paths == null || paths.isEmpty())
            	return null;

            return Collections.unmodifiableSet(paths);
        }
    }

    /**
     * Checks at construction whether the URL can be reached and keeps the open connection for
     * later calls; a null connection means the resource does not exist.
     */
    private static class URLResource implements Resource{
        private URL url;
        private URLConnection uc;
        private String name;

        URLResource(URL base, String name) throws MalformedURLException{
            this.name = name;

            if(name.equals("/"))
                this.url = base;
            else
                this.url = new URL(base, name.substring(1));

            // Opening the connection does network or file I/O on every construction: an HTTP
            // status of 400 or above, or any exception, marks the resource missing; other
            // protocols test reachability by opening and closing a stream.
            try{
                uc = url.openConnection();
                if(uc instanceof HttpURLConnection){
                    if(((HttpURLConnection)uc).getResponseCode() >= 400)
                        uc = null;
                }
                else{
                    InputStream in = url.openStream();
                    in.close();
                }
            }
            catch(Exception ex){
                uc = null;
            }
        }

        public String getName(){
            return name;
        }

        public URL getURL(){
            return url;
        }

        public File getFile(){
            return null;
        }

        /**
         * @return null
         */
        public byte[] getContents(){
            return null;
        }

        public InputStream getInputStream() throws IOException{
            // Reuses the connection opened by the constructor rather than opening a new one.
            return uc == null ? null : uc.getInputStream();
        }

        public OutputStream getOutputStream() throws IOException{
            return uc == null ? null : uc.getOutputStream();
        }

        public int getContentLength(){
            return uc == null ? -1 : uc.getContentLength();
        }

        public String getContentType(){
            return uc == null ? null : uc.getContentType();
        }

        public long getLastModified(){
            return uc == null ? 0L : uc.getLastModified();
        }

        public boolean exists(){
            return uc != null;
        }

        public boolean isCollection(){
            // URL resources can never be listed, so they are never reported as collections.
            return false;
        }
    }

    /**
     * Fallback loader for non-file, non-jar directory URLs: resources are probed through
     * URLResource and listings are not supported.
     */
    private static class Loader {
        private URL base;

        Loader(URL base) {
            this.base = base;
        }

        URL getBaseURL() {
            return base;
        }

        Resource getResource(String path) throws MalformedURLException{
            return new URLResource(base, path);
        }

		Set<String> getResourcePaths(String path){
            return null;
        }
    }
}
