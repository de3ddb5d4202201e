/*
 * Abstract source of vendor-specific client and server ORBs, with one lazily built factory per
 * process. On first use, a factory class configured through FactoryFinder under this class's name
 * takes precedence; otherwise the first known ORB implementation class that loads selects a
 * bundled plugin, with a generic plugin as the last resort. Subclasses must build the ORBs, while
 * the util delegate, request-info hook, view transfer and session-state transfer hooks default to
 * null, so callers must cope with their absence.
 */
package com.fensalor.corba;

import com.fensalor.corba.cluster.SessionStateTransfer;
import com.fensalor.corba.cluster.ViewTransfer;
import com.fensalor.corba.plugin.sun.orb15.ORBFactoryImpl;

import java.util.Properties;

import javax.rmi.CORBA.UtilDelegate;

import org.omg.CORBA.ORB;

/**
 * ORBFactory用于创建特定的ORB.
 * @see FactoryFinder
 */
public abstract class ORBFactory {
	/**
	 * Assigned only by getInstance and never cleared.
	 */
	private static ORBFactory factory;

	/**
	 * protected constructor
	 */
	protected ORBFactory() {
	}

	/**
	 * 建立Factory.
	 */
	public static ORBFactory getInstance() {
		if (factory == null)
			factory = createFactory();

		return factory;
	}

	/**
	 * 建立Factory.
	 */
	private static ORBFactory createFactory() {
		// 查找用户自行定义的ORBFactory
		ORBFactory factory = (ORBFactory) FactoryFinder
				.find(ORBFactory.class.getName());
		// A configured factory wins over probing, even when one of the known ORBs is also present.
		if (factory != null)
			return factory;

		// 检查预识别的Factory: 按可加载的ORB实现类选择对应的Factory
		try {
			// Probe order decides the plugin when several ORBs are on the class path; Throwable is
			// caught so linkage errors also count as "not present".
			Class.forName("com.sun.corba.se.impl.orb.ORBImpl");
			return new ORBFactoryImpl();
		} catch (Throwable t) {
			try {
				Class.forName("com.fensalor.corba.ee.impl.orb.ORBImpl");
				return new com.fensalor.corba.plugin.ee.ORBFactoryImpl();
			} catch (Throwable t1) {
				try {
					Class.forName("com.sun.corba.se.internal.Interceptors.PIORB");
					return new com.fensalor.corba.plugin.sun.orb14.ORBFactoryImpl();
				} catch (Throwable t2) {
					try {
						Class.forName("com.ibm.CORBA.iiop.ORB");
						return new com.fensalor.corba.plugin.ibm.ORBFactoryImpl();
					} catch (Throwable t3) {
						// 万一都对不上,返回GenericORBFactory
						return new com.fensalor.corba.plugin.generic.ORBFactoryImpl();
					}
				}
			}
		}
	}

	/**
	 * 创建一个ORB实例.
	 * @param args
	 *            命令行参数列表
	 * @param props
	 *            orb初始化参数列表
	 */
	public abstract ORB createORB(String[] args, Properties props);

	/**
	 * 创建一个服务器端ORB实例.
	 * @param args
	 *            命令行参数列表
	 * @param props
	 *            orb初始化参数列表
	 * @param iiopHost
	 *            iiop 主机
	 * @param iiopPort
	 *            iiop 端口
	 * @return 返回一个具体提供商(provider)的ORB实例
	 */
	public abstract ServerORB createServerORB(String[] args, Properties props,
			String iiopHost, int iiopPort);

	/**
	 * 获取具体提供商(provider)的UtilDelegate实例,如果设计特殊要求，子类应该覆盖该函数.
	 * @return <code>null</code>
	 */
	public UtilDelegate getUtilDelegate() {
		return null;
	}

	/**
	 * 获取具体提供商(provider)的RequestInfoHook实例,如果设计特殊要求，子类应该覆盖该函数.
	 * @return <code>null</code>
	 */
	public RequestInfoHook getRequestInfoHook() {
		// RequestInfoHook turns this null into a hook whose getSocket returns null.
		return null;
	}

	/**
	 * 获取具体提供商(provider)的ViewTransfer实例,如果设计特殊要求，子类应该覆盖该函数.
	 * @return <code>null</code>
	 */
	public ViewTransfer getViewTransfer() {
		return null;
	}

	/**
	 * 获取具体提供商(provider)的SessionStateTransfer实例,如果设计特殊要求，子类应该覆盖该函数.
	 * @return <code>null</code>
	 */
	public SessionStateTransfer getSessionStateTransfer() {
		return null;
	}
}
