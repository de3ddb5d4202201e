package com.fensalor.transaction.ots;

import com.fensalor.server.Config;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Recovery log made of a cover file holding the head and tail LSNs, plus page files. Each record
 * is a 21-byte header, the body, then a 16-byte trailer. Headers link back through previousLSN and
 * trailers link forward through nextLSN.
 */
public class Log {
	private static final char[] Page_FILE_NAME = { 'p', 'a', 'g', 'e', '_',
			'x', 'x', 'x', '.', 'l', 'o', 'g' };

	/**
	 * max page size is 64K bytes
	 */
	private static final int MAX_PAGE_SIZE = 64 << 10;

	/**
	 * Same as the page size, so a record that does not fit in the rest of a page always fits at
	 * offset 0 of the next one.
	 */
	private static final int MAX_RECORD_SIZE = 64 << 10;
	private static final int COVER_FORCE_INVERVAL = 100;
	static final int WRITE_MODE_FORCE = 0;
	static final int WRITE_MODE_BUFFER = 1;
	private LogCover logCover;
	private FileLogIO coverIO;
	private LogCoverDescriptor coverDesc;
	private Map<Integer, LogPage> pageMapping = Utils.newMap();
	private File txDir;
	private File coverFile;
	private int recordWritten = 0;
	private static StringManager sm = StringManager.getManager();

	/**
	 * Opens the transaction recovery log.
	 *
	 * @throws LogException
	 *             Fails to open the transaction log file.
	 */
	Log() throws LogException {
		txDir = Config.getFile("logs/tx");
		coverFile = new File(txDir, "cover");
		// A missing or empty cover file means an empty log. coverIO stays null until
		// forceCoverFile opens it.
		if (!coverFile.exists() || coverFile.length() == 0) {
			this.coverDesc = new LogCoverDescriptor(); // empty log
			return;
		}
		// open the cover file available
		this.coverIO = new FileLogIO(coverFile, FileLogIO.MODE_SYNC);
		boolean opened = false;
		try {
			byte[] bytes = new byte[LogCoverDescriptor.SIZEOF];
			if (coverIO.fileRead(bytes) != bytes.length) {
				throw new LogException(sm.get("log.corrupt", coverFile));
			}
			this.coverDesc = new LogCoverDescriptor(bytes, 0);
			//
			// verify all log records, finding out if any damage occured.
			//
			LogRecordHeader prevHdr = null;
			LogRecordEnding prevTrl = null;
			LSN tailLSN = coverDesc.tailLSN;
			LSN headLSN = coverDesc.headLSN;
			// Walks forward from head. The first short read or broken link cuts the tail back to the
			// last record that checked out. If the head record itself fails, the descriptor resets to
			// empty.
			for (LSN nextLSN = headLSN;;) {
				// read and verify the header
				LogPage page = seekLogPage(nextLSN, 0);
				LogRecordHeader hdr;
				try {
					hdr = page.readAsRecordHeader();
				} catch (LogException e) {
					// corrupted due to read errors
					coverDesc.ascertainLastValidLSN(prevHdr);
					break; // all good records verifyed
				}
				if (prevHdr == null) {
					// otherwise should be initialized by truncate
					if (!hdr.previousLSN.equals(LSN.ORIGIN)) {
						hdr.previousLSN = LSN.ORIGIN;
					}
				} else if (!prevHdr.currentLSN.equals(hdr.previousLSN)) {
					// corrupted due to read errors
					coverDesc.ascertainLastValidLSN(prevHdr);
					break; // all good records verifyed
				}
				// read and verify trailer
				page = seekLogPage(nextLSN, LogRecordHeader.SIZEOF + hdr.bodySize);
				LogRecordEnding trl;
				try {
					trl = page.readAsRecordEnding();
				} catch (LogException e) {
					// corrupted due to read errors
					coverDesc.ascertainLastValidLSN(prevHdr);
					break; // all good records verifyed
				}
				if (!trl.currentLSN.equals(hdr.currentLSN)) {
					coverDesc.ascertainLastValidLSN(prevHdr);
					break;
				}
				//
				// verify links
				if (prevTrl != null) {
					if (!prevTrl.nextLSN.equals(trl.currentLSN)) {
						coverDesc.ascertainLastValidLSN(prevHdr);
						break;
					}
				}
				if (trl.nextLSN.equals(LSN.ORIGIN)) {
					// last record verifyed ok
					coverDesc.ascertainLastValidLSN(hdr);
					break;
				}
				prevHdr = hdr;
				prevTrl = trl;
				nextLSN = prevTrl.nextLSN;
			}
			// The cover is rewritten only when verification moved the tail.
			if (!tailLSN.equals(coverDesc.tailLSN)) {
				coverDesc.toBytes(bytes, 0);
				coverIO.fileSeek(0, FileLogIO.SEEK_SET);
				coverIO.fileWrite(bytes);
			}
			opened = true;
		} finally {
			if (!opened) {
				coverIO.fileClose();
			}
		}
	}

