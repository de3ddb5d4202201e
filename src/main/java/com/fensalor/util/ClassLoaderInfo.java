/*
 * A serializable base describing a class loader by class name, an integer identifier and the URLs
 * it loads from, with constants for kinds of loader. AppClassLoaderInfo extends it with
 * application details.
 */
package com.fensalor.util;

import java.io.Serializable;
import java.net.URL;

public class ClassLoaderInfo implements Serializable
{
	/**
	 * Each constant except APPLICATION is a distinct single bit, so they can be combined with OR
	 * and tested with AND; APPLICATION, being zero, can only be tested by equality.
	 */
	public static final int APPLICATION		= 0x00; 
	
	public static final int EJB				= 0x01;
	
	public static final int WEB_LIB			= 0x02;
	
	public static final int WEB_CLASSES		= 0x04;
	
	public static final int WEB_JSP			= 0x08;
	
	public static final int SYSTEM			= 0x10;

	private String className;
	
	private int sysIdentify;
	 
	private URL[]	loadRange;
	
	public ClassLoaderInfo()
	{
	}

	public String getClassName()
	{
		return className;
	}
	
	public void setClassName(String className)
	{
		this.className = className;
	}
	
	public int getSysIdentify()
	{
		return sysIdentify;
	}
	
	public void setSysIdentify(int sysIdentify)
	{
		this.sysIdentify = sysIdentify;
	}
	
	/**
	 * Returns the stored array itself, so changes made by the caller show through.
	 */
	public URL[] getLoadRange()
	{
		return loadRange;
	}
	
	public void setLoadRange(URL[] loadRange)
	{
		this.loadRange = loadRange;
	}
}
