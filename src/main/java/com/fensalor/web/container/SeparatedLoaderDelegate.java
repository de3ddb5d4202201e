/*
 * Splits a web module's class loading across three chained loaders: a static loader for libraries,
 * a dynamic loader built on it for module classes, and a JSP loader built on the dynamic one.
 * Additions go to the dynamic loader, while class, resource and classpath lookups all start from
 * the JSP loader. initClassLoaders must run before any forwarding method, since those use the
 * loaders without null checks. recreate replaces only the dynamic and JSP loaders and carries
 * their URLs over, so the static loader lives as long as this delegate.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.logging.Logger;
import com.fensalor.util.DynamicClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Enumeration;

public class SeparatedLoaderDelegate extends ServletClassLoaderDelegate{
	private static Logger log = Logger.getLogger("com.fensalor.web.container.SeparatedLoaderDelegate");

    /**
     * Library loader; passed to the dynamic loader's constructor, and the only loader recreate
     * never replaces.
     */
    private ExtendableReloadableClassLoader staticLoader;
    /**
     * Receives every addClass, addFile and addURL call, and is passed to the JSP loader's
     * constructor.
     */
    private ReloadableClassLoader dynamicLoader;
	// for loading JSP
    private JSPClassLoader jspLoader;

    public SeparatedLoaderDelegate(){
    	log.debug("SeparatedLoaderDelegate created");
    }

    @Override
	public Class addClass(String name, byte b[]){
        return dynamicLoader.addClass(name, b);
    }

	@Override
	public Class addClass(String name, byte b[], ProtectionDomain pd){
        return dynamicLoader.addClass(name, b, pd);
    }

    @Override
	public void addFile(File file){
        dynamicLoader.addFile(file);
    }

    @Override
	public void addURL(URL url){
        dynamicLoader.addURL(url);
    }

	/** {@inheritDoc} */
	public Enumeration<URL> getResources(String name) throws IOException{
        return jspLoader.getResources(name);
    }

	@Override
	public String getClassPath(){
        return jspLoader.getClassPath();
    }

	@Override
	public URL getResource(String name){
        return jspLoader.getResource(name);
    }

	@Override
	protected void processJarProtocol(WebModule webModule, URL url, DynamicClassLoader cl, DynamicClassLoader cl1) throws IOException{
        super.processJarProtocol(webModule, url, cl, cl1);
        // After the base processing, every URL the dynamic loader holds is also registered on the
        // static loader through addExtendURL.
        addResourceURL();
    }

	@Override
	protected void processFileProtocol(URL url, DynamicClassLoader cl, DynamicClassLoader cl1) throws MalformedURLException,IOException{
        super.processFileProtocol(url, cl, cl1);
        addResourceURL();
    }

    private void addResourceURL(){
        for(URL url: dynamicLoader.getURLs())
            staticLoader.addExtendURL(url);
    }

	/** {@inheritDoc} */
	public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException{
        return jspLoader.loadClass(name, resolve);
    }

	/** {@inheritDoc} */
    public Class loadClass(String name) throws ClassNotFoundException {
    		return jspLoader.loadClass(name);
    }

	@Override
	public void recreate(){
        // A stale dynamic loader forces both rebuilds, because the JSP loader was constructed on
        // the old dynamic loader; otherwise only the JSP loader is rebuilt. Each new loader takes
        // over the URLs of the one it replaces.
        if(dynamicLoader.shouldReload()){
            dynamicLoader.invalidate();
            dynamicLoader = new ReloadableClassLoader(contextRoot, dynamicLoader.getURLs(), staticLoader);

            jspLoader.invalidate();
            jspLoader = new JSPClassLoader(contextRoot, jspLoader.getURLs(), dynamicLoader);
        }
		else if(jspLoader.shouldReload()){
            jspLoader.invalidate();
            jspLoader = new JSPClassLoader(contextRoot, jspLoader.getURLs(), dynamicLoader);
        }
    }

	@Override
	public void setBasePath(File file){
        // The base path goes to the JSP loader only, not to the class or library loaders.
        jspLoader.addFile(file);
    }

	@Override
	public boolean shouldReload(){
        // The JSP loader is checked first; the dynamic loader is only asked if the JSP loader does
        // not need reloading.
        return jspLoader.shouldReload() || dynamicLoader.shouldReload();
    }

	/**
	 * 返回加载动态类的加载器。
	 */
    public DynamicClassLoader getClassesLoader(){
        return dynamicLoader;
    }

    protected DynamicClassLoader getLibLoader(){
        return staticLoader;
    }

	@Override
	protected void initClassLoaders(String contextRoot, ClassLoader parent){
        // A null parent selects the one-argument constructor instead of passing null on.
        if(parent == null)
            staticLoader = new ExtendableReloadableClassLoader(contextRoot);
        else
            staticLoader = new ExtendableReloadableClassLoader(contextRoot, parent);

        dynamicLoader = new ReloadableClassLoader(contextRoot, staticLoader);
        jspLoader = new JSPClassLoader(contextRoot, dynamicLoader);
    }

    public ReloadableClassLoader getJspLoader(){
        return jspLoader;
    }

    /**
     * Null checks let this run safely before initClassLoaders or after a partial setup; the same
     * holds for setPreferWar and setId.
     */
    public void invalidate(){
        if (staticLoader != null)
            staticLoader.invalidate();
        if(dynamicLoader != null)
            dynamicLoader.invalidate();
        if(jspLoader != null)
            jspLoader.invalidate();
    }

    public void setPreferWar(boolean preferWar){
        if(staticLoader != null)
            staticLoader.setPreferWar(preferWar);
        if(dynamicLoader != null)
            dynamicLoader.setPreferWar(preferWar);
        if(jspLoader != null)
            jspLoader.setPreferWar(preferWar);
    }

	@Override
	public void setId(String id){
        if(staticLoader != null)
            staticLoader.setId(id);
        if(dynamicLoader != null)
            dynamicLoader.setId(id);
        if(jspLoader != null)
            jspLoader.setId(id);
    }

    @Override
	public URL[] getURLs(){
        // Static URLs come first, then dynamic ones, e.g. 2 and 3 URLs give a 5-element array with
        // the static ones at indexes 0 and 1. When one side is empty, the other side's array is
        // returned as is rather than copied.
        URL[] URLs01 = staticLoader.getURLs();
        URL[] URLs02 = dynamicLoader.getURLs();

		int len01 = URLs01.length;
		int len02 = URLs02.length;

        if(len01 == 0)
			return URLs02;

        if(len02 == 0)
			return URLs01;

		URL[] copy = Arrays.copyOf(URLs01, len01 + len02);
        System.arraycopy(URLs02, 0, copy, len01, len02);

        return copy;
    }
}
