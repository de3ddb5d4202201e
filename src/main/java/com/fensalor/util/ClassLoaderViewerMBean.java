package com.fensalor.util;

import com.fensalor.service.ServiceMBean;

import java.util.List;

/**
 * ClassLoaderViewerMBean为web controller提供classLoader查询的服务
 * 
 * @see com.fensalor.util.ClassLoaderViewer
 */
public interface ClassLoaderViewerMBean extends ServiceMBean {
	
	/**
	 * 使用指定的名称查找class. 该方法从系统classloader等依次向上查找.
	 * 
	 * @param clazzName 带有包名称的class名称
	 * @return 返回classloader和所加载类相关信息
	 */
	public ClassDesc[] findClass(String clazzName);
	
	/**
	 * 使用指定的名称在指定的classloader及其父classloader中查找class.
	 * 
	 * @param clazzName 带有包名称的class名称
	 * @param classLoader 指定的classloader
	 * @return 返回classloader和所加载类相关信息
	 */
	public ClassDesc findClass(String clazzName, ClassLoader classLoader);
	
	/**
	 * 使用指定的名称和classloader的hashCode查找class.
	 * 
	 * @param clazzName 带有包名称的class名称
	 * @param clId 指定classloader的hashCode
	 * @return 返回classloader和所加载类相关信息
	 */
	public ClassDesc findClass(String clazzName, Integer clId);
	
	/**
	 * 获取服务器端所有ClassLoader的结构树
	 * 
	 * @return 返回服务器所有ClassLoader的详细信息
	 */
	public List<ClassLoaderInfo> getClassLoaders();
	
	/**
	 * 获取系统级ClassLoader的详细信息
	 * 
	 * @return 返回系统级ClassLoader的详细信息
	 */
	public ClassLoaderInfo getSystemClassLoader();
}
