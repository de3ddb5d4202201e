/*
 * Serves jar: URLs. The handler resolves specs against a jar: context into archive!/entry form,
 * and each Connection opens the archive lazily. The archive comes from JarFileFactory when caches
 * are used; otherwise the Connection opens its own JarFile. That private JarFile is closed when
 * the entry stream closes, when the entry is missing, or after a metadata call that had to connect
 * just for itself.
 */
package com.fensalor.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The handler of jar:&lt;file URL&gt;!/&lt;entry&gt; URLs, over the JarFiles
 * that JarFileFactory keeps open.
 */
public class JarURLStreamHandler extends URLStreamHandler {

    /**
     * Nothing is opened here; connect opens the archive on first use.
     */
    protected URLConnection openConnection(URL url) throws IOException {
        return new Connection(url);
    }

    /**
     * Parses a spec against a jar: URL. An absolute jar: spec stands alone;
     * a spec starting with '/' is taken from the root of the archive; any
     * other is taken relative to the directory of the entry, with "." and
     * ".." segments resolved.
     */
    protected void parseURL(URL url, String spec, int start, int limit) {
        String s = spec.substring(start, limit);
        String file;
        String ref = null;
        // limit stops before any '#', so the fragment is read from the remainder of the spec.
        int hash = spec.indexOf('#', limit);
        if (hash >= 0) {
            ref = spec.substring(hash + 1);
        }
        // The check is case-insensitive and covers the whole spec; an absolute jar: spec ignores
        // the context URL entirely.
        boolean absolute = spec.regionMatches(true, 0, "jar:", 0, 4);
        if (absolute) {
            file = s;
            if (file.indexOf("!/") < 0) {
                throw new NullPointerException("no !/ in spec: " + spec);
            }
        } else {
            String base = url.getFile();
            int bang = base.indexOf("!/");
            if (bang < 0) {
                throw new NullPointerException("malformed context url: " + url);
            }
            // archive keeps the '!', so appending a path that starts with '/' rebuilds the
            // separator. For example, "file:/a.jar!/d/e.class" splits into "file:/a.jar!" and
            // "/d/e.class".
            String archive = base.substring(0, bang + 1);
            String path = base.substring(bang + 1);
            if (s.length() == 0) {
                // An empty spec keeps the context's file unchanged.
                file = base;
            } else if (s.charAt(0) == '/') {
                file = archive + resolve(s);
            } else if (s.charAt(0) == '?') {
                // A query-only spec replaces any query on the context entry and keeps its path.
                int q = path.indexOf('?');
                file = archive + (q < 0 ? path : path.substring(0, q)) + s;
            } else {
                // With path "/d/e.class" and s "../f.txt", the directory "/d/" plus s gives
                // "/d/../f.txt", which resolves to "/f.txt".
                file = archive + resolve(path.substring(0, path.lastIndexOf('/') + 1) + s);
            }
        }
        // The host is empty and the port -1, so the archive URL and the entry path both travel in
        // the file part.
        setURL(url, "jar", "", -1, null, null, file, null, ref);
    }

