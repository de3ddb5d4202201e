/*
 * Looks up whether a named class has already been loaded by a given class loader or one of its
 * ancestors, without starting a new load, and describes the result. findClass walks the parent
 * chain and calls each loader's protected findLoadedClass through reflection. The first class it
 * finds goes to makeClassDesc, which records the class name, the resource URL it came from (cut
 * back to the archive for jar-style URLs), the defining loader's class name, its context root when
 * it is a ReloadableClassLoader, and the loader's identity hash. isChild separately tests whether
 * a hash code appears among a loader's ancestors.
 */
package com.fensalor.util;

import com.fensalor.web.container.ReloadableClassLoader;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * ClassLoader的一些辅助类,提供查找类,跟踪ClassLoader树等操作
 */
public class ClassLoaderUtil {
	/**
	 * 查找指定class是否被当前线程上下文ClassLoader或其父ClassLoader加载过。
	 * 
	 * @param clazzName class名称
	 * @return 返回classloader的详细信息
	 */
	public static ClassDesc findClass(String clazzName) {
		// The context loader may be null; the two-argument form then returns null.
		return findClass(clazzName, Thread.currentThread().getContextClassLoader());
	}
	
	/**
	 * 查找指定class是否被指定的ClassLoader或父ClassLoader加载过。如果classloader为空,则返回null
	 * 
	 * @param clazzName class名称
	 * @param classloader 指定的classloader
	 * @return 返回classloader的详细信息
	 */
	public static ClassDesc findClass(String clazzName, ClassLoader classloader) {
		ClassLoader currentClassLoader = classloader;
		
		Class clazz = null;
		if (currentClassLoader == null)
			return null;
		
		while (currentClassLoader != null) {
			try {
				Method method = null;
				Class<?> cls = currentClassLoader.getClass();
				// getDeclaredMethod does not see inherited methods, so the search climbs from the
				// loader's runtime class through its superclasses until it reaches the class that
				// declares findLoadedClass.
				do {
					try {
						method = cls.getDeclaredMethod("findLoadedClass", String.class);
						break;
					} catch (Exception e) {
						cls = cls.getSuperclass();
					}
				} while (!(Object.class.getName().equals(cls.getName())));
				method.setAccessible(true);
				clazz = (Class) method.invoke(currentClassLoader, clazzName);
				if (clazz != null)
					break;
				currentClassLoader = currentClassLoader.getParent();
			} catch (Exception e) {
				// A reflective failure on one loader only skips that loader; the search goes on
				// with its parent.
				currentClassLoader = currentClassLoader.getParent();
			}
		}
		if (clazz == null)
			return null;
		else
			return makeClassDesc(clazz);
	}
	
	private static ClassDesc makeClassDesc(Class clazz) {
		ClassDesc classDesc = new ClassDesc();
		
		classDesc.setTargetClass(clazz.getName());
		
		String clazzName = clazz.getName().replace('.', '/');
		clazzName += ".class";
		
		URL pro = null;
		if (clazz.getClassLoader() == null)
			pro = ClassLoader.getSystemResource(clazzName);
		else {
			pro = clazz.getClassLoader().getResource(clazzName);
		}
		
		try {
			// 33 is the char '!', the separator in jar URLs; e.g. a file part
			// "file:/lib/a.jar!/x/Y.class" is cut to "file:/lib/a.jar".
			if ((pro != null) && (pro.getFile().indexOf(33) > 0))
				pro = new URL(pro.getProtocol(), pro.getHost(), pro
						.getFile().substring(0, pro.getFile().indexOf(33)));
		} catch (MalformedURLException e) {
		}
		classDesc.setPosition(pro);
		
		// Bootstrap classes report a null loader; they are credited to the system loader only if a
		// resource was found, otherwise the loader is recorded as "null" with identity hash 0.
		ClassLoader cl = clazz.getClassLoader() == null ? (pro == null ? null
				: ClassLoader.getSystemClassLoader()) : clazz.getClassLoader();
				
		classDesc.setClassLoader(cl == null ? "null" : cl.getClass().getName());
		String contextRoot = null;
		if ((cl != null) && (cl instanceof ReloadableClassLoader)) {
			contextRoot = ((ReloadableClassLoader)cl).getContextRoot();
		}
		classDesc.setContentRoot(contextRoot);
		classDesc.setClassLoaderIdentifyHashCode(System.identityHashCode(cl));
		return classDesc;
	}
	
	/**
	 * Compares hashCode, not the identity hash, and checks only strict ancestors, so cl itself
	 * never matches; cl must not be null.
	 */
	public static boolean isChild(int parentHash, ClassLoader cl) {
		ClassLoader nextCl = cl.getParent();
		while (nextCl != null) {
			if (nextCl.hashCode() == parentHash)
				return true;
			nextCl = nextCl.getParent();
		}
		return false;
	}
}
