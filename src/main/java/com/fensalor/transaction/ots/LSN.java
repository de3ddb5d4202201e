package com.fensalor.transaction.ots;

/**
 * Log sequence number: the page serial number and the byte offset of a record in that page.
 * Stored in 8 bytes, both ints little-endian like the other log structs.
 */
public class LSN {
	/**
	 * No record. Its offset is the page size, where no record can start, so a page jump
	 * (serial + 1, offset 0) never gives it and a read there finds the end of the page.
	 */
	static final LSN ORIGIN = new LSN(0, 64 << 10);

	/** Where the first record of an empty log is written. */
	static final LSN FIRST = new LSN(0, 0);

	static final int SIZEOF = 8;

	/** page serial number */
	int sn;

	/** offset in the page */
	int offset;

	LSN(int sn, int offset) {
		this.sn = sn;
		this.offset = offset;
	}

	LSN(byte[] bytes, int offset) {
		this.sn = (bytes[offset++] & 0xff) | ((bytes[offset++] & 0xff) << 8)
				| ((bytes[offset++] & 0xff) << 16)
				| ((bytes[offset++] & 0xff) << 24);
		this.offset = (bytes[offset++] & 0xff)
				| ((bytes[offset++] & 0xff) << 8)
				| ((bytes[offset++] & 0xff) << 16)
				| ((bytes[offset++] & 0xff) << 24);
	}

	int toBytes(byte[] bytes, int offset) {
		bytes[offset++] = (byte) sn;
		bytes[offset++] = (byte) (sn >> 8);
		bytes[offset++] = (byte) (sn >> 16);
		bytes[offset++] = (byte) (sn >> 24);
		bytes[offset++] = (byte) this.offset;
		bytes[offset++] = (byte) (this.offset >> 8);
		bytes[offset++] = (byte) (this.offset >> 16);
		bytes[offset++] = (byte) (this.offset >> 24);
		return SIZEOF;
	}

	boolean isOrigin() {
		return equals(ORIGIN);
	}

	public boolean equals(Object o) {
		if (!(o instanceof LSN)) {
			return false;
		}
		LSN other = (LSN) o;
		return sn == other.sn && offset == other.offset;
	}

	public int hashCode() {
		return sn * 31 + offset;
	}

	public String toString() {
		return sn + ":" + offset;
	}
}
