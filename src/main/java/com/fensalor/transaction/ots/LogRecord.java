/*
 * Keeps one transaction's state as named parts, each holding byte arrays and stringified CORBA
 * object references, and appends it to a shared Log as a serialized record. Entries added since
 * the last write sit in unperm lists; marshal writes them and moves them to perm lists, so a
 * normal record carries only new entries while a rewrite carries everything. Static state tracks
 * active records by XID; removing enough written records triggers renew, which rewrites every
 * active record and truncates the log behind them. readAllRecords rebuilds records at recovery by
 * merging every stored body into perm lists.
 */
package com.fensalor.transaction.ots;

import com.fensalor.corba.ORBManager;
import com.fensalor.logging.Logger;
import com.fensalor.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ORB;

/**
 * A TransactionLogRecord object describes the state of a transaction.
 */
public class LogRecord {

	public static final String PART_TxStatus = "ST";
	public static final String PART_heuristic = "HR";
	public static final String PART_superior = "SU";
	public static final String PART_resource = "RE";

	/**
	 * Guards renew so only one renewal runs at a time; cleanup waits on the class monitor until it
	 * is cleared.
	 */
	private static boolean renewInProgress = false;
	/**
	 * Number of removals of written records that triggers a renewal in removeLog.
	 */
	private static int renewTrigger = 100;
	/**
	 * Counts removed records that had been written since the last renewal; records never written
	 * do not count.
	 */
	private static int logCnt = 0;
	/**
	 * Shared log, created lazily by the first write or readAllRecords.
	 */
	private static Log log;
	/**
	 * Records of live transactions keyed by XID; this is the set that renew rewrites.
	 */
	private static HashMap<XID, LogRecord> activeLogRecords = new HashMap<XID, LogRecord>();
	/**
	 * Snapshot taken by renew; removeLog maps an XID to null here so a transaction ended
	 * mid-renewal is not rewritten.
	 */
	private static HashMap<XID, LogRecord> renewLogRecords = new HashMap<XID, LogRecord>();

	static Logger logger = Logger.getLogger("service.Transaction");

	private XID xid;
	private Map<String, RecordPart> partMapping = Utils.newMap();
	/**
	 * Set once the record has reached the log, by write or by unmarshal; requireRewrite only acts
	 * after that.
	 */
	private boolean writeDone = false;
	/**
	 * When set, the next marshal includes perm entries and the record is written as
	 * RECORD_TYPE_REWRITE.
	 */
	private boolean rewriteRequired = false;

	LogRecord() throws LogException {
	}

	public XID getXid() {
		return xid;
	}

	public void setXid(XID xid) {
		this.xid = xid;
	}

	public void addData(String partName, byte[] data) {
		RecordPart part = partMapping.get(partName);
		if (part == null) {
			part = new RecordPart();
			part.partName = partName;
			partMapping.put(partName, part);
		}
		// to avoid modification in this bytes array. Copy again.
		byte[] bytes = new byte[data.length];
		System.arraycopy(data, 0, bytes, 0, data.length);
		// The new entry stays unpermanent until the next marshal writes it to the log and moves it
		// to permData.
		if (part.unpermData == null) {
			part.unpermData = Utils.newList(4);
		}
		part.unpermData.add(bytes);
		part.unpermEmpty = false;
	}

	public void addObject(String partName, org.omg.CORBA.Object obj) {
		RecordPart part = partMapping.get(partName);
		if (part == null) {
			part = new RecordPart();
			part.partName = partName;
			partMapping.put(partName, part);
		}
		// References are stored as ORB strings and turned back into objects by getObjects.
		String str = ORBManager.getORB().object_to_string(obj);
		if (part.unpermObjects == null) {
			part.unpermObjects = Utils.newList(4);
		}
		part.unpermObjects.add(str);
		part.unpermEmpty = false;
	}

	public List<byte[]> getData(String partName) {
		RecordPart part = partMapping.get(partName);
		// An unknown part name creates and registers an empty part as a side effect.
		if (part == null) {
			part = new RecordPart();
			part.partName = partName;
			partMapping.put(partName, part);
		}
		// Unwritten entries come first, then written ones; the list is a new copy on each call but
		// holds the same arrays.
		List<byte[]> list = new ArrayList<byte[]>();
		if (part.unpermData != null) {
			list.addAll(part.unpermData);
		}
		if (part.permData != null) {
			list.addAll(part.permData);
		}
		return list;
	}

