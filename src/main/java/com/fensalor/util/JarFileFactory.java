package com.fensalor.util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

/**
 * The open JarFiles behind jar: URLs, shared by all connections and kept
 * until closeJarFile releases one (before the archive is deleted or
 * replaced).
 */
public class JarFileFactory {

    private static final JarFileFactory factory = new JarFileFactory();

    private final Map<String, JarFile> files = new HashMap<String, JarFile>();

    private JarFileFactory() {
    }

    public static JarFileFactory getFactory() {
        return factory;
    }

    /**
     * Returns the open JarFile of a file: URL, opening it on first use.
     */
    public synchronized JarFile getJarFile(URL url) throws IOException {
        File file = toFile(url);
        String key = file.getCanonicalPath();
        JarFile jf = files.get(key);
        if (jf != null) {
            try {
                jf.size();
                return jf;
            } catch (IllegalStateException ex) {
                // closed by someone else: opened again below
            }
        }
        jf = new JarFile(file);
        files.put(key, jf);
        return jf;
    }

    /**
     * Closes and forgets the JarFile of the archive, given by its file: URL
     * or a jar:...!/ URL. Nothing happens when it is not open.
     */
    public void closeJarFile(URL url) {
        JarFile jf;
        try {
            String key = toFile(url).getCanonicalPath();
            synchronized (this) {
                jf = files.remove(key);
            }
        } catch (IOException ex) {
            return;
        }
        if (jf != null) {
            try {
                jf.close();
            } catch (IOException ex) {
                // already closed
            }
        }
    }

    /**
     * The local file of a file: URL or of the archive part of a jar: URL.
     */
    static File toFile(URL url) throws IOException {
        if (url.getProtocol().equals("jar")) {
            String spec = url.getFile();
            int bang = spec.indexOf("!/");
            if (bang >= 0) {
                spec = spec.substring(0, bang);
            }
            url = new URL(spec);
        }
        if (!url.getProtocol().equals("file")) {
            throw new IOException("Not a local archive: " + url);
        }
        try {
            return new File(URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            throw new IOException(ex.toString());
        }
    }
}
