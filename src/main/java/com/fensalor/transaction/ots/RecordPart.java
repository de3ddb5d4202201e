package com.fensalor.transaction.ots;

import java.util.List;

/**
 * A named part of a log record ("ST", "HR", "SU", "RE"). Entries not yet written are kept in the
 * unperm lists; LogRecord.marshal moves them to the perm lists once written.
 */
class RecordPart {
	String partName;
	List<byte[]> unpermData;
	List<byte[]> permData;
	List<String> unpermObjects;
	List<String> permObjects;
	boolean unpermEmpty = true;
	boolean permEmpty = true;
}
