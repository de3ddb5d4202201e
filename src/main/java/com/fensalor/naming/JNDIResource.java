/*
 * Exposes a naming service as a JSR-77 JNDIResource managed object whose parent is the server's
 * object name.
 */
package com.fensalor.naming;

import com.fensalor.management.J2EEResource;
import com.fensalor.server.J2EEServer;

/**
 * JNDI资源
 */
public class JNDIResource extends J2EEResource
		implements JNDIResourceMBean {

	/**
	 * 服务
	 */
	private NameService service;

	public JNDIResource(NameService service) {
		// Registered without a given name, this becomes j2ee:j2eeType=JNDIResource,name=JNDI plus
		// the parent's keys.
		super("JNDIResource", "JNDI", J2EEServer.OBJECT_NAME);
		this.service = service;
	}
}
