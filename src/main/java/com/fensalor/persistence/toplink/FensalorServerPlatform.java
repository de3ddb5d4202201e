package com.fensalor.persistence.toplink;

import oracle.toplink.essentials.internal.sessions.DatabaseSessionImpl;
import oracle.toplink.essentials.logging.JavaLog;
import oracle.toplink.essentials.logging.SessionLog;
import oracle.toplink.essentials.platform.server.ServerPlatformBase;

/**
 * Defines behavior when using TopLink in the Fensalor application server.
 *
 */
public class FensalorServerPlatform extends ServerPlatformBase {

    public FensalorServerPlatform(DatabaseSessionImpl newDatabaseSession) {
        super(newDatabaseSession);
    }

    /**
     * INTERNAL:
     * Returns external transactionController for integration with Fensalor.
     */
    @Override
    public Class getExternalTransactionControllerClass() {
        return FensalorTransactionController.class;
    }

    @Override
    public SessionLog getServerLog() {
        return new JavaLog();
    }

}
