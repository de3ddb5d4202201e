package com.fensalor.corba;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * 服务器端ORB的接口.
 */
public interface ServerORB {
	/**
	 * 获取ORB实例.
	 * @return 返回一个具体提供商(provider)实例
	 */
	ORB getORB();

	/**
	 * 注册一个初始服务.
	 * @param name 服务名
	 * @param obj 服务本身
	 * @throws InvalidName 无效命名
	 */
	void registerInitialService(String name, org.omg.CORBA.Object obj)
			throws InvalidName;
	
	/**
	 * 返回所有注册的初始服务的名称.
	 */
	public String[] getInitialServices();
}
