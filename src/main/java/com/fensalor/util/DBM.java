package com.fensalor.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A persistent map of byte-string keys to byte-string values, each record
 * with a time of its own (the time of its last store, or the one given by
 * setLastModifiedTime). String keys are taken as their UTF-8 bytes.
 *
 * <p>The file is a header and a list of records; each write goes straight
 * to the file. A record is
 * <code>state(1) keyLength(4) valueLength(4) time(8) key value</code>;
 * a replaced or deleted record is marked dead in place and a new one is
 * appended, so the file only grows until {@link NewDBM#rebuild} compacts it.
 * Keys are walked in byte order by firstkey/nextkey, which stays valid when
 * the current key is deleted during the walk.
 */
public class DBM {

    /** Flag of the constructor: create the file when it is missing. */
    public static final int CREATE = 0x01;

    /** Mode of store: add the record only when the key is absent. */
    public static final int INSERT = 0;

    /** Mode of store: add or replace the record. */
    public static final int REPLACE = 1;

    private static final byte[] MAGIC = { 'F', 'D', 'B', 'M', 0, 1 };
    private static final byte LIVE = 'L';
    private static final byte DEAD = 'D';
    private static final int RECORD_HEADER = 17;

    /** Where a record lies in the file. */
    static final class Record {
        long offset;
        int keyLength;
        int valueLength;
        long time;

        long valueOffset() {
            return offset + RECORD_HEADER + keyLength;
        }

        long length() {
            return RECORD_HEADER + keyLength + valueLength;
        }
    }

    private static final Comparator<byte[]> BYTE_ORDER = new Comparator<byte[]>() {
        public int compare(byte[] a, byte[] b) {
            int n = Math.min(a.length, b.length);
            for (int i = 0; i < n; i++) {
                int d = (a[i] & 0xff) - (b[i] & 0xff);
                if (d != 0) {
                    return d;
                }
            }
            return a.length - b.length;
        }
    };

    protected File file;
    protected RandomAccessFile raf;
    protected TreeMap<byte[], Record> index;

    public DBM(File file, int flags) throws IOException {
        this.file = file;
        if (!file.exists() && (flags & CREATE) == 0) {
            throw new FileNotFoundException(file.getPath());
        }
        open();
    }

    public DBM(String path, int flags) throws IOException {
        this(new File(path), flags);
    }

    /**
     * Opens the file, writing the header of a new one, and reads the index
     * of its live records. A record cut short at the end (the write of a
     * failing process) is dropped.
     */
    private void open() throws IOException {
        raf = new RandomAccessFile(file, "rw");
        index = new TreeMap<byte[], Record>(BYTE_ORDER);
        long length = raf.length();
        if (length == 0) {
            raf.write(MAGIC);
            return;
        }
        byte[] magic = new byte[MAGIC.length];
        if (length < MAGIC.length) {
            raf.close();
            throw new IOException("Not a DBM file: " + file);
        }
        raf.readFully(magic);
        for (int i = 0; i < MAGIC.length; i++) {
            if (magic[i] != MAGIC[i]) {
                raf.close();
                throw new IOException("Not a DBM file: " + file);
            }
        }
        long pos = MAGIC.length;
        while (pos + RECORD_HEADER <= length) {
            raf.seek(pos);
            byte state = raf.readByte();
            Record r = new Record();
            r.offset = pos;
            r.keyLength = raf.readInt();
            r.valueLength = raf.readInt();
            r.time = raf.readLong();
            if ((state != LIVE && state != DEAD) || r.keyLength < 0 || r.valueLength < 0
                || pos + r.length() > length) {
                break;
            }
            if (state == LIVE) {
                byte[] key = new byte[r.keyLength];
                raf.readFully(key);
                Record old = index.put(key, r);
                if (old != null) {
                    kill(old);
                }
            }
            pos += r.length();
        }
        if (pos < length) {
            raf.setLength(pos);
        }
    }

    protected static byte[] bytes(String key) {
        try {
            return key.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex.toString());
        }
    }

    private void kill(Record r) throws IOException {
        raf.seek(r.offset);
        raf.writeByte(DEAD);
    }

    /**
     * Returns the value of the key, or null.
     */
    public synchronized byte[] fetch(byte[] key) throws IOException {
        Record r = index.get(key);
        if (r == null) {
            return null;
        }
        byte[] value = new byte[r.valueLength];
        raf.seek(r.valueOffset());
        raf.readFully(value);
        return value;
    }

    public byte[] fetch(String key) throws IOException {
        return fetch(bytes(key));
    }

    /**
     * Stores the value under the key with the current time. With mode
     * INSERT an existing key is left as it is and false returned.
     */
    public synchronized boolean store(byte[] key, byte[] value, int mode)
        throws IOException {
        Record old = index.get(key);
        if (old != null && mode == INSERT) {
            return false;
        }
        Record r = new Record();
        r.offset = raf.length();
        r.keyLength = key.length;
        r.valueLength = value.length;
        r.time = System.currentTimeMillis();
        byte[] buf = new byte[(int) r.length()];
        buf[0] = LIVE;
        putInt(buf, 1, r.keyLength);
        putInt(buf, 5, r.valueLength);
        putLong(buf, 9, r.time);
        System.arraycopy(key, 0, buf, RECORD_HEADER, key.length);
        System.arraycopy(value, 0, buf, RECORD_HEADER + key.length, value.length);
        raf.seek(r.offset);
        raf.write(buf);
        if (old != null) {
            kill(old);
        }
        index.put(key.clone(), r);
        return true;
    }

    public boolean store(String key, byte[] value, int mode) throws IOException {
        return store(bytes(key), value, mode);
    }

    /**
     * Deletes the record of the key; false when there is none.
     */
    public synchronized boolean delete(byte[] key) throws IOException {
        Record r = index.remove(key);
        if (r == null) {
            return false;
        }
        kill(r);
        return true;
    }

    public boolean delete(String key) throws IOException {
        return delete(bytes(key));
    }

    /**
     * Returns the first key, or null when the file is empty.
     */
    public synchronized byte[] firstkey() throws IOException {
        if (index.isEmpty()) {
            return null;
        }
        return index.firstKey().clone();
    }

    /**
     * Returns the key after the given one, or null at the end.
     */
    public synchronized byte[] nextkey(byte[] key) throws IOException {
        byte[] next = index.higherKey(key);
        return next == null ? null : next.clone();
    }

    /**
     * Returns the time of the key's record, or 0 when there is none.
     */
    public synchronized long getLastModifiedTime(byte[] key) throws IOException {
        Record r = index.get(key);
        return r == null ? 0 : r.time;
    }

    public long getLastModifiedTime(String key) throws IOException {
        return getLastModifiedTime(bytes(key));
    }

    /**
     * Sets the time of the key's record; false when there is none.
     */
    public synchronized boolean setLastModifiedTime(byte[] key, long time)
        throws IOException {
        Record r = index.get(key);
        if (r == null) {
            return false;
        }
        raf.seek(r.offset + 9);
        raf.writeLong(time);
        r.time = time;
        return true;
    }

    public boolean setLastModifiedTime(String key, long time) throws IOException {
        return setLastModifiedTime(bytes(key), time);
    }

    public synchronized void close() throws IOException {
        if (raf != null) {
            raf.close();
            raf = null;
        }
    }

    /**
     * Writes the live records alone into a new file that then replaces
     * this one.
     */
    protected synchronized void compact() throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        RandomAccessFile out = new RandomAccessFile(tmp, "rw");
        try {
            out.setLength(0);
            out.write(MAGIC);
            for (Map.Entry<byte[], Record> e : index.entrySet()) {
                Record r = e.getValue();
                byte[] buf = new byte[(int) r.length()];
                raf.seek(r.offset);
                raf.readFully(buf);
                out.write(buf);
            }
        } finally {
            out.close();
        }
        raf.close();
        raf = null;
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) {
                throw new IOException("Cannot replace " + file + " by " + tmp);
            }
        }
        open();
    }

    /** The length of the file in bytes. */
    protected synchronized long length() throws IOException {
        return raf.length();
    }

    private static void putInt(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >>> (24 - 8 * i));
        }
    }

    private static void putLong(byte[] b, int off, long v) {
        for (int i = 0; i < 8; i++) {
            b[off + i] = (byte) (v >>> (56 - 8 * i));
        }
    }
}