	public List<org.omg.CORBA.Object> getObjects(String partName) {
		RecordPart part = partMapping.get(partName);
		if (part == null) {
			part = new RecordPart();
			part.partName = partName;
			partMapping.put(partName, part);
		}
		List<org.omg.CORBA.Object> list = new ArrayList<org.omg.CORBA.Object>();
		// Each call converts every stored string back to an object reference through the ORB.
		ORB orb = ORBManager.getORB();
		if (part.unpermObjects != null) {
			for (String str : part.unpermObjects) {
				list.add(orb.string_to_object(str));
			}
		}
		if (part.permObjects != null) {
			for (String str : part.permObjects) {
				list.add(orb.string_to_object(str));
			}
		}
		return list;
	}

	private synchronized void requireRewrite() {
		// A record never written has nothing earlier to restate, so the flag stays clear and
		// rewrite then does nothing.
		if (writeDone) {
			rewriteRequired = true;
		}
	}

	void write(boolean forceMode) {
		try {
			synchronized (LogRecord.class) {
				// Created under the class lock so concurrent first writes share one Log.
				if (log == null) {
					log = new Log();
				}
			}
			// Force mode makes Log sync every dirty page before returning; buffer mode leaves
			// syncing to Log's periodic cover update.
			log.write(forceMode ? Log.WRITE_MODE_FORCE
							: Log.WRITE_MODE_BUFFER, marshal(),
                    rewriteRequired ? LogRecordHeader.RECORD_TYPE_REWRITE
                            : LogRecordHeader.RECORD_TYPE_NORMAL);
			// Cleared only after the log write succeeds; an exception leaves the flag set.
			rewriteRequired = false;
			writeDone = true;
		} catch (Exception ex) {
            // Log and I/O failures surface as the CORBA INTERNAL system exception, keeping the
            // original as cause.
            INTERNAL ine = new INTERNAL(ex.getMessage());
            ine.initCause(ex);
            throw ine;
        }
	}

	void rewrite(boolean forceMode) {
		// Writes only when requireRewrite flagged this record; otherwise nothing is appended.
		if (rewriteRequired) {
			write(forceMode);
		}
	}

	/**
	 * Read logs from persistent store.
	 */
	static synchronized Collection<LogRecord> readAllRecords() {
		// Starts from the records already active, so recovered data merges into the existing
		// object for the same XID rather than creating a second one.
		Hashtable<XID, LogRecord> altb = new Hashtable<XID, LogRecord>(activeLogRecords);
		try {
			if (log == null) {
				log = new Log();
			}
			// Bodies come newest first, so for one XID the entries of newer records are appended
			// to the perm lists before older ones.
			Vector<byte[]> records = log.getLogRecords();
			for (byte[] raw : records) {
				ByteArrayInputStream bis = new ByteArrayInputStream(raw);
				DataInputStream dis = new DataInputStream(bis);
				// xid
				int len = dis.readShort();
				byte[] idb = new byte[len];
				dis.read(idb);
				XID id = XID.importXid(idb);
				// LogRecord site
				LogRecord logRec = altb.get(id);
				if (logRec == null) {
					logRec = new LogRecord();
					logRec.setXid(id);
					// Recovered transactions are registered as active so a later renew rewrites
					// them.
					LogRecord.addLog(logRec);
					altb.put(id, logRec);
				}
				logRec.unmarshal(dis);
			}
		} catch (LogException ex) {
            INTERNAL ine = new INTERNAL(ex.getMessage());
            ine.initCause(ex);
            throw ine;
        } catch (IOException ex) {
            INTERNAL ine = new INTERNAL(ex.getMessage());
            ine.initCause(ex);
            throw ine;
        }
		// Returns a view of the local table, holding both the existing and the recovered records.
		return altb.values();
	}

	public static synchronized void addLog(LogRecord logRec) {
		activeLogRecords.put(logRec.getXid(), logRec);
	}

