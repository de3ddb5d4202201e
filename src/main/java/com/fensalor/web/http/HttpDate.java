package com.fensalor.web.http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTP dates: written in the RFC 1123 form, read in the RFC 1123, RFC 850 and asctime forms.
 */
public final class HttpDate {
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
    private static final String RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";
    private static final String[] PATTERNS = {
        RFC1123,
        "EEEE, dd-MMM-yy HH:mm:ss zzz",
        "EEE MMM d HH:mm:ss yyyy",
        "EEE, dd-MMM-yyyy HH:mm:ss zzz"
    };

    private static final ThreadLocal<SimpleDateFormat[]> formats = new ThreadLocal<SimpleDateFormat[]>() {
        protected SimpleDateFormat[] initialValue() {
            SimpleDateFormat[] f = new SimpleDateFormat[PATTERNS.length];
            for (int i = 0; i < f.length; i++) {
                f[i] = new SimpleDateFormat(PATTERNS[i], Locale.US);
                f[i].setTimeZone(GMT);
            }
            return f;
        }
    };

    private HttpDate() {}

    public static String format(Date date) {
        return formats.get()[0].format(date);
    }

    /**
     * Returns the date, or throws IllegalArgumentException if the text is in none of the forms.
     */
    public static Date parse(String s) {
        if (s != null) {
            s = s.trim();
            int semi = s.indexOf(';'); // "date; length=n" of old browsers
            if (semi != -1)
                s = s.substring(0, semi).trim();
            SimpleDateFormat[] f = formats.get();
            for (int i = 0; i < f.length; i++) {
                try {
                    return f[i].parse(s);
                } catch (ParseException ex) {
                    // next form
                }
            }
        }
        throw new IllegalArgumentException("Invalid HTTP date: " + s);
    }
}
