package com.fensalor.logging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.StreamHandler;
import java.util.logging.XMLFormatter;

/**
 * Simple file logging <code>Handler</code>.
 *
 * <p>The <code>DateFileHandler</code> writes to a file whose name carries a date stamp.
 *
 * <p>A new file is opened when the day changes. In non-strict mode the file name
 * also carries the time, and a new file is opened as well once the current file
 * reaches the given size limit.
 */
public class DateFileHandler extends StreamHandler {
    /**
     * Counts the bytes of the current file, including what it held when it was opened.
     */
    private MeteredOutputStream meter;
    private File thefile;

    private String path;
    private String homedir;
    /**
     * Compared to "false" ignoring case. Any other value is strict: date-only names and no size
     * rotation.
     */
    private String strict;
    private String fileName;
    private int limit;
    private Calendar logCalendar;
    private static final String DOMAIN_HOME_KEY = "com.fensalor.domain.home";

    /**
     * Construct a default <code>DateFileHandler</code>.
     *
     * @exception IOException if there are IO problems opening the files.
     * @exception SecurityException if cannot write to the specified file.
     */
    public DateFileHandler() throws IOException, SecurityException {
        LogManager manager = LogManager.getLogManager();
        manager.checkAccess();
        homedir = System.getProperty(DOMAIN_HOME_KEY);
        configure();
        openFile();
    }

    /**
     * Initialize a DateFileHandler to write to the given filename, with a given absolute 
     * <code>limit</code> in bytes.  
     * If the absolute <code>limit</code>=0, we do not specify any limit for the size of 
     * the file.
     * 
     * @param filename the fully qualified log file name
     * @param limit an absolute byte limit for the file.
     */
    public DateFileHandler(String filename, int limit) throws IOException, SecurityException {
        LogManager manager = LogManager.getLogManager();
        manager.checkAccess();
        homedir = System.getProperty(DOMAIN_HOME_KEY);
        configure();
        // These override the values configure read. The configured path stays unless filename has
        // a parent directory.
        this.fileName = filename;
        this.limit = limit;
        openFile();
    }

    private void open(File file) throws IOException {
        // Append mode, so reopening the same day's file continues it.
        FileOutputStream fout = new FileOutputStream(file.toString(), true);
        int size = 0;
        // The meter is seeded with the existing length so the size limit counts bytes written
        // before the reopen.
        if (file.exists()) 
            size = (int)file.length();
        meter = new MeteredOutputStream(new BufferedOutputStream(fout), size);
        setOutputStream(meter);
    }

    private void configure() {
        LogManager manager = LogManager.getLogManager();
        String cname = DateFileHandler.class.getName();
        strict = manager.getStringProperty(cname + ".strict", "true");
        fileName = manager.getStringProperty(cname + ".fileName", "fensalor.log");
        // The default is built from homedir, so homedir must be read before configure runs.
        path = manager.getStringProperty(cname + ".path", homedir + "/logs/");
        limit = manager.getIntProperty(cname + ".limit", 0);
        setLevel(manager.getLevelProperty(cname + ".level", Level.ALL));
        setFilter(manager.getFilterProperty(cname + ".filter", null));
        setFormatter(manager.getFormatterProperty(cname + ".formatter", new XMLFormatter()));
        try {
            setEncoding(manager.getStringProperty(cname + ".encoding", null));
        } catch (Exception ex) {
            try {
                setEncoding(null);
            } catch (Exception ee) {
            }
        }
    }

    private void openFile() throws IOException {
        LogManager.getLogManager().checkAccess();
        // StreamHandler reports open problems through reportError rather than throwing. This
        // manager captures them so they can be rethrown to the caller.
        InitializationErrorManager em = new InitializationErrorManager();
        setErrorManager(em);

        logCalendar = Calendar.getInstance();
        thefile = generate();
        open(thefile);

        Exception ee = em.lastException;
        if (ee != null) {
            if (ee instanceof IOException)
                throw (IOException)ee;
            else if (ee instanceof SecurityException)
                throw (SecurityException)ee;
            else
                throw new IOException("Exception: " + ee);
        }

        // Reached only when no error was captured.
        setErrorManager(new ErrorManager());
    }

