/*
 * URLClassLoader that, when a security manager is installed, checks access to a class's package
 * before handing the load to the standard loadClass; classes in the default package skip the
 * check. loadClass is final and synchronized on the loader.
 */
package com.fensalor.util;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * URLClassLoader的子类,加载类前检查包访问权限.
 */
final class FactoryURLClassLoader extends URLClassLoader {

	//使用指定的父类加载器构造
	FactoryURLClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	//使用默认的父类加载器构造
	FactoryURLClassLoader(URL[] urls) {
		super(urls);
	}

	//加载要使用的类，首先执行安全性检查，安全性检查通过则调用父类的loadClass(name, resolve)方法加载
	public final synchronized Class loadClass(String name, boolean resolve)
		throws ClassNotFoundException
	{
		// 首先安全性检查
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			int i = name.lastIndexOf('.');
			if (i != -1) {
				sm.checkPackageAccess(name.substring(0, i));
			}
		}

		// 调用父类loadClass(name, resolve)加载
		return super.loadClass(name, resolve);
	}
}
