package com.fensalor.transaction.ots;

/** struct of ending info in a given log record. */
public class LogRecordEnding {

  /** the last LSN */
  LSN currentLSN;

  /** the next LSN */
  LSN nextLSN;

  /** size of a log record ending in bytes */
  static final int SIZEOF = 16;

  LogRecordEnding() {
    nextLSN = LSN.ORIGIN;
  }

  // contructing from a log file
  LogRecordEnding(byte[] buf, int offset) {
    currentLSN = new LSN(buf, offset);
    // Each LSN takes LSN.SIZEOF bytes, so nextLSN starts at offset + LSN.SIZEOF; two LSNs make
    // up SIZEOF.
    offset += LSN.SIZEOF;
    nextLSN = new LSN(buf, offset);
  }

  // output the log into a log file
  int toBytes(byte[] buf, int offset) {
    offset += currentLSN.toBytes(buf, offset);
    offset += nextLSN.toBytes(buf, offset);
    return SIZEOF;
  }
}
