/*
 * Tests DBM and NewDBM on files in a fresh temporary folder. The cases cover records and times
 * that persist across close and reopen, INSERT against REPLACE, key walks during deletes, and
 * compaction by rebuild.
 */
package com.fensalor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBMTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsRecordsAndTimesAcrossReopen() throws Exception {
        File f = new File(tmp.getRoot(), "timers.db");
        DBM db = new DBM(f, 0x11);
        assertTrue(db.store("a", "one".getBytes("UTF-8"), DBM.REPLACE));
        assertTrue(db.store("b", "two".getBytes("UTF-8"), DBM.REPLACE));
        // The time on b must still be there after the reopen.
        assertTrue(db.setLastModifiedTime("b", 1234567L));
        assertTrue(db.store("a", "uno".getBytes("UTF-8"), DBM.REPLACE));
        assertTrue(db.store("c", "three".getBytes("UTF-8"), DBM.REPLACE));
        assertTrue(db.delete("c"));
        db.close();

        db = new DBM(f, 0);
        assertEquals("uno", new String(db.fetch("a"), "UTF-8"));
        assertEquals("two", new String(db.fetch("b"), "UTF-8"));
        assertEquals(1234567L, db.getLastModifiedTime("b"));
        assertNull(db.fetch("c"));
        List<String> keys = new ArrayList<String>();
        // The walk must yield only a then b: c was deleted, and a replaced its value without
        // adding a second key.
        for (byte[] k = db.firstkey(); k != null; k = db.nextkey(k)) {
            keys.add(new String(k, "UTF-8"));
        }
        assertEquals(java.util.Arrays.asList("a", "b"), keys);
        db.close();
    }

    @Test
    public void insertModeKeepsExistingRecord() throws Exception {
        DBM db = new DBM(new File(tmp.getRoot(), "users.db"), DBM.CREATE);
        assertTrue(db.store("admin", new byte[] { 1 }, DBM.INSERT));
        // INSERT on an existing key returns false and leaves the first value, 1, in place.
        assertFalse(db.store("admin", new byte[] { 2 }, DBM.INSERT));
        assertArrayEquals(new byte[] { 1 }, db.fetch("admin"));
        db.close();
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFileWithoutCreateFlagFails() throws Exception {
        new DBM(new File(tmp.getRoot(), "none.db"), 0);
    }

    @Test
    public void walkSurvivesDeletingCurrentKey() throws Exception {
        DBM db = new DBM(new File(tmp.getRoot(), "session.db"), DBM.CREATE);
        for (int i = 0; i < 5; i++) {
            db.store("s" + i, new byte[] { (byte) i }, DBM.REPLACE);
        }
        int seen = 0;
        byte[] key = db.firstkey();
        while (key != null) {
            byte[] current = key;
            // The next key is taken before the current one is deleted, since nextkey is given a
            // key that is still stored.
            key = db.nextkey(key);
            db.delete(current);
            seen++;
        }
        assertEquals(5, seen);
        assertNull(db.firstkey());
        db.close();
    }

    @Test
    public void rebuildCompactsAndKeepsLiveRecords() throws Exception {
        File f = new File(tmp.getRoot(), "s.db");
        NewDBM db = new NewDBM(f, 0x11);
        byte[] big = new byte[1000];
        for (int i = 0; i < 20; i++) {
            // Twenty REPLACE stores of 1000 bytes under one key leave one live record, so the file
            // is much larger than its live data.
            db.store("k", big, DBM.REPLACE);
        }
        db.store("x", "y".getBytes("UTF-8"), DBM.REPLACE);
        db.setLastModifiedTime("x", 42L);
        long before = f.length();

        // With 1000000 the file size must not change; with 1000 it must drop below 1200 bytes and
        // still hold k's 1000 bytes, x and x's time of 42.
        db.rebuild(1000000);
        assertEquals(before, f.length());
        db.rebuild(1000);
        assertTrue(f.length() < 1200);

        assertEquals(1000, db.fetch("k").length);
        assertEquals(42L, db.getLastModifiedTime("x"));
        Enumeration<String> keys = db.stringKeys();
        List<String> list = Collections.list(keys);
        assertEquals(java.util.Arrays.asList("k", "x"), list);
        db.close();

        db = new NewDBM(f, 0);
        assertEquals("y", new String(db.fetch("x"), "UTF-8"));
        db.close();
    }
}
