package com.fensalor.web.container;

import java.net.MalformedURLException;
import java.util.Set;

/**
 * 网络资源加载
 */
public interface ResourceLoader {

	/**
	 * 加载指定路径的网络资源
	 * @param path 文件路径
	 * @return 网络资源
	 * @throws MalformedURLException 路径格式错误
	 */
	public Resource getResource(String path) throws MalformedURLException;

	/**
	 * 加载指定路径的内所有子路径资源
	 * @param path 父路径
	 * @return 子路径资源
	 */
	public Set<String> getResourcePaths(String path);
}
