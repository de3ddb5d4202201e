/*
 * Static facade that returns the server-wide MBeanServer held by the server Config class.
 */
package com.fensalor.util;

import javax.management.MBeanServer;

/**
 * 管理 Fensalor Server 配置参数.
 */
public class Config {

	private Config() {
	}

	public static MBeanServer getMBeanServer() {
		return com.fensalor.server.Config.getMBeanServer();
	}

}
