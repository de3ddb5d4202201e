package com.fensalor.util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * A DBM file that can be compacted, and whose keys can be listed as
 * strings.
 */
public class NewDBM extends DBM {

    public NewDBM(File file, int flags) throws IOException {
        super(file, flags);
    }

    public NewDBM(String path, int flags) throws IOException {
        super(path, flags);
    }

    /**
     * Compacts the file, dropping the space of replaced and deleted records,
     * when it is longer than the given number of bytes.
     */
    public void rebuild(long maxBytes) throws IOException {
        synchronized (this) {
            if (length() > maxBytes) {
                compact();
            }
        }
    }

    /**
     * The keys, as UTF-8 strings, as they are now: records may be deleted
     * while the enumeration is walked.
     */
    public synchronized Enumeration<String> stringKeys() {
        List<String> keys = new ArrayList<String>(index.size());
        try {
            for (byte[] key : index.keySet()) {
                keys.add(new String(key, "UTF-8"));
            }
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex.toString());
        }
        return Collections.enumeration(keys);
    }
}
