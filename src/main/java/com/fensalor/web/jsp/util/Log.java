/*
 * Counts and reports compiler errors, warnings and info messages, resolving keys through Resources
 * and writing to a java.util.logging Logger. A Log built on another Log forwards every raw message
 * to it but still keeps its own error and warning counts. Errors and warnings handled locally are
 * also kept as text for getLoggedMessages, each followed by two line separators; reset clears the
 * counts and that text.
 */
package com.fensalor.web.jsp.util;

import com.fensalor.logging.Level2;
import com.fensalor.web.resources.Resources;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    /**
     * Errors past this count are dropped and no longer counted, so nerrors never exceeds 100.
     */
    public static final int MAX_ERRORS = 100;
    private int nerrors = 0;
    private int nwarnings = 0;
    private Log delegate;
    private Logger logger;
    private StringBuffer messages = new StringBuffer();
    private String previousMessage = null;

    public Log() {
        this.logger = Logger.getLogger("fensalor.jsp.parser");
    }

    public Log(Logger logger) {
        this.logger = logger;
    }

    /**
     * A delegating Log gets no Logger; its raw methods hand messages on instead of logging them.
     */
    public Log(Log delegate) {
        this.delegate = delegate;
    }

    public int nerrors() {
        return nerrors;
    }

    public int nwarnings() {
        return nwarnings;
    }

    /**
     * Return the log messages as a string.
     */
    public String getLoggedMessages() {
        return messages.toString();
    }

    /**
     * Resets the error and warning counts and clears the logged messages.
     */
    public void reset() {
        nerrors = 0;
        nwarnings = 0;
        messages.setLength(0);
        previousMessage = null;
    }

    public void error(Location site, String key) {
        rawError(site, Resources.getText(key));
    }

    public void error(Location site, String key, Object... args) {
        rawError(site, Resources.getText(key, args));
    }

    public void warning(Location site, String key) {
        rawWarning(site, Resources.getText(key));
    }

    public void warning(Location site, String key, Object... args) {
        rawWarning(site, Resources.getText(key, args));
    }

    public void info(String key, Object... args) {
        rawInfo(Resources.getText(key, args));
    }

    public void rawError(Location site, String msg) {
        if (nerrors < MAX_ERRORS) {
            if (delegate != null) {
                delegate.rawError(site, msg);
            } else {
                if (site != null) {
                    msg = site + ": " + msg;
                }
                // Only an error identical to the one just before is skipped, and it is still
                // counted below; errors A, A, B log A and B while nerrors becomes 3.
                if (previousMessage == null
                        || !previousMessage.equals(msg)) {
                    logMessage(Level2.ERROR, msg);
                    messages.append(msg).append(sep);
                    previousMessage = msg;
                }
            }
            nerrors++;
        }
    }

    /**
     * Unlike errors, warnings have no cap and no duplicate filter.
     */
    public void rawWarning(Location site, String msg) {
        if (delegate != null) {
            delegate.rawWarning(site, msg);
        } else {
            if (site != null) {
                msg = site + ": " + msg;
            }
            logMessage(Level.WARNING, msg);
            messages.append(msg).append(sep);
        }
        nwarnings++;
    }

    /**
     * Info messages are only logged, never stored or counted.
     */
    public void rawInfo(String msg) {
        if (delegate != null) {
            delegate.rawInfo(msg);
        } else {
            logMessage(Level.INFO, msg);
        }
    }

    protected void logMessage(Level level, String msg) {
        logger.log(level, msg);
    }
    private static final String sep;

    static {
        String str = System.getProperty("line.separator");
        // Doubling the separator leaves a blank line between stored messages.
        sep = str + str;
    }
}
