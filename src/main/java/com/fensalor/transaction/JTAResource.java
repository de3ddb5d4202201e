package com.fensalor.transaction;

import com.fensalor.management.J2EEResource;
import com.fensalor.server.J2EEServer;

/**
 * The JSR-77 JTAResource of the server, registered by the transaction service.
 */
public class JTAResource extends J2EEResource {

	private TransactionService service;

	public JTAResource(TransactionService service) {
		super("JTAResource", TransactionService.SERVICE_NAME, J2EEServer.OBJECT_NAME);
		this.service = service;
	}
}
