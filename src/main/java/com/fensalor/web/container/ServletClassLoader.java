/*
 * Gives each web module its own class loader by forwarding every loading, resource and lifecycle
 * call to a delegate created per module by ServletClassLoaderDelegateFactory. Both constructors
 * create the delegate and call initialize with this loader, the parent (null in the short form)
 * and the base path, so the delegate is ready before any other call. This class keeps only
 * contextRoot, parent and preferWar itself. preferWar is re-applied to the delegate after every
 * recreate.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.util.DynamicClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;

/**
 * ServletClassLoader为每个Servlet应用程序创建各自的类加载器，
 * 从而隔离各个Servlet应用程序。支持分离加载器或合并加载器。
 */
public final class ServletClassLoader extends DynamicClassLoader{
    private IServletClassLoaderDelegate delegate;
    private String contextRoot;
    private ClassLoader parent;
    /**
     * Remembered here so recreate can hand the current preference to the delegate again after its
     * loaders are rebuilt.
     */
    private boolean preferWar = false;

    /**
	 * 指定Servlet对应的Web模块对象和根路径。
     * @param webModule Web模块对象
     * @param basePath 根路径
     * @throws java.io.IOException
     */
    public ServletClassLoader(WebModule webModule, URL basePath) throws IOException{
        // No parent is stored on this path, so getParentClassloader returns null.
        this.contextRoot = webModule.getServerContextRoot() ; 
        this.delegate = ServletClassLoaderDelegateFactory.createDelegate(webModule);
        this.delegate.initialize(this, null, webModule, basePath);
    }
    
    /**
     * 指定Servlet对应的Web模块对象，根路径以及父加载器。
     * @param webModule Web模块对象
     * @param basePath 根路径
     * @param parent 父加载器
     * @throws java.io.IOException
     */
    public ServletClassLoader(WebModule webModule, URL basePath, ClassLoader parent) throws IOException{
        this.contextRoot = webModule.getServerContextRoot();
        this.parent = parent;
        this.delegate = ServletClassLoaderDelegateFactory.createDelegate(webModule);	
        this.delegate.initialize(this, parent, webModule, basePath);
    }

	@Override
	public void addURL(URL url){
        this.delegate.addURL(url);
    }

	@Override
	public void addFile(File file){
        this.delegate.addFile(file);
    }

    @Override
	public Class addClass(String name, byte b[]){
        return this.delegate.addClass(name, b);
    }

	@Override
	public Class addClass(String name, byte b[], ProtectionDomain pd){
        return delegate.addClass(name, b, pd);
    }
    
    /**
	 * 返回Servlet的context-root
     */
    public String getContextRoot(){
        return this.contextRoot;
    }

	public String getClassPath(){
        return this.delegate.getClassPath();
    }

    public File[] getJarFiles(){
        return this.delegate.getJarFiles();
    }

	/** {@inheritDoc} */
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException{
        // Synchronized on this loader, like shouldReload and recreate, so such a load cannot
        // interleave with a reload; loadClass(String) below is not synchronized and calls the
        // delegate directly.
        return this.delegate.loadClass(name, resolve);
    }

	/** {@inheritDoc} */
    public Class loadClass(String name) throws ClassNotFoundException {
    		return this.delegate.loadClass(name);
    }

	@Override
	public URL getResource(String name){
        return this.delegate.getResource(name);
    }

	/** {@inheritDoc} */
	public Enumeration<URL> getResources(String name) throws IOException{
        return this.delegate.getResources(name);
    }

    /**
     * 当前的基本路径或JAR文件是否需要重新加载。
     */
    public synchronized boolean shouldReload(){
        return this.delegate.shouldReload();
    }
    
    /**
     * 判断指定的类是否是由当前的加载器加载。
     * @param clazz 类
     */
    public boolean isLoadedClass(Class clazz){
        return this.delegate.isLoadedClass(clazz);
    }
    
    public ReloadableClassLoader getJspClassLoader(){
        return delegate.getJspLoader();
    }
    
	/**
	 * 修改基本路径或JAR文件后重新创建类加载器。
	 */
    public synchronized void recreate(){
        this.delegate.recreate();
        // recreate can replace the delegate's inner loaders, so the stored preference is set again
        // to cover the new ones.
        this.delegate.setPreferWar(this.preferWar);
    }
    
    /**
     * 调用此方法使类加载器停止加载任何剩余的类并且释放资源。
     */
    public void invalidate(){
        this.delegate.invalidate();
    }

    public void setPreferWar(boolean preferWar){
        this.preferWar = preferWar;
        this.delegate.setPreferWar(preferWar);
    }
    
    public void setId(String id){
        // The id replaces the context root, so getContextRoot returns the id from now on.
        this.contextRoot = id;
        this.delegate.setId(id);
    }
    
    public IServletClassLoaderDelegate getDelegate(){
        return this.delegate;
    }
    
    /**
     * Return a Package object for the named package, as provided by the delegate.
     * @param name the package name
     * @return a Package object for the named package
     */
    public Package getPackage(String name){
        // Package lookup is answered by the delegate rather than by this loader's own package
        // table.
        return delegate.getPackage(name);
    }
    
    public ClassLoader getParentClassloader(){
        return parent;
    }

    @Override
    public URL[] getURLs() {
    		return delegate.getURLs();
    }
}
