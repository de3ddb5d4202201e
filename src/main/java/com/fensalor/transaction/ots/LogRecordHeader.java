package com.fensalor.transaction.ots;

/**
 * The header of a given log record
 */
public class LogRecordHeader {

  /** size of a log record header in bytes */
  static final int SIZEOF = 21;

  /** the type of the log record, default type */
  static final byte RECORD_TYPE_NORMAL = 0x00;

  /** the type of the log record, rewrite flag */
  static final byte RECORD_TYPE_REWRITE = 0x01;

  /** used in section mode, part 1 */
  static final byte RECORD_TYPE_RENEW_START = 0x02;

  /** used in section mode, part 2 */
  static final byte RECORD_TYPE_RENEW_END = 0x03;

  /** LSN of the previous log record */
  LSN previousLSN;

  /**
   * The LSN of this log record. It's the LSN of the log record header.
   */
  LSN currentLSN;

  /** body size */
  int bodySize;

  /** log record type */
  byte recordType = RECORD_TYPE_NORMAL;

  LogRecordHeader() {
  }

  // construct from buf
  LogRecordHeader(byte[] buf, int offset) {
    recordType = buf[offset++];
    previousLSN = new LSN(buf, offset);
    offset += LSN.SIZEOF;
    currentLSN = new LSN(buf, offset);
    offset += LSN.SIZEOF;
    // The body size is little-endian, low byte first. The layout is type (1) + previous LSN (8) +
    // current LSN (8) + size (4) = 21 bytes = SIZEOF.
    bodySize = buf[offset++] & 0xFF | (buf[offset++] & 0xFF) << 8 | (buf[offset++] & 0xFF) << 16 | (buf[offset++] & 0xFF) << 24;
  }

  // to buf
  int toBytes(byte[] buf, int offset) {
    buf[offset++] = recordType;
    offset += previousLSN.toBytes(buf, offset);
    offset += currentLSN.toBytes(buf, offset);
    buf[offset++] = (byte) bodySize;
    buf[offset++] = (byte) (bodySize >> 8);
    buf[offset++] = (byte) (bodySize >> 16);
    buf[offset++] = (byte) (bodySize >> 24);
    return SIZEOF;
  }

  LSN getNaturalNextLSN() {
    // The next record follows this header, body and ending in the same file. For example, offset
    // 100 with body 50 gives 100 + 21 + 50 + 16 = 187.
    return new LSN(currentLSN.sn, currentLSN.offset + SIZEOF + bodySize + LogRecordEnding.SIZEOF);
  }
}
