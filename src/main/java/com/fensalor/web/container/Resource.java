package com.fensalor.web.container;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 网络资源 
 */
public interface Resource {
	/**
	 * 获取资源名称
	 * @return 资源名称
	 */
	public String getName();

	/**
	 * 得到URL定位符
	 * @return URL定位符
	 */
	public URL getURL();

	/**
	 * 获取资源对应的文件
	 * @return 文件
	 */
	public File getFile();

	/**
	 * 获取输入流
	 * @return 输入流
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IOException;

	/**
	 * 获取输出流
	 * @return 输出流
	 * @throws IOException
	 */
	public OutputStream getOutputStream() throws IOException;

	/**
	 * 获取该资源的大小（单位为字节）
	 * @return 资源大小
	 */
	public int getContentLength();

	/**
	 * 获取资源的内容类型
	 * @return 内容类型
	 */
	public String getContentType();

	/**
	 * 获取内容的最后修改时间
	 * @return 最后修改时间
	 */
	public long getLastModified();

	/**
	 * 判断资源是否存在
	 * @return 资源是否存在
	 */
	public boolean exists();

	/**
	 * 判断资源是否为集合（目录）
	 * @return 是否为集合
	 */
	public boolean isCollection();

	/**
	 * 获取资源内容的字节
	 * @return 资源内容
	 */
	public byte[] getContents();
}
