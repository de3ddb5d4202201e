package com.fensalor.transaction.ots;

/**
 * LogCoverDescriptor is persistent information describing the current state of
 * the transaction log.
 *
 */
public class LogCoverDescriptor {
	/**
	 * 20 bytes: head LSN and tail LSN, 8 bytes each, then the tail body size as a 4-byte
	 * little-endian int.
	 */
	static final int SIZEOF = 8 + 8 + 4; // L + T + bodySize
	LSN headLSN;
	LSN tailLSN;
	int tailBodySize;

	/**
	 * Constructs an empty LogCoverDescriptor.
	 */
	LogCoverDescriptor() {
		reset();
	}

	/**
	 * Constructs an initialized LogCoverDescriptor from the given bytes array.
	 * @param bytes
	 * @param offset
	 */
	LogCoverDescriptor(byte[] bytes, int offset) {
		headLSN = new LSN(bytes, offset);
		offset += LSN.SIZEOF;
		tailLSN = new LSN(bytes, offset);
		offset += LSN.SIZEOF;
		// Little-endian, matching toBytes.
		tailBodySize = (bytes[offset++] & 0xff)
				| ((bytes[offset++] & 0xff) << 8)
				| ((bytes[offset++] & 0xff) << 16)
				| ((bytes[offset++] & 0xff) << 24);
	}

	/**
	 * Iintialize the bytes array with the specified bytes
	 * @param bytes
	 * @param offset
	 */
	int toBytes(byte[] bytes, int offset) {
		offset += headLSN.toBytes(bytes, offset);
		offset += tailLSN.toBytes(bytes, offset);
		bytes[offset++] = (byte) tailBodySize;
		bytes[offset++] = (byte) (tailBodySize >> 8);
		bytes[offset++] = (byte) (tailBodySize >> 16);
		bytes[offset++] = (byte) (tailBodySize >> 24);
		return SIZEOF;
	}

	void reset() {
		headLSN = LSN.ORIGIN;
		tailLSN = LSN.ORIGIN;
		tailBodySize = 0;
	}

	/**
	 * After verifying all log records from head to tail, set tailLSN, tailBody
	 * correctly
	 */
	void ascertainLastValidLSN(LogRecordHeader tailHdr) {
		if (tailHdr != null) {
			tailLSN = tailHdr.currentLSN;
			tailBodySize = tailHdr.bodySize;
		} else {
			reset(); // no valid records
		}
	}

	/**
	 * Returns the next LSN, assuming no alignment
	 */
	LSN getNaturalNextLSN() {
		// An empty log writes its first record at LSN.FIRST.
		if (tailLSN.equals(LSN.ORIGIN)) {
			return LSN.FIRST;
		}
		// For example, a tail at offset 0 with a 100-byte body gives the next LSN at offset 137.
		return new LSN(tailLSN.sn, tailLSN.offset + LogRecordHeader.SIZEOF
				+ tailBodySize + LogRecordEnding.SIZEOF
				);
	}

	/**
	 * Returns the offset of next LSN field.
	 */
	int getNextOffsetInTail() {
		// Offset within the tail record of the trailer field after its first LSN. Log.write
		// overwrites it with a page-jump LSN.
		return LogRecordHeader.SIZEOF + tailBodySize + LSN.SIZEOF;
	}

	/**
	 * Write the log cover descriptor.
	 * @param coverIO
	 * @throws LogException
	 */
	void write(FileLogIO coverIO) throws LogException {
		byte[] bytes = new byte[LogCoverDescriptor.SIZEOF];
		toBytes(bytes, 0);
		// Always written from the file start, so the cover holds only one descriptor.
		coverIO.fileSeek(0L, FileLogIO.SEEK_SET); // start of file
		coverIO.fileWrite(bytes);
	}
}