    private synchronized byte[] marshal() throws IOException {
        String name;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
        DataOutputStream dos = new DataOutputStream(bos);
        // xid
        byte[] idb = xid.toBytes();
        dos.writeShort(idb.length);
        dos.write(idb);

        // Counts every part, including those written below as a bare zero marker, so unmarshal
        // reads the same number of entries.
        dos.writeShort(partMapping.size());
        // serialize parts
        for (RecordPart part : partMapping.values()) {
            // A part with no new entries is written as a single zero name length, unless this is a
            // rewrite and the part has written entries to restate.
            if (part.unpermEmpty && ((!rewriteRequired) || part.permEmpty)) {
                dos.writeShort(0);
                continue;
            }

            name = part.partName;
            dos.writeShort(name.length());
            dos.writeBytes(name);

            //objects & datas' count
            int len1 = 0, len2 = 0;
            if (part.unpermObjects != null) {
                len1 = part.unpermObjects.size();
            }
            if (rewriteRequired && part.permObjects != null) {
                len2 = part.permObjects.size();
            }
            dos.writeShort(len1 + len2);

            int len3 = 0, len4 = 0;
            if (part.unpermData != null) {
                len3 = part.unpermData.size();
            }
            if (rewriteRequired && part.permData != null) {
                len4 = part.permData.size();
            }
            dos.writeShort(len3 + len4);

            // objects
            String str;
            //perm objects
            for (int i = 0; i < len2; i++) {
                str = part.permObjects.get(i);
                dos.writeShort(str.length());
                dos.writeBytes(str);
            }
            //unperm objects
            if (part.unpermObjects != null) {
                for (String o : part.unpermObjects) {
                    str = o;
                    dos.writeShort(str.length());
                    dos.writeBytes(str);
                    if (part.permObjects == null) {
                        part.permObjects = Utils.newList(len1);
                    }
                    // Once written, each new entry becomes permanent, so later it appears only in
                    // rewrites.
                    part.permObjects.add(str);
                }
                part.unpermObjects.clear();
            }

            // datas
            byte[] bytes;
            //perm datas
            for (int i = 0; i < len4; i++) {
                bytes = part.permData.get(i);
                dos.writeShort(bytes.length);
                dos.write(bytes);
            }
            //unperm datas
            if (part.unpermData != null) {
                for (byte[] aBytes : part.unpermData) {
                    bytes = aBytes;
                    dos.writeShort(bytes.length);
                    dos.write(bytes);
                    if (part.permData == null) {
                        part.permData = Utils.newList(len3);
                    }
                    part.permData.add(bytes);
                }
                part.unpermData.clear();
            }
            // Marks the part as having no pending entries and holding permanent content.
            part.unpermEmpty = true;
            part.permEmpty = false;
        }
        return bos.toByteArray();
    }

	private synchronized void unmarshal(DataInputStream dis) throws IOException {
		// Mirrors marshal: a part count, then for each part either a zero name length or the name,
		// object count, data count and length-prefixed entries.
		short statusPartCount = dis.readShort();
		for (int i = 0; i < statusPartCount; i++) {
			short nameLen = dis.readShort();
			if (nameLen == 0)
				continue; // nothing in this part
			byte[] nameBytes = new byte[nameLen];
			dis.read(nameBytes);
			String partName = new String(nameBytes);
			RecordPart part = partMapping.get(partName);
			if (part == null) {
				part = new RecordPart();
				part.partName = partName;
				partMapping.put(partName, part);
			}
			short objCount = dis.readShort();
			short dataCount = dis.readShort();
			byte[] bytes;
			// objects
			if (objCount > 0) {
				if (part.permObjects == null) {
					part.permObjects = Utils.newList();
				}
				for (int j = 0; j < objCount; j++) {
					int len = dis.readShort();
					byte[] orbBytes = new byte[len];
					dis.read(orbBytes);
					String orbStr = new String(orbBytes);
					part.permObjects.add(orbStr);
				}
				part.permEmpty = false;
			}
			// datas
			if (dataCount > 0) {
				if (part.permData == null) {
					part.permData = Utils.newList();
				}
				for (int j = 0; j < dataCount; j++) {
					int len = dis.readShort();
					bytes = new byte[len];
					dis.read(bytes);
					part.permData.add(bytes);
				}
				part.permEmpty = false;
			}
		}
		// A recovered record counts as written, so requireRewrite can flag it later.
		writeDone = true;
	}

