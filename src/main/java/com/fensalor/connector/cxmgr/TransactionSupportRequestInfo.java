package com.fensalor.connector.cxmgr;

import javax.resource.spi.ConnectionRequestInfo;

/**
 * Request information that names the transaction support of the connection asked for:
 * "NoTransaction", "LocalTransaction" or "XATransaction".
 */
public interface TransactionSupportRequestInfo extends ConnectionRequestInfo {
	String getTransactionSupportLevel();
}