	synchronized LSN write(int writeMode, byte[] body, byte recordType)
			throws LogException {
		// For example, a 100-byte body gives a 137-byte record.
		int totalSize = LogRecordHeader.SIZEOF + body.length
				+ LogRecordEnding.SIZEOF;
		if (totalSize > MAX_RECORD_SIZE) {
			throw new LogException("Record size is larger than MAX_RECORD_SIZE("
							+ MAX_RECORD_SIZE + ")");
		}
		LogRecordHeader hdr = new LogRecordHeader();
		LSN naturalNextLSN = coverDesc.getNaturalNextLSN();
		//
		// if record cannot be contained in remainder of page, advance to next
		// page
		//
		if (naturalNextLSN.offset + totalSize > MAX_PAGE_SIZE) {
			LSN nextStartLSN = new LSN((naturalNextLSN.sn + 1)
					% LogPage.TOTAL_PAGES, 0);
			byte[] jumpBytes = new byte[LSN.SIZEOF];
			nextStartLSN.toBytes(jumpBytes, 0);
			// Overwrites the old tail trailer's forward link with the jump target. Without it,
			// verification on reopen would stop at the page boundary.
			if (!coverDesc.tailLSN.isOrigin()) {
				LogPage tailPage = seekLogPage(coverDesc.tailLSN,
						coverDesc.getNextOffsetInTail());
				tailPage.fileLogIO.fileWrite(jumpBytes);
				tailPage.dirty = true;
			}
			naturalNextLSN = nextStartLSN; // next written at start of new page
		}
		LogPage logPage = seekLogPage(naturalNextLSN, 0);
		byte[] bytes = new byte[totalSize];
		//
		// make record header and write to the file
		//
		hdr.recordType = recordType;
		hdr.previousLSN = coverDesc.tailLSN;
		hdr.currentLSN = naturalNextLSN;
		hdr.bodySize = body.length;
		hdr.toBytes(bytes, 0);
		//
		// copy the body
		//
		System.arraycopy(body, 0, bytes, LogRecordHeader.SIZEOF, body.length);
		//
		// build ending trailer & copy to file
		//
		LogRecordEnding trl = new LogRecordEnding();
		trl.currentLSN = naturalNextLSN;
		// Assumes the next record follows directly. If that record has to jump pages, it patches
		// this field.
		trl.nextLSN = hdr.getNaturalNextLSN();
		trl.toBytes(bytes, LogRecordHeader.SIZEOF + body.length);
		//
		// write the record
		//
		logPage.fileLogIO.fileWrite(bytes);
		logPage.dirty = true;
		//
		// update cover descriptor with new information
		//
		coverDesc.tailLSN = naturalNextLSN;
		boolean writeCover = false;
		// The first record ever written becomes head. The cover is written at once so reopening
		// can find it.
		if (coverDesc.headLSN.equals(LSN.ORIGIN)) {
			coverDesc.headLSN = naturalNextLSN;
			writeCover = true;
		} else {
			writeCover = false;
		}
		coverDesc.tailBodySize = body.length;
		//
		// periodically update cover file
		//
		boolean forceMode = (writeMode == WRITE_MODE_FORCE);
		if (forceMode) {
			forceAllPageFile();
		}
		// Otherwise the cover is written every 100 records. In force mode the pages were just
		// synced, so they are not synced again.
		if (writeCover || ++recordWritten >= COVER_FORCE_INVERVAL) {
			forceCoverFile(forceMode ? false : true);
			recordWritten = 0;
		}
		return naturalNextLSN;
	}