	/**
	 * Writes a start marker, rewrites every active record in full as RECORD_TYPE_REWRITE, writes
	 * an end marker, then truncates the log to the start marker. Only one renewal runs at a time;
	 * other callers return at once.
	 */
	static void renew() {
		// The flag is checked and set under the class lock; a second caller sees it set and
		// returns without waiting.
		synchronized (LogRecord.class) {
			if (renewInProgress) {
				return;
			}
			renewInProgress = true;
		}
		try { // write an indication that the renewal is staring
			byte[] bytesArr = { 'r', 'e', 'n', 'e', 'w', 's', 't', 'a', 'r', 't' };
			byte recordType = LogRecordHeader.RECORD_TYPE_RENEW_START;
			// This marker's LSN becomes the new log head after truncation.
			LSN startLSN = log.write(Log.WRITE_MODE_BUFFER, bytesArr, recordType);
			// copy all active transaction records
			synchronized (LogRecord.class) {
				// Copies the active map so the rewrite loop iterates a stable key set; removeLog
				// nulls entries in this copy instead.
				renewLogRecords = new HashMap<XID, LogRecord>(activeLogRecords);
			}
			// rewrite each copied record
			for (XID xid : renewLogRecords.keySet()) {
    			// Each rewrite holds the class lock, so removeLog cannot end that transaction
    			// partway through its write.
    			synchronized (LogRecord.class) {
    				LogRecord logRec = renewLogRecords.get(xid);
    				if (logRec != null) {
    					logRec.requireRewrite();
    					logRec.rewrite(false);
    				}
    			}
    		}
			// mark the end of the renewal
			byte[] bytesArr2 = { 'r', 'e', 'n', 'e', 'w', 'e', 'n', 'd' };
			recordType = LogRecordHeader.RECORD_TYPE_RENEW_END;
			// The end marker tells getLogRecords that the rewritten records before it form a
			// complete set to keep.
			log.write(Log.WRITE_MODE_BUFFER, bytesArr2, recordType);
			// Truncate the log to startLSN.
			log.truncate(startLSN);
			// reset
			renewLogRecords = null;
		} catch (LogException ex) {
            INTERNAL ine = new INTERNAL(ex.getMessage());
            ine.initCause(ex);
            throw ine;
        } finally {
			synchronized (LogRecord.class) {
				// Cleared even on failure so later renewals can run; notify wakes a cleanup
				// blocked waiting for the renewal.
				renewInProgress = false;
				LogRecord.class.notify();
			}
		}
	}

	static synchronized void cleanup() throws LogException {
		// wait releases the class lock, which lets renew's finally block clear the flag; an
		// interrupt stops the wait and cleanup continues anyway.
		while (renewInProgress) {
			try {
				LogRecord.class.wait();
			} catch (InterruptedException e) {
				logger.debug("Waiting renew to end is interrupted in cleanup", e);
				break;
			}
		}
		boolean isAllInactive = false;
		// With no live transactions the log holds nothing needed, so closeFile(true) deletes the
		// page and cover files; otherwise they are synced, the cover is written and they stay.
		if (activeLogRecords.size() == 0) {
			isAllInactive = true;
		} else { // not active logs exist
			activeLogRecords.clear();
		}
		if (log != null) {
			log.closeFile(isAllInactive);
		}
	}

	static synchronized void removeLog(XID xid) {
		// Removing an unknown XID changes nothing, but the trigger check below still runs.
		LogRecord logRec = activeLogRecords.remove(xid);
		if (logRec != null) {
			if (renewInProgress && renewLogRecords != null) {
				renewLogRecords.put(xid, null); // not copy it
			}
			if (logRec.writeDone) {
				logCnt++;
			}
		}
		// With renewTrigger at 100, the hundredth removal of a written record runs renew while
		// this lock is held, then resets the count.
		if (logCnt >= renewTrigger) {
			renew();
			logCnt = 0;
		}
	}
}
