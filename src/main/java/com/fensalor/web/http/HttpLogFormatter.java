/*
 * Turns HTTP access records into one text line each, in the style of the common log format. The
 * constructor builds a date pattern that ends with the local zone's raw offset. It then reduces
 * the format string to an array of directive letters. format walks that array for each record and
 * appends one field per letter into a reused buffer, holding the object's lock while it does so.
 */
package com.fensalor.web.http;

import com.fensalor.util.FastDateFormat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class HttpLogFormatter extends Formatter {
    private DateFormat dateFormat;
    /**
     * Reused for every record, so format creates no new Date; the lock on format guards it.
     */
    private Date date = new Date();
    /**
     * Shared output buffer; each format call empties it first and copies it out with toString.
     */
    private StringBuffer sb = new StringBuffer(256);
    private String format = "%a %l %u %t %r %s %b";
    /**
     * Directive letters in format order, one per %-separated token.
     */
    private char[] symbols;
    private static final String LINE_SEP = System.getProperty("line.separator");

    public HttpLogFormatter(String format) {
        // raw offset in minutes, printed as hours and minutes, e.g. +0800
        int offset = TimeZone.getDefault().getRawOffset() / 60000;
        String s;
        // Example: a zone 5h30 behind UTC gives -330 here. The sign becomes "-" and offset becomes
        // 330, so 330/60*100 + 330%60 = 530, which pads to "0530".
        if (offset < 0) {
            s = "-";
            offset = -offset;
        } else {
            s = "+";
        }
        // Pads to four digits: 800 becomes "0800" and 0 becomes "0000".
        s += String.valueOf(10000 + offset / 60 * 100 + offset % 60).substring(1);
        // The offset is literal text in the pattern, so it stays fixed for the life of the
        // formatter.
        dateFormat = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss " + s, Locale.ENGLISH);
        dateFormat = new FastDateFormat(dateFormat);
        // A null or whitespace-only argument keeps the default pattern.
        if (format != null && format.trim().length() > 0)
            this.format = format;
        parseFormat();
    }

    private void parseFormat() {
        // When the letter r occurs past the first character, the %m, %U, %q and %H directives
        // become spaces. Their tokens then start with a space, match no case in format and print
        // nothing, since %r prints method, URI, query and protocol itself.
        if (format.indexOf('r') > 0) {
            format = format.replaceAll("%m", " ");
            format = format.replaceAll("%U", " ");
            format = format.replaceAll("%q", " ");
            format = format.replaceAll("%H", " ");
        }
        // StringTokenizer skips empty tokens, so every token has a first character. Only that
        // character is kept and any literal text after it is dropped; "%a - %u" yields a and u.
        StringTokenizer st = new StringTokenizer(format, "%");
        symbols = new char[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            symbols[i++] = token.charAt(0);
        }
    }

    @Override
    public synchronized String format(LogRecord rec) {
        // A record of any other class makes this cast throw ClassCastException.
        HttpLogRecord lrec = (HttpLogRecord) rec;
        sb.setLength(0);
        int i = 0;
        // Each printed field is followed by one space; a letter with no case adds nothing.
        while (i < symbols.length) {
            switch (symbols[i++]) {
            case 'a':
                sb.append(lrec.getRemoteAddr() + ' ');
                break;
            case 'A':
                sb.append(lrec.getLocalAddr() + ' ');
                break;
            case 'l':
                sb.append("- ");
                break;
            case 'u':
                sb.append((lrec.getRemoteUser() == null ? "-" : lrec.getRemoteUser()) + " ");
                break;
            case 't':
                sb.append('[');
                date.setTime(lrec.getMillis());
                dateFormat.format(date, sb, null);
                sb.append("] ");
                break;
            case 'r':
                sb.append("\"");
                sb.append(lrec.getHttpMethod() + ' ');
                sb.append(lrec.getRequestURI());
                sb.append(lrec.getQueryString() != null ? '?' + lrec.getQueryString() + ' ' : " ");
                sb.append(lrec.getProtocol() + "\" ");
                break;
            case 's':
                // %s and %b print "-" for zero or negative values, while %B prints 0 and dashes
                // only negative lengths.
                sb.append((lrec.getResponseStatus() <= 0 ? "-" : lrec.getResponseStatus()) + " ");
                break;
            case 'b':
                sb.append((lrec.getContentLength() <= 0 ? "-" : lrec.getContentLength()) + " ");
                break;
            case 'B':
                sb.append((lrec.getContentLength() < 0 ? "-" : lrec.getContentLength()) + " ");
                break;
            case 'D':
                sb.append((lrec.getResponseTime() < 0 ? "-" : lrec.getResponseTime() + "ms") + " ");
                break;
            case 'T':
                sb.append((lrec.getResponseTime() < 0 ? "-" : lrec.getResponseTime() / 1000 + "s") + " ");
                break;
            case 'H':
                sb.append(lrec.getProtocol() + " ");
                break;
            case 'm':
                sb.append(lrec.getHttpMethod() + ' ');
                break;
            case 'U':
                sb.append(lrec.getRequestURI() + ' ');
                break;
            case 'q':
                sb.append(lrec.getQueryString() != null ? '?' + lrec.getQueryString() + ' ' : "");
                break;
            case 'p':
                sb.append(lrec.getLocalPort() + " ");
                break;
            case 'g':
                sb.append("\"" + lrec.getUserAgent() + "\" ");
                break;
            case 'v':
                sb.append(lrec.getLocalName() + ' ');
                break;
            case 'R':
                sb.append((lrec.getReferer() == null ? "-" : "\"" + lrec.getReferer() + "\"") + " ");
                break;
            case 'S':
                sb.append((lrec.getSessionId() == null ? "-" : lrec.getSessionId()) + " ");
                break;
            }
        }
        // Every entry ends with the platform line separator, so the handler writes one line per
        // record.
        sb.append(LINE_SEP);
        return sb.toString();
    }
}
