/*
 * Writes access log records to a file on one low-priority background thread, through an anonymous
 * Logger whose handler uses HttpLogFormatter. log adds records to a queue capped at 1000 entries,
 * and run drains it through getNextRecord. All queue access and waiting use this object's monitor,
 * and producers counts callers parked in log or flush so the consumer knows to wake them. Records
 * are accepted only between startup and shutdown, and shutdown drops whatever is still queued.
 */
package com.fensalor.web.http;

import com.fensalor.logging.DateFileHandler;
import com.fensalor.server.Config;
import com.fensalor.util.Utils;

import java.util.LinkedList;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.NotSupportedException;

final class HttpLogger extends Thread {
    private Handler handler;
    private Logger logger;
    private LinkedList<HttpLogRecord> queue = Utils.newLinkedList();
    private int producers = 0;
    private boolean started = false;
    private static final int MAX_QUEUE_SIZE = 1000;

    public HttpLogger(String name, String format, String file, int fileSizeLimit, int fileCount) throws Exception {
        super("HttpLogger");
        setPriority(Thread.MIN_PRIORITY);
        file = Config.getFile(file).getPath();
        // Only the two named handler classes or a blank name are accepted; a blank name gets an
        // appending FileHandler.
        if (name != null && name.length() != 0) {
            if ("com.fensalor.logging.DateFileHandler".equals(name)) {
                handler = new DateFileHandler(file, fileSizeLimit);
            } else if ("java.util.logging.FileHandler".equals(name)) {
                handler = new FileHandler(file, fileSizeLimit, fileCount, true);
            } else {
                throw new NotSupportedException("only support com.fensalor.logging.DateFileHandler and java.util.logging.FileHander");
            }
        } else {
            handler = new FileHandler(file, fileSizeLimit, fileCount, true);
        }
        handler.setFormatter(new HttpLogFormatter(format));
        handler.setLevel(Level.ALL);
        logger = Logger.getAnonymousLogger();
        logger.setLevel(Level.ALL);
        // Keeps records away from parent handlers such as the console.
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);
    }

    synchronized void startup() {
        started = true;
        // If the thread is still alive, for example after a shutdown it has not yet noticed, only
        // the flag is set again.
        if (!isAlive())
            start();
    }

    /**
     * Pending records are dropped. The notifyAll wakes the consumer so getNextRecord sees started
     * false and returns null, which closes the handler, and every blocked log or flush caller.
     */
    synchronized void shutdown() {
        started = false;
        queue.clear();
        notifyAll();
    }

    boolean isStarted() {
        return started;
    }

    synchronized void log(HttpLogRecord rec) {
        if (!started)
            return;
        // An interrupt only sends the caller around the loop, so it waits until the consumer makes
        // room or shutdown clears the queue.
        while (queue.size() >= MAX_QUEUE_SIZE) {
            ++producers;
            try {
                wait();
            } catch (InterruptedException ex) {
            } finally {
                --producers;
            }
        }

        queue.addLast(rec);
        notify();
    }

    private synchronized HttpLogRecord getNextRecord() {
        while (started) {
            if (queue.size() > 0) {
                HttpLogRecord rec = queue.removeFirst();
                // Wakes parked log callers so they see free room, and flush callers so they see
                // the queue shrink.
                if (producers > 0) {
                    notifyAll();
                }
                return rec;
            } else {
                try {
                    wait();
                } catch (InterruptedException ex) {
                }
            }
        }
        return null;
    }

    synchronized void flush() {
        if (!started)
            return;
        // Returns once the consumer has taken every record; the last record taken may still be
        // inside logger.log.
        while (queue.size() > 0) {
            ++producers;
            try {
                wait();
            } catch (InterruptedException ex) {
            } finally {
                --producers;
            }
        }
    }

    @Override
    public void run() {
        HttpLogRecord rec;
        while ((rec = getNextRecord()) != null) {
            try {
                logger.log(rec);
            } catch (Exception ex) {
                // A record that fails is printed and skipped, and the thread keeps draining.
                ex.printStackTrace();
            }
        }
        // Reached only after shutdown, so this thread closes the file.
        handler.close();
    }
}
