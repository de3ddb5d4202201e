/*
 * Wraps one page file of the transaction log together with its open FileLogIO, a dirty flag and
 * the last seek position. It decodes a fixed-size record header or trailer from the file's current
 * position.
 */
package com.fensalor.transaction.ots;

import com.fensalor.util.StringManager;

import java.io.File;

/**
 * A log page, stored as a separate file under the log directory.
 */
public class LogPage {
	static final int PAGE_RADIX = 36; // a-z, 0-9
	/**
	 * 36 cubed gives 46656 pages; page serial numbers are folded modulo this so each page name's
	 * three base-36 digits stay in range.
	 */
	static final int TOTAL_PAGES = PAGE_RADIX * PAGE_RADIX * PAGE_RADIX;
	/**
	 * Set by the caller after each seek; the read methods here do not advance it.
	 */
	int currentPosition = 0; // pointer in file
	FileLogIO fileLogIO;
	File logPageFile;
	boolean dirty = false;
	private static StringManager sm = StringManager.getManager();

	LogPage(File pageFile) throws LogException {
		this(pageFile, false);
	}

	LogPage(File pageFile, boolean readOnly) throws LogException {
		this.logPageFile = pageFile;
		this.fileLogIO = new FileLogIO(logPageFile, readOnly ? FileLogIO.MODE_READ
						: FileLogIO.MODE_READ_WRITE);
	}

	/**
	 * Read current file position an return as a RecordHeader
	 */
	LogRecordHeader readAsRecordHeader() throws LogException {
		byte[] b = new byte[LogRecordHeader.SIZEOF];
		int n = fileLogIO.fileRead(b);
		// A short read, such as at end of file, is reported as a corrupt log rather than decoding
		// partial bytes.
		if (n < b.length) {
			throw new LogException(sm
					.get("log.corrupt", logPageFile));
		}
		return new LogRecordHeader(b, 0);
	}

	LogRecordEnding readAsRecordEnding() throws LogException {
		byte[] b = new byte[LogRecordEnding.SIZEOF];
		int n = fileLogIO.fileRead(b);
		if (n < b.length) {
			throw new LogException(sm
					.get("log.corrupt", logPageFile));
		}
		return new LogRecordEnding(b, 0);
	}
}
