package com.fensalor.corba;

import com.fensalor.service.ServiceMBean;

/**
 * ORB服务MBean接口.
 */
public interface ORBServiceMBean extends ServiceMBean {
	/**
	 * 返回所有注册的初始服务的名称.
	 */
	public String[] getInitialServices();
}
