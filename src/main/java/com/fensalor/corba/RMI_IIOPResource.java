/*
 * JMX resource for the RMI-IIOP protocol, created and registered by ORBService during
 * initialization and holding a reference to that service.
 */
package com.fensalor.corba;

import com.fensalor.management.J2EEResource;
import com.fensalor.server.J2EEServer;

/**
 * RMI-IIOP协议资源
 */
public class RMI_IIOPResource extends J2EEResource
		implements RMI_IIOPResourceMBean {

	/**
	 * 服务
	 */
	private ORBService service;

	public RMI_IIOPResource(ORBService service) {
		super("RMI_IIOPResource", "RMI_IIOP", J2EEServer.OBJECT_NAME);
		this.service = service;
	}
}
