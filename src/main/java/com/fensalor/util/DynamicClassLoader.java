/*
 * Class loader built on UCPClassLoader whose search path can grow at run time and which can define
 * classes from supplied bytes. Every instance gets the shared URL stream handler factory, which
 * supplies JarURLStreamHandler for "jar" URLs. addURL ignores URLs already on the path. addClass
 * first tries a normal load by name and defines the bytes only when that fails, after passing them
 * through each registered ClassTransformer in order. copy builds a new loader with the same URLs
 * and parent.
 */
package com.fensalor.util;

import java.io.File;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 动态类加载器.
 * <p>
 * 动态类加载器允许{@link #addFile}或{@link #addURL}动态地将类文件和URL连接到类加载器的已有类路径中去.
 */
public class DynamicClassLoader extends UCPClassLoader {
	/**
	 * 类加载器中的字节码转换器
	 */
	private ArrayList<ClassTransformer> transformers = null;
	
	/**
	 * 标记类加载器
	 */
	protected String id;
	
	/**
	 * 设置类加载器的标记
	 */ 
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * 获取类加载器的标记
	 */
	public String getId() {
		return id;
	}
	
	//获取当前线程的上下文类加载器
	private static ClassLoader getContextClassLoader() {
		ClassLoader cl = AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
			public ClassLoader run() {
				return Thread.currentThread().getContextClassLoader();
			}
		});

		if (cl == null)
			cl = ClassLoader.getSystemClassLoader();

		return cl;
	}

	/**
	 * 使用指定的父类加载器构造一个动态类加载器, 父类加载器为空时使用公共类加载器.
	 */
	public DynamicClassLoader(ClassLoader parent) {
		// A null parent falls back to LauncherUtil.getCommonClassLoader(). factory is a static
		// field, so it is initialized when the class is initialized, before any constructor runs.
		super(new URL[0], parent!=null?parent:LauncherUtil.getCommonClassLoader(), factory);
	}
	
	/**
	 * 以公共类加载器为父类加载器构造一个动态类加载器.
	 */
	public DynamicClassLoader() {
		this(null);
	}

	/**
	 * 将文件路径添加到加载路径
	 * 
	 * @param f 文件路径
	 */
	public void addFile(File f) {
		addURL(FileUtil.getFileURL(f));
	}

	/**
	 * 将URL添加到加载路径
	 *
	 * @param url URL
	 */
	public synchronized void addURL(URL url) {
		// Linear scan using URL.equals; it is synchronized so two threads cannot both pass the
		// check for the same URL.
		URL[] urls = super.getURLs();
		for (int i = 0; i < urls.length; i++) {
			if (urls[i].equals(url))
				return;
		}
		super.addURL(url);
	}

	/**
	 * 添加类到Java虚拟机动态数据区中,后继可用该类名加载该类
	 * 
	 * @param name 添加到JVM中的类的名称
	 * @param bytes 该类对应的字节码
	 * @return 该类的Class对象
	 */
	public Class addClass(String name, byte[] bytes) {
		return addClass(name, bytes, null);
	}

	/**
	 * 添加类到Java虚拟机动态数据区中
	 * 
	 * @param name 添加到JVM中的类的名称
	 * @param bytes 该类对应的字节码
	 * @param protectionDomain 该类对应的保护域
	 * @return 该类的Class对象
	 */
	public Class addClass(String name, byte[] bytes,
						  ProtectionDomain protectionDomain) {
		try {
			// If the name already resolves through this loader or its parents, that class is
			// returned and the bytes are ignored, so calling addClass again with new bytes does
			// not redefine the class.
			return super.loadClass(name); //检测loadClass是否已经添加过此类名的类
		} catch (ClassNotFoundException e) {
			SecurityManager sm = System.getSecurityManager();
			if (sm != null)
				sm.checkPermission(new RuntimePermission("defineDynamicClass"));

			byte[] buf = transformClass(name, bytes, protectionDomain);
			return defineClass(name, buf, 0, buf.length, protectionDomain);
		}
	}

	/**
	 * 添加类的转换器
	 * 
	 * @param transformer 类的转换器
	 */
	public synchronized void addTransformer(ClassTransformer transformer) {
		if (transformers == null)
			transformers = new ArrayList<ClassTransformer>(1);
		transformers.add(transformer);
	}

	/**
	 * 使用已添加的转换器依次转换类的字节码
	 * 
	 * @param className 该类的名称
	 * @param bytes 转变前的字节码
	 * @param protectionDomain 该类对应的保护域
	 * @return 转变后的字节码
	 */
	protected byte[] transformClass(String className, 
									byte[] bytes,
									ProtectionDomain protectionDomain) {
		ArrayList tran = null;
		synchronized (this) {
			// Copies the list under the lock, so the transformers run outside it and a concurrent
			// addTransformer cannot disturb the iteration.
			if (transformers != null)
				tran = (ArrayList)transformers.clone();
		}
		if (tran != null) {
			String clazz = className.replace('.', '/');
			for (Iterator<ClassTransformer> it = tran.iterator(); it.hasNext();) {
				ClassTransformer t = it.next();
				// Each transformer gets the slash-form name, e.g. "a.b.C" becomes "a/b/C", and the
				// previous transformer's output; a null return keeps the current bytes, and
				// clBeingRedefined is always null here.
				byte[] b = t.transform(this, clazz, null,
									   protectionDomain, bytes);

				if (b != null)
					bytes = b;
			}
		}
		return bytes;
	}

	/**
	 * 使用相同的加载路径和父类加载器返回一个新的类加载器.
	 */
	public DynamicClassLoader copy() {
		// The copy starts with every URL added so far, but it has no transformers, id or defined
		// classes.
		return new DynamicClassLoader(getURLs(), getParent());
	}

	//构造类加载器
	protected DynamicClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent, factory);
	}

	//获取指定名称的包
	public Package getPackage(String name) {
		return super.getPackage(name);
	}

	/**
	 * Shared by all constructors; any protocol other than "jar" returns null, which leaves URL
	 * handling to the default handler.
	 */
	private static URLStreamHandlerFactory factory
		= new URLStreamHandlerFactory() {
		public URLStreamHandler createURLStreamHandler(String protocol) {
			if (protocol.equalsIgnoreCase("jar"))
				return new JarURLStreamHandler();
			return null;
		}
	};
}
