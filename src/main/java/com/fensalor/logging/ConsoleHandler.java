/*
 * Sends each record by level: below ERROR (Level2.ERROR, value 950) it goes to Config.out through
 * the inherited stream, and at ERROR or above it goes to a second StreamHandler on Config.err.
 * When logToWindow is set, the fields of each record are instead handed as byte arrays to the
 * native publish0. The constructor reads its settings through LogManager before choosing the
 * streams. Those streams are set up only if logToWindow is false at construction time.
 */
package com.fensalor.logging;

import com.fensalor.server.Config;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.StreamHandler;

/**
 * Console log handler. Records below ERROR are written to the server output
 * stream, records at ERROR or above to the server error stream. When
 * <code>logToWindow</code> is set, records are handed to native code instead.
 */
public class ConsoleHandler extends StreamHandler {
    /**
     * Static and package-private, so one value covers every instance and can be changed from this
     * package; it is checked both in the constructor and on every publish.
     */
    static boolean logToWindow = false;

    /**
     * Shares the formatter that configure set, taken once at construction, so a later setFormatter
     * on this handler does not reach the error stream.
     */
    private StreamHandler errHandler;

    /**
     * Keys are prefixed with the runtime class name, so a subclass reads its own keys; the
     * defaults are INFO, no filter and SimpleFormatter.
     */
    private void configure() {
        LogManager manager = LogManager.getLogManager();
        String cname = this.getClass().getName();
        setLevel(manager.getLevelProperty(cname + ".level", Level.INFO));
        setFilter(manager.getFilterProperty(cname + ".filter", null));
        setFormatter(manager.getFormatterProperty(cname + ".formatter", new SimpleFormatter()));

        // An unsupported encoding falls back to the platform default through setEncoding(null),
        // and a failure there is ignored too.
        try {
            setEncoding(manager.getStringProperty(cname + ".encoding", null));
        } catch (Exception ex) {
            try {
                setEncoding(null);
            } catch (Exception ee) {
            }
        }
    }

    public ConsoleHandler() {
        configure();

        if (!logToWindow) {
            errHandler = new StreamHandler(Config.err, getFormatter());
            setOutputStream(Config.out);
        }
    }

    /**
     * Format the given message to the output stream.
     *
     * @param record The log record to be formatted.
     */
    public void publish(java.util.logging.LogRecord record) {
        if (!logToWindow) {
            // For example, WARNING (900) goes to the output stream, while SEVERE (1000) and FATAL
            // (1100) go to the error stream.
            if (record.getLevel().intValue() < Level2.ERROR.intValue()) {
                super.publish(record);
                // Flushing after every record makes output appear at once instead of waiting in
                // the stream buffer.
                flush();
            } else {
                errHandler.publish(record);
                errHandler.flush();
            }
        } else {
            // The message is passed raw, not run through the formatter, so parameters are not
            // substituted; getBytes uses the platform default charset.
            int level = record.getLevel().intValue();
            long millis = record.getMillis();
            String logger = record.getLoggerName();
            String msg = record.getMessage();
            String stack = null;
            // If rendering the stack trace fails, stack stays null and is passed as null.
            if (record.getThrown() != null) {
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    record.getThrown().printStackTrace(pw);
                    pw.close();
                    stack = sw.toString();
                } catch (Exception ee) {
                }
            }
            publish0(level, millis,
                logger == null? null: logger.getBytes(),
                msg == null? null: msg.getBytes(),
                stack == null? null: stack.getBytes());
	}
    }

    /**
     * Only flushes, so the underlying server stream is not closed by this handler.
     */
    public void close() {
        if (!logToWindow) 
            flush();
    }

    /**
     * Implemented in native code; any of the three arrays may be null when the record has no such
     * value.
     */
    private native void publish0(int level, long millis,
        byte[] logger, byte[] msg, byte[] stack);
}
