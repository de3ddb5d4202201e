/*
 * Formats each logging record as text: timestamp, level, logger name in brackets (plus a remote
 * address when present), the message, a line separator, then any stack trace. One date, buffer and
 * field position are reused across calls, so format is synchronized to keep concurrent calls from
 * mixing output.
 */
package com.fensalor.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;

public class SimpleFormatter extends Formatter {
	private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private FieldPosition fp = new FieldPosition(0);
	private Date dat = new Date();
	private StringBuffer sb = new StringBuffer(256);
	private static final String LINE_SEP = System.getProperty("line.separator");

	public SimpleFormatter() {
	}

	public synchronized String format(java.util.logging.LogRecord record) {
		com.fensalor.logging.LogRecord fensalorRecord = null;
		if (record instanceof com.fensalor.logging.LogRecord)
			fensalorRecord = (com.fensalor.logging.LogRecord) record;
		// Clearing the shared buffer first keeps the previous record's text out of this result.
		sb.setLength(0);
		dat.setTime(record.getMillis());
		formatter.format(dat, sb, fp);
		sb.append(" ");
		sb.append(record.getLevel().getLocalizedName());
		sb.append(" [");
		sb.append(record.getLoggerName());
		// The remote address appears as "[logger:address]" only for an Fensalor LogRecord that
		// carries one; otherwise the line shows just "[logger]".
		if (fensalorRecord != null && fensalorRecord.getRemoteAddr() != null) {
			sb.append(":");
			sb.append(fensalorRecord.getRemoteAddr());
		}
		sb.append("] ");
		sb.append(formatMessage(record));
		sb.append(LINE_SEP);
		if (record.getThrown() != null) {
			// The stack trace goes after the message line; a failure while printing it is ignored
			// and the text is returned without it.
			try {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				record.getThrown().printStackTrace(pw);
				pw.close();
				sb.append(sw.toString());
			} catch (Exception ex) {
			}
		}
		return sb.toString();
	}
}