	private void forceCoverFile() throws LogException {
		forceCoverFile(true);
	}

	private void forceCoverFile(boolean forcePageFiles) throws LogException {
		if (forcePageFiles) {
			forceAllPageFile();
		}
		if (coverIO == null) {
			coverIO = new FileLogIO(coverFile, FileLogIO.MODE_SYNC);
		}
		coverDesc.write(coverIO);
	}

	private void forceAllPageFile() throws LogException {
		for (LogPage page : pageMapping.values()) {
			if (page.dirty) {
				page.fileLogIO.fileSync();
				page.dirty = false;
			}
		}
	}

	/**
	 * Reads backward from tail, so bodies come out newest first. RECORD_TYPE_NORMAL is always kept.
	 * RECORD_TYPE_REWRITE is kept only after a renew-end marker has been seen. A renew start
	 * reached after that end stops the scan. A renew start with no end is skipped and older records
	 * are still read.
	 */
	synchronized Vector<byte[]> getLogRecords() throws LogException {
		if (coverDesc.tailLSN.equals(LSN.ORIGIN)) {
			return new Vector<byte[]>(); // no records
		}
		Vector<byte[]> list = new Vector<byte[]>();
		boolean restartSeen = false;
		LSN lsn = coverDesc.tailLSN;
		while (!lsn.equals(LSN.ORIGIN)) {
			LogPage page = seekLogPage(lsn, 0);
			LogRecordHeader hdr = page.readAsRecordHeader();
			byte[][] output = new byte[2][];
			output[0] = new byte[hdr.bodySize]; // body
			output[1] = new byte[LogRecordEnding.SIZEOF]; // trailer
			// Reads body and trailer in one call, continuing from just past the header.
			page.fileLogIO.readVector(output);
			LogRecordEnding trl = new LogRecordEnding(output[1], 0);
			if (!hdr.currentLSN.equals(trl.currentLSN)
					|| !hdr.currentLSN.equals(lsn)) {
				throw new LogException(sm
						.get("log.corrupt", page.logPageFile));
			}
			lsn = hdr.previousLSN;
			switch (hdr.recordType) {
			case LogRecordHeader.RECORD_TYPE_NORMAL: // normal record
				list.add(output[0]);
				continue;
			case LogRecordHeader.RECORD_TYPE_RENEW_START: // renew start
				if (!restartSeen) {
					continue;
				}
				//
				// break while loop
				//
				break;
			case LogRecordHeader.RECORD_TYPE_RENEW_END: // renew end
				restartSeen = true;
				continue;
			case LogRecordHeader.RECORD_TYPE_REWRITE: // rewritten record
				if (restartSeen) {
					list.add(output[0]);
				}
				continue;
			default:
				continue;
			}
			break; // ignore previous records
		}
		return list;
	}

