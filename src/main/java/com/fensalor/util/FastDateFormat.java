/*
 * DateFormat wrapper that reuses the last formatted text while the date stays within the same
 * whole second and calls the wrapped df only when the second changes; parsing goes straight to df.
 */
package com.fensalor.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Date;

/**
 * 按秒缓存格式化结果的时间格式.
 */
public class FastDateFormat extends DateFormat {
	private DateFormat df;
	private long lastSec = -1;
	private StringBuffer sb = new StringBuffer();
	private FieldPosition fp = new FieldPosition(0);

	public FastDateFormat(DateFormat df) {
		this.df = df;
	}

	public Date parse(String text, ParsePosition pos) {
		return df.parse(text, pos);
	}

	public StringBuffer format(Date d, StringBuffer sb, FieldPosition fp) {
		long sec = d.getTime() / 1000;
		synchronized (this) {
			// Milliseconds are ignored: e.g. 5000 ms and 5999 ms both give second 5 and therefore
			// the same text.
			if (sec != lastSec) {
				this.sb.setLength(0);
				df.format(d, this.sb, this.fp);
				lastSec = sec;
			}
			sb.append(this.sb.toString());
		}
		return sb;
	}
}
