package com.fensalor.transaction.ots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensalor.server.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The recovery log under logs/tx that the server reads after a hard stop: records written without a
 * clean close are found again, a torn last record is cut off, and a record that does not fit in
 * the rest of a page starts the next page.
 */
public class LogTest {
    private File txDir;

    @Before
    public void setUp() throws Exception {
        File root = Files.createTempDirectory("txlog").toFile();
        Config.setServerRoot(root.getPath());
        txDir = new File(root, "logs/tx");
    }

    private static String text(byte[] b) {
        return new String(b);
    }

    @Test
    public void tornLastRecordIsCutAfterHardStop() throws Exception {
        Log log = new Log();
        for (int i = 0; i < 3; i++)
            log.write(Log.WRITE_MODE_FORCE, ("rec" + i).getBytes(), (byte) 0);
        // stopped hard: no closeFile; the last record is only partly on disk
        RandomAccessFile page = new RandomAccessFile(new File(txDir, "page_000.log"), "rw");
        page.setLength(page.length() - 5);
        page.close();

        Log reopened = new Log();
        Vector<byte[]> records = reopened.getLogRecords();
        assertEquals(2, records.size());
        assertEquals("rec1", text(records.get(0)));
        reopened.write(Log.WRITE_MODE_FORCE, "after".getBytes(), (byte) 0);

        records = new Log().getLogRecords();
        assertEquals(3, records.size());
        assertEquals("after", text(records.get(0)));
        assertEquals("rec0", text(records.get(2)));
    }

    @Test
    public void recordThatDoesNotFitStartsNextPage() throws Exception {
        Log log = new Log();
        byte[] body = new byte[30000];
        for (int i = 0; i < 3; i++) {
            body[0] = (byte) ('a' + i);
            log.write(Log.WRITE_MODE_FORCE, body, (byte) 0);
        }
        assertTrue(new File(txDir, "page_001.log").isFile());

        Vector<byte[]> records = new Log().getLogRecords();
        assertEquals(3, records.size());
        assertEquals('c', records.get(0)[0]);
        assertEquals('a', records.get(2)[0]);
    }

    @Test
    public void closingAnEmptyLogDeletesItsFiles() throws Exception {
        Log log = new Log();
        log.write(Log.WRITE_MODE_FORCE, "x".getBytes(), (byte) 0);
        log.closeFile(true);
        assertFalse(new File(txDir, "cover").exists());
        assertEquals(0, new Log().getLogRecords().size());
    }
}