	/**
	 * Makes startLSN the head and cuts its back link. The cover is written before the page files
	 * below startLSN.sn are closed and deleted.
	 */
	synchronized void truncate(LSN startLSN) throws LogException {
		int offset = coverDesc.headLSN.sn;
		coverDesc.headLSN = startLSN;
		LogPage page = seekLogPage(startLSN, 0);
		LogRecordHeader hdr = page.readAsRecordHeader();
		//
		// disconnect record from previous record
		//
		hdr.previousLSN = LSN.ORIGIN;
		byte[] bytes = new byte[LogRecordHeader.SIZEOF];
		hdr.toBytes(bytes, 0);
		page = seekLogPage(startLSN, 0); // move to start
		page.fileLogIO.fileWrite(bytes);
		page.dirty = true;
		//
		// update the log cover. headLSN is new head
		//
		forceCoverFile(false);
		//
		// Delete a page file.
		//
		for (int i = offset; i < startLSN.sn; i++) {
			page = pageMapping.get(i);
			page.fileLogIO.fileClose();
			page.logPageFile.delete();
			pageMapping.remove(Integer.valueOf(i));
		}
	}

	/**
	 * Builds a log page name from radix 36 based of its serial number
	 * 
	 * @param sn
	 *            serial number
	 * @return the page file name
	 */
	private static String getPageFileName(int sn) {
		// Cloned so the shared template is never modified.
		char[] nameArray = Page_FILE_NAME.clone();
		sn = sn % LogPage.TOTAL_PAGES; // fold-back to start at 0
		// Digits go most significant first. For example, sn 1300 = 1*1296 + 0*36 + 4, giving
		// page_104.log.
		int second = sn / LogPage.PAGE_RADIX;
		int third = sn % LogPage.PAGE_RADIX;
		int first = second % LogPage.PAGE_RADIX;
		second = second / LogPage.PAGE_RADIX % LogPage.PAGE_RADIX;
		nameArray[5] = get36num(second);
		nameArray[6] = get36num(first);
		nameArray[7] = get36num(third);
		//
		// create Strings
		//
		return new String(nameArray);
	}

	/**
	 * Converts the range 0 to 35 to an ASCII character 0 to 9 followed by a to
	 * z, corresponding to a base 36 representation
	 * 
	 * @param num
	 *            the number to convert
	 * @return the converted number based on radix 36
	 */
	private static char get36num(int num) {
		// Values above 35 throw IllegalArgumentException.
		if (num < 10) {
			return (char) (num + '0');
		} else if ((num >= 10) && (num <= 35)) {
			return (char) ((num - 10) + 'a');
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Seeks the file pointer to a point within a log page, opening it if
	 * necessary.
	 *
	 * @param lsn
	 * @param offset
	 * @return :the page
	 * @throws LogException
	 *             : Could not open the log page file.
	 */
	private LogPage seekLogPage(LSN lsn, int offset) throws LogException {
		// Pages are cached by serial number and kept open until truncate or closeFile.
		LogPage page = pageMapping.get(lsn.sn);
		if (page == null) {
			// The log page is not in the page cache - open it.
			if (!txDir.exists())
				txDir.mkdirs();
			File pageFile = new File(txDir, getPageFileName(lsn.sn));
			page = new LogPage(pageFile);
			pageMapping.put(lsn.sn, page);
		}
		page.fileLogIO.fileSeek(lsn.offset + offset, FileLogIO.SEEK_SET);
		// Tracks the position just sought. Reads and writes through fileLogIO start there.
		page.currentPosition = lsn.offset + offset;
		return page;
	}

	/**
	 * Dirty pages are synced before closing. With delete, all page files and the cover are removed
	 * and no cover is written. Otherwise the cover is forced after the pages close.
	 */
	void closeFile(boolean delete) throws LogException {
		for (Iterator<Map.Entry<Integer, LogPage>> it = pageMapping.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, LogPage> entry = it.next();
			LogPage page = entry.getValue();
			if (page.dirty) {
				page.fileLogIO.fileSync();
				page.dirty = false;
			}
			page.fileLogIO.fileClose();
			if (delete)
				page.logPageFile.delete();
			it.remove();
		}
		if (!delete) {
			forceCoverFile();
		}
		if (coverIO != null) {
			coverIO.fileClose();
		}
		if (delete) {
			coverFile.delete();
		}
	}
}
