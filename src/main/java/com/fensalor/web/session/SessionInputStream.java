/*
 * Deserializes session objects written by the matching output stream, which follows each class
 * descriptor with an application id. Each class lookup first reads that id. It then tries the
 * default resolution, and if that fails it uses the class loader of the application with that id,
 * found through the virtual host.
 */
package com.fensalor.web.session;

import com.fensalor.web.container.WebContainer;
import com.fensalor.web.http.VirtualHost;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

/**
 * 会话对象输入流，主要用于解析会话对象。
 */
public class SessionInputStream extends ObjectInputStream {	
	private VirtualHost vhost;
	/**
	 * 初始化会话对象输入流。
	 * @param is 输入流。
	 * @param vhost 虚拟站点。
	 * @throws IOException IO异常
	 * @throws StreamCorruptedException 流损坏异常
	 */
	public SessionInputStream(InputStream is,VirtualHost vhost) throws IOException, StreamCorruptedException {
		super(is);
		this.vhost = vhost;
	}
    /**
     * 读取Osc指定的用户类，先使用super.resolveClass(osc)，如果未找到，
     * 则使用流中记录的应用对应的类加载器加载，如果没有该类加载器，则使用Class.forName(name)。
     * @param osc 对象流描述
     * @throws IOException IO异常
     * @throws ClassNotFoundException 未找到类
     */
	protected Class resolveClass(ObjectStreamClass osc)throws IOException, ClassNotFoundException {
		// This is read before any resolution attempt, even when the default lookup succeeds,
		// because every class descriptor in the stream is followed by this annotation; skipping it
		// would misalign the rest of the data.
		Object appId = readObject();
		String cname = osc.getName();
		try{
			return super.resolveClass(osc);
		}catch (ClassNotFoundException re) {
			ClassLoader loader = null;
			if (appId != null&&appId instanceof String) {
				loader = lookupLoader((String) appId);
			}
			if (loader != null) {
				try{
					// The application's loader becomes the thread's context loader before the
					// class is loaded; a failure to set it is printed and ignored.
					Thread.currentThread().setContextClassLoader(loader);
				}catch(Throwable e){
					e.printStackTrace();
				}
				return loader.loadClass(cname);
			}else{
				// Reached when the id is not a String, there is no virtual host, or no context
				// matches the id.
				return Class.forName(cname);
			}
		}
	}

	private ClassLoader lookupLoader(String appId){
		if(vhost==null)return null;
		WebContainer wc = vhost.getContext(appId); 
		return wc!=null?wc.getClassLoader():null;
	}
	
	
}
