/*
 * A serializable holder describing a class: its name, a class loader name, a content root, a
 * location URL and an identity hash code of the loader, all set and read through plain accessors.
 */
package com.fensalor.util;

import java.io.Serializable;
import java.net.URL;

public class ClassDesc implements Serializable
{
	private String targetClass;
	
	private String classLoader;
	
	private String contentRoot;
	
	private URL position;
	
	/**
	 * Not set by either constructor.
	 */
	private int classLoaderIdentifyHashCode;
	
	public ClassDesc()
	{		
	}
	
	/**
	 * Leaves classLoaderIdentifyHashCode at 0 until its setter is called.
	 */
	public ClassDesc(String targetClass, String classLoader, String contentRoot, URL position)
	{
		this.targetClass = targetClass;
		
		this.classLoader = classLoader;
		
		this.contentRoot = contentRoot;
		
		this.position = position;
	}

	public String getClassLoader()
	{
		return classLoader;
	}

	public void setClassLoader(String classLoader)
	{
		this.classLoader = classLoader;
	}

	public String getTargetClass()
	{
		return targetClass;
	}

	public void setTargetClass(String targetClass)
	{
		this.targetClass = targetClass;
	}
	
	public URL getPosition()
	{
		return position;
	}

	public void setPosition(URL position)
	{
		this.position = position;
	}

	public String getContentRoot()
	{
		return contentRoot;
	}
	
	public void setContentRoot(String contentRoot)
	{
		this.contentRoot = contentRoot;
	}

	public int getClassLoaderIdentifyHashCode() 
	{
		return classLoaderIdentifyHashCode;
	}

	public void setClassLoaderIdentifyHashCode(int classLoaderIdentifyHashCode) 
	{
		this.classLoaderIdentifyHashCode = classLoaderIdentifyHashCode;
	}

}
