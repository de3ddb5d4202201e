package com.fensalor.transaction.ots;

/**
 * Runs the recovery of the transactions found in the log.
 */
class RecoveryThread extends Thread {
	RecoveryThread() {
		super("TransactionRecovery");
		setDaemon(true);
	}

	public void run() {
		RecoveryManager.recover();
	}
}