    /**
     * Resolves the "." and ".." segments of an absolute entry path.
     */
    private static String resolve(String path) {
        String query = "";
        // The query is split off first so that any '/' or '.' inside it is not treated as a path
        // segment.
        int q = path.indexOf('?');
        if (q >= 0) {
            query = path.substring(q);
            path = path.substring(0, q);
        }
        // A limit of -1 keeps trailing empty strings. "/a/./b/../c/" gives "", a, ., b, .., c, "",
        // which becomes "/a/c/" with its trailing slash kept.
        String[] parts = path.split("/", -1);
        StringBuilder buf = new StringBuilder();
        java.util.LinkedList<String> stack = new java.util.LinkedList<String>();
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            boolean last = i == parts.length - 1;
            if (p.equals(".")) {
                // A final "." or ".." leaves an empty last segment, so the result ends with '/'
                // and names a directory.
                if (last) {
                    stack.add("");
                }
            } else if (p.equals("..")) {
                // A ".." above the root is ignored instead of failing.
                if (!stack.isEmpty()) {
                    stack.removeLast();
                }
                if (last) {
                    stack.add("");
                }
            } else if (p.length() > 0 || last) {
                stack.add(p);
            }
        }
        for (String p : stack) {
            buf.append('/').append(p);
        }
        // When every segment cancels out, the result is the root "/".
        if (buf.length() == 0) {
            buf.append('/');
        }
        return buf.toString() + query;
    }

    /**
     * A connection to an entry of a jar file (or to the archive itself when
     * the URL names no entry).
     */
    static class Connection extends JarURLConnection {

        private JarFile jarFile;
        private JarEntry jarEntry;

        Connection(URL url) throws IOException {
            super(url);
        }

        public void connect() throws IOException {
            if (connected) {
                return;
            }
            // A cached JarFile is shared and this connection never closes it; an uncached one
            // belongs to this connection alone.
            if (getUseCaches()) {
                jarFile = JarFileFactory.getFactory().getJarFile(getJarFileURL());
            } else {
                jarFile = new JarFile(JarFileFactory.toFile(getJarFileURL()));
            }
            // A null entry name means the URL names the archive itself, and the connection
            // succeeds without an entry.
            String name = getEntryName();
            if (name != null) {
                jarEntry = jarFile.getJarEntry(name);
                if (jarEntry == null) {
                    // The private archive is closed before failing so that no file handle stays
                    // open; a cached one stays open for other users.
                    if (!getUseCaches()) {
                        jarFile.close();
                    }
                    throw new FileNotFoundException("JAR entry " + name + " not found in "
                                                    + jarFile.getName());
                }
            }
            connected = true;
        }

        public JarFile getJarFile() throws IOException {
            connect();
            return jarFile;
        }

        public JarEntry getJarEntry() throws IOException {
            connect();
            return jarEntry;
        }

        public InputStream getInputStream() throws IOException {
            connect();
            if (jarEntry == null) {
                throw new IOException("no entry name specified");
            }
            InputStream in = jarFile.getInputStream(jarEntry);
            if (getUseCaches()) {
                return in;
            }
            // The wrapper closes the private JarFile after the entry stream, inside finally so the
            // JarFile is closed even when closing the stream throws.
            return new java.io.FilterInputStream(in) {
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        jarFile.close();
                    }
                }
            };
        }

        public int getContentLength() {
            long n = getContentLengthLong();
            // Sizes beyond int range are reported as -1, the unknown length.
            return n > Integer.MAX_VALUE ? -1 : (int) n;
        }

        public long getContentLengthLong() {
            try {
                // Remembering the earlier state lets release undo only a connect made for this
                // call.
                boolean wasConnected = connected;
                connect();
                try {
                    return jarEntry == null ? -1 : jarEntry.getSize();
                } finally {
                    release(wasConnected);
                }
            } catch (IOException ex) {
                return -1;
            }
        }

        public long getLastModified() {
            try {
                boolean wasConnected = connected;
                connect();
                try {
                    if (jarEntry != null) {
                        return jarEntry.getTime();
                    }
                    // Without an entry, the modification time of the archive file itself is
                    // returned.
                    return JarFileFactory.toFile(getJarFileURL()).lastModified();
                } finally {
                    release(wasConnected);
                }
            } catch (IOException ex) {
                return 0;
            }
        }

        /**
         * Closes an uncached archive opened only to read entry metadata.
         */
        private void release(boolean wasConnected) throws IOException {
            // Only an uncached archive opened by this call is closed. connected and jarEntry are
            // reset so that a later connect reopens it.
            if (!wasConnected && !getUseCaches()) {
                connected = false;
                jarEntry = null;
                jarFile.close();
            }
        }

        public String getContentType() {
            // The type is answered from the entry name alone, without connecting; a name with no
            // known type gives "content/unknown".
            String name = getEntryName();
            if (name == null) {
                return "x-java/jar";
            }
            String type = guessContentTypeFromName(name);
            return type == null ? "content/unknown" : type;
        }
    }
}
