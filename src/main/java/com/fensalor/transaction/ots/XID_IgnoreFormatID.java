/*
 * Wraps an XID's otid so that ids differing only in formatID compare and hash as equal. It shares
 * the otid with the XID rather than copying it, and hashes the tid bytes the same way XID does, so
 * both keys agree on hash values.
 */
package com.fensalor.transaction.ots;

import org.omg.CosTransactions.otid_t;

public class XID_IgnoreFormatID {
	otid_t otid;

	private transient int hash = 0;

	public XID_IgnoreFormatID(XID xid) {
		this.otid = xid.otid();
	}

	public boolean equals(Object object) {
		if (object == this) {
			return true;
		}

		if (!(object instanceof XID_IgnoreFormatID)) {
			return false;
		}

		otid_t other = ((XID_IgnoreFormatID) object).otid;

		if (this.otid.tid.length != other.tid.length
				|| this.otid.bqual_length != other.bqual_length) {
			return false;
		}

		int k = this.otid.tid.length;
		for (int i = 0; i < k; i++) {
			if (this.otid.tid[i] != other.tid[i]) {
				return false;
			}
		}

		return true;
	}

	public int hashCode() {
		int h = hash;
		if (h == 0) {
			int k = otid.tid.length;
			for (int i = 0; i < k; i++) {
				h = 31 * h + (otid.tid[i] & 0xFF);
			}
			hash = h;
		}
		return h;
	}
}
