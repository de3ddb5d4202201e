package com.fensalor.corba;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.net.Socket;

import org.omg.PortableInterceptor.RequestInfo;

/**
 * 请求信息钩子.
 */
public abstract class RequestInfoHook {
	private static Reference<RequestInfoHook> instanceRef;

	/**
	 * protected constructor
	 */
	protected RequestInfoHook() {
	}

	/**
	 * Synchronized so a single thread creates the hook; if the garbage collector clears the soft
	 * reference, the next call builds and caches a fresh one.
	 */
	public synchronized static RequestInfoHook getInstance() {
		RequestInfoHook hook = instanceRef == null ? null : instanceRef.get();
		if (hook == null) {
			hook = createRequestInfoHook();
			instanceRef = new SoftReference<RequestInfoHook>(hook);
		}
		return hook;
	}

	/**
	 * 返回请求可能使用的套接字.
	 */
	public abstract Socket getSocket(RequestInfo ri);

	private static RequestInfoHook createRequestInfoHook() {
		// 检查特定提供商的RequestInfoHook
		RequestInfoHook hook = ORBFactory.getInstance().getRequestInfoHook();
		if (hook != null)
			return hook;

		// 提供商未实现RequestInfoHook
		return new RequestInfoHook() {
			public Socket getSocket(RequestInfo ri) {
				return null;
			}
		};
	}
}