    /**
     * Generate a log file.
     */
    private File generate() throws IOException {
        SimpleDateFormat sdf = null;
        File file = null;
        if("false".equals(strict.toLowerCase())) {
            // Non-strict names carry the time to the second, so a size rotation gets a new name.
            sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        } else {
            sdf = new SimpleDateFormat("yyyy-MM-dd");
        }

        Date date = new Date(logCalendar.getTimeInMillis());
        // The name is cut to its last component and its parent becomes the absolute path. Later
        // calls see the bare name.
        if(fileName==null) {
            fileName = "fensalor.log";
        } else {
            File f = new File(fileName);
            fileName = f.getName();
            if(f.getParent()!=null) {
                path = new File(f.getParent()).getAbsolutePath();
            }
        }

        String newFileName = sdf.format(date);
        String logFileName = null;
        // The stamp goes before the first dot: "server.out.log" becomes "server_<stamp>.out.log".
        // "trace" becomes "trace_<stamp>".
        if(fileName.indexOf(".")!=-1) {
            String logFileName_0 = fileName.substring(0, fileName.indexOf("."));
            String logFileName_1 = logFileName_0.concat("_");
            logFileName = logFileName_1.concat(newFileName).concat(fileName.substring(fileName.indexOf(".")));
        } else {
            String logFileName_0 = fileName.concat("_");
            logFileName = logFileName_0.concat(newFileName);
        }
        file = new File(path, logFileName);
        // Missing log directories are created. A failure shows up when the stream opens.
        if(!file.getParentFile().exists()) 
            file.getParentFile().mkdirs();
        return file;
    }

    public synchronized void publish(final java.util.logging.LogRecord record) {
        if (meter != null && !isLoggable(record))
            return;

        // Written and flushed before the check, so the record that crosses a day or the size limit
        // still lands in the old file.
        super.publish(record);

        flush();

        Calendar nowCalendar = Calendar.getInstance();

        // A day change is found by comparing YEAR and DAY_OF_YEAR against the time the file was
        // opened. The size check applies only in non-strict mode with a positive limit.
        if (meter == null || logCalendar.get(Calendar.YEAR) != nowCalendar.get(Calendar.YEAR) ||
           logCalendar.get(Calendar.DAY_OF_YEAR) != nowCalendar.get(Calendar.DAY_OF_YEAR) ||
           ("false".equals(strict.toLowerCase()) &&
           limit > 0 && meter.written >= limit)) {

            // Runs with this handler's permissions, so checkAccess and file creation in openFile
            // do not depend on the logging caller.
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    rotate();
                    return null;
                }
            });
        }
    }

    private synchronized void rotate() {
        Level level = getLevel();
        // While the stream is swapped, isLoggable rejects every record. The old level is restored
        // after an IOException on reopen too.
        setLevel(Level.OFF);

        super.close();

        logCalendar = Calendar.getInstance();

        try {
            openFile();
        } catch (IOException ee) {
            meter = null;
            setErrorManager(new ErrorManager());
            reportError(null, ee, ErrorManager.OPEN_FAILURE);
        }

        setLevel(level);
    }


    /**
     * Passes every write through and adds its length to written.
     */
    private class MeteredOutputStream extends OutputStream {
        OutputStream out;
        int written;

        MeteredOutputStream(OutputStream out, int written) {
            this.out = out;
            this.written = written;
        }

        public void write(int b) throws IOException{
            out.write(b);
            written++;
        }

        public void write(byte buff[]) throws IOException {
            out.write(buff);
            written += buff.length;
        }

        public void write(byte buff[], int off, int len) throws IOException {
            out.write(buff,off,len);
            written += len;
        }

        public void flush() throws IOException{
            out.flush();
        }

        public void close() throws IOException{
            out.close();
        }
    }

    /**
     * Private initialization error manager to help us implement the
     * constructor behavior.  We keep track of any exceptions we give
     * to the ErrorManager.  When the constructor is done we check
     * to see if there was an error
     */
    private static class InitializationErrorManager extends ErrorManager {
        /**
         * Only the most recent reported exception is kept.
         */
        Exception lastException;

        public void error(String msg, Exception ex, int code) {
            lastException = ex;
        }
    }

}
