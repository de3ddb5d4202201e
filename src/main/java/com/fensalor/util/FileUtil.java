/*
 * Static helpers for files and archives: walking a directory tree or jar entries through a
 * FileVisitor, creating and deleting temporary directories, copying files and trees, unpacking ZIP
 * streams (optionally expanding nested archives) and packing a directory into a ZIP stream.
 * Copying and packing first flatten a tree with expand, which lists each directory before its
 * contents, so directories exist in the target before their files arrive. Path helpers normalize
 * URI-style paths, test for a scheme, expand ${property} references in a class path and turn files
 * into file: and jar: URLs. Checksum helpers drain a stream into an Adler-32 value or a lowercase
 * hex MD5 digest. The only shared field is a constant hex digit table.
 */
package com.fensalor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtil {
    /**
     * Lowercase hex characters indexed by a 4-bit value, read by getHexDigitsString.
     */
    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    private FileUtil() {}

    /**
     * Visits every entry under zd without stopping. A directory is walked recursively with
     * slash-separated relative names; anything else is opened as a jar. The visitor's return value
     * is ignored here; searchFile is the variant that stops early.
     */
    public static void browseFile(File zd, FileVisitor v) {
        if (zd.isDirectory()) {
            browseDir(zd, "", v);
        } else {
            browseJar(zd, v);
        }
    }

    /**
     * Depth-first walk: each child is passed to the visitor as prefix+name before its own
     * children, so for zd holding a/b.txt the visitor sees "a" then "a/b.txt". listFiles returns
     * null on I/O error, in which case nothing is visited.
     */
    private static void browseDir(File zd, String prefix, FileVisitor v) {
        File[] files = zd.listFiles();
        if (files != null) {
            for (File f : files) {
                String name = prefix+f.getName();
                v.accept(f, name);
                if (f.isDirectory()) {
                    browseDir(f, name+"/", v);
                }
            }
        }
    }

    /**
     * Hands every entry to the visitor in the jar's own order. Any IOException, including a file
     * that is not a valid archive, is swallowed, so the visitor may see no entries at all.
     */
    private static void browseJar(File zd, FileVisitor v) {
        try {
            JarFile zf = new JarFile(zd);
            Enumeration e = zf.entries();
            while (e.hasMoreElements()) {
                v.accept(zf, (JarEntry)e.nextElement());
            }
            zf.close();
        } catch (IOException e) {
        }
    }

    /**
     * Same traversal as browseFile, but stops at the first entry for which the visitor returns
     * true and reports true; false means nothing matched or the jar could not be read.
     */
    public static boolean searchFile(File zd, FileVisitor fv) {
        if (zd.isDirectory()) {
            return searchDir(zd, "", fv);
        }
        return searchJar(zd, fv);
    }

    private static boolean searchDir(File zd, String prefix, FileVisitor v) {
        File[] files = zd.listFiles();
        if (files != null) {
            String name;
            for (File f : files) {
                name = prefix+f.getName();
                if (v.accept(f, name)) {
                    return true;
                }
                // A match inside a subdirectory ends the whole search, not just this level.
                if (f.isDirectory() && searchDir(f, name+"/", v)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean searchJar(File zd, FileVisitor v) {
        try {
            JarFile zf = new JarFile(zd);
            Enumeration e = zf.entries();
            while (e.hasMoreElements()) {
                if (v.accept(zf, (JarEntry)e.nextElement())) {
                    zf.close();
                    return (true);
                }
            }
            zf.close();
        } catch (IOException e) {
        }
        return (false);
    }

    /**
     * Creates a new directory under java.io.tmpdir named prefix+number+suffix. The number starts
     * from a random value in 0..65535 and is incremented before each try, so with a random value
     * of 41 and prefix "w" the first name is "w42.tmp". An existing name moves on to the next
     * number.
     */
    public static File makeTempDir(String prefix, String suffix)
        throws IOException
    {
        // A null suffix becomes ".tmp"; a null prefix is concatenated as the text "null".
        if (suffix == null) {
            suffix = ".tmp";
        }
        File d = new File(System.getProperty("java.io.tmpdir"));
        // Masking with 0xffff keeps the start in 0..65535 even when nextInt is negative.
        int i = new Random().nextInt() & 0xffff;
        File ret;
        boolean made;
        do {
            ret = new File(d, prefix+Integer.toString(++i)+suffix);
            // made is true only when this call created the directory, so an existing directory is
            // never reused.
            made = !ret.exists() && ret.mkdirs();
            // The name is still absent after mkdirs failed, so trying further names would not
            // help; the loop ends with an exception instead of spinning.
            if (!made && !ret.exists()) {
                throw new IOException("Cannot make directory: "+ret.getPath());
            }
        } while (!made);
        return (ret);
    }

    public static void removeFile(File d) {
        removeFile(d, true);
    }

    /**
     * Closes quietly: null is ignored and any Exception from close is discarded, which suits
     * finally blocks.
     */
    public static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignore) {}
        }
    }

    /**
     * Removes d and everything beneath it. With now false, each node is only registered with
     * deleteOnExit; the JVM deletes in reverse registration order, so children registered after
     * their parent go first. If registration throws, this node and everything below it is deleted
     * at once. With now true, children are deleted before the parent because File.delete refuses a
     * non-empty directory.
     */
    public static void removeFile(File d, boolean now) {
        if (!now) {
            try {
                d.deleteOnExit();
            } catch (Throwable t) {
                now = true;
            }
        }
        if (d.isFile()) {
            // Every regular file's canonical file: URL is passed to closeJarFile of the
            // JarFileFactory instance, also when now is false.
            URL url = getFileURL(d);
            JarFileFactory.getFactory().closeJarFile(url);
        } else if (d.isDirectory()) {
            // list() can return null on I/O error; then only d itself is attempted.
            String[] subs = d.list();
            if (subs != null) {
                for (int i = 0; i < subs.length; ++i) {
                    removeFile(new File(d, subs[i]), now);
                }
            }
        }
        if (now) {
            // The result of delete is ignored, so a failed deletion is silent.
            d.delete();
        }
    }

    /**
     * Does nothing unless d is an existing directory, so a plain file passed here is left alone.
     */
    public static void removeDir(File d, boolean now) {
        if (d.isDirectory()) {
            removeFile(d, now);
        }
    }

    public static void removeDir(File d) {
        removeDir(d, true);
    }

    /**
     * Copies directory recursively to target directory.
     * @param src source directory
     * @param dest target directory
     */
    public static void copyDir(File src, File dest) throws IOException {
        copyDir(src, dest, null);
    }

    /**
     * Copies directory recursively to target directory.
     * @param src source directory
     * @param dest target directory
     * @param exclude exclude files
     */
    public static void copyDir(File src, File dest, Vector exclude)
        throws IOException {

        // A missing dest is created with any missing parents; an existing dest is reused and
        // same-named files in it are overwritten.
        if (!dest.exists()) {
            if (!dest.mkdirs()) {
                throw new IOException("Cannot make directory: "+dest.getPath());
            }
        }
        Vector files = new Vector();
        // exclude is matched with File.equals, i.e. by abstract path, so entries must have the
        // form new File(src, ...) produces; an excluded directory drops its whole subtree.
        expand(src, src.list(), exclude, files);
        // The trailing separator makes the stripping in copyToDir yield relative paths such as
        // "a/b.txt" rather than "/a/b.txt".
        String prefix = src.getPath();
        if (!prefix.endsWith(File.separator)) {
            prefix += File.separator;
        }
        // expand lists each directory before its contents, so the directory exists in dest before
        // its files are copied into it.
        for (int i = 0; i < files.size(); i++) {
            copyToDir(dest, prefix, (File)files.elementAt(i));
        }
    }

    /**
     * Maps src to the same relative location under dest by stripping prefix; directories are only
     * created, and files are copied byte for byte, overwriting any existing target.
     */
    private static void copyToDir(File dest, String prefix, File src)
        throws IOException {

        String path = src.getPath();
        // Every File from expand starts with its root's path; with assertions off a non-matching
        // entry is skipped silently.
        if (!path.startsWith(prefix)) {
            assert false;
            return;
        }
        path = path.substring(prefix.length());
        File d = new File(dest, path);
        if (src.isDirectory()) {
            d.mkdirs();
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(d);
            copy(in, out);
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Creates or truncates to and copies all bytes of from into it; the streams are closed in
     * finally even when the copy fails.
     */
    public static void copyFile(File from, File to) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            copy(in, out);
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Copies until end of stream in 1 KiB chunks and leaves both streams open, so callers can use
     * it on a single ZIP entry. For a ZipInputStream, -1 marks the end of the current entry, not
     * of the archive.
     */
    public static void copy(InputStream in, OutputStream out)
        throws IOException
    {
        byte[] buffer = new byte[1024];
        int len = 0;

        while ((len = in.read(buffer, 0, buffer.length)) != -1)
        out.write(buffer, 0, len);
    }

    /**
     * Decides by trying to open f as a ZipFile, not by its name; any IOException means false.
     */
    public static boolean isZipFile(File f) {
        try {
            ZipFile zf = new ZipFile(f);
            zf.close();
            return (true);
        } catch (IOException e) {
        }
        return (false);
    }

    /**
     * Name-only, case-sensitive test: "a.JAR" is not treated as an archive.
     */
    private static boolean isZip(String name) {
        return name.endsWith(".jar") || name.endsWith(".war") ||
               name.endsWith(".rar") || name.endsWith(".ear") ||
               name.endsWith(".zip");
    }

    /**
     * Extracts every entry of zf under zdir without looking inside nested archives. zdir need not
     * exist, since each entry's directory or parent is created with mkdirs.
     */
    public static void unpackJarFile(File zf, File zdir) throws IOException {
        InputStream in = new FileInputStream(zf);
        ZipInputStream zin = new ZipInputStream(in);
        try {
            // entries must stay inside the target directory
            String base = zdir.getCanonicalPath();
            // The trailing separator stops a sibling such as /out2 from passing as inside /out.
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            for (ZipEntry ze = zin.getNextEntry(); ze != null; ze = zin.getNextEntry()) {
                File d = new File(zdir, ze.getName());
                // Canonical paths resolve ".." and links, so an entry like "../x" lands outside
                // base and aborts the extraction with IOException; entries already written stay on
                // disk. Appending a separator lets an entry that resolves to zdir itself pass.
                if (!(d.getCanonicalPath()+File.separator).startsWith(base)) {
                    throw new IOException("Entry is outside of the target directory: "+ze.getName());
                }
                if (ze.isDirectory()) {
                    if (!d.exists() && !d.mkdirs()) {
                       throw new IOException("Cannot make directory "+d.getPath());
                    }
                } else {
                    File parentDir = d.getParentFile();
                    if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                       throw new IOException("Cannot make directory "+parentDir.getPath());
                    }
                    // Existing files are overwritten; copy stops at the end of this entry, leaving
                    // zin ready for getNextEntry.
                    OutputStream out = new FileOutputStream(d);
                    try {
                        copy(zin, out);
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            // Closing zin also closes the underlying stream, so the following close is a repeat
            // with no further effect.
            zin.close();
            in.close();
        }

        return;
    }

    /**
     * Dispatches on what zfdir is: a directory is mirrored with nested archives expanded, a file
     * with an archive extension is unpacked recursively into zdir, and any other file is copied
     * into zdir under its own name. A missing zfdir raises FileNotFoundException.
     */
    public static void unpackFileRecursive(File zfdir, File zdir) throws IOException {
        if (!zfdir.exists()) {
            throw new FileNotFoundException(zfdir.getPath());
        }
        if (!zdir.exists()) {
            zdir.mkdirs();
        }
        if (zfdir.isDirectory()) {
            unpackDirRecursive(zfdir, zdir);
        } else if (isZip(zfdir.getName())) {
            unpackJarFileRecursive(zfdir, zdir);
        } else { // copy file if we can't determine its file type
            copyFile(zfdir, new File(zdir, zfdir.getName()));
        }
    }

    /**
     * Mirrors zfdir into zdir: subdirectories recurse, archives become a directory of the same
     * name (lib/a.jar turns into the directory zdir/lib/a.jar holding its contents), and other
     * files are copied.
     */
    public static void unpackDirRecursive(File zfdir, File zdir) throws IOException {
        if (!zfdir.exists()) {
            throw new FileNotFoundException(zfdir.getPath());
        }
        if (!zdir.exists()) {
            zdir.mkdirs();
        }
        File[] subs = zfdir.listFiles();
        if (subs != null) {
            for (File f : subs) {
                File fd = new File(zdir, f.getName());
                if (f.isDirectory()) {
                    unpackDirRecursive(f, fd);
                } else if (isZip(f.getName())) { //unzip recursively
                    unpackJarFileRecursive(f, fd);
                } else { // copy file if we can't determine its file type
                    copyFile(f, fd);
                }
            }
        }
    }

    /**
     * Unpack 'jar' file to 'dir' directory recursively if file is zip file
     * @param zf zip file
     * @param zdir unzip directory
     */
    public static void unpackJarFileRecursive(File zf, File zdir)
        throws IOException {

        // Unlike unpackJarFile, returns quietly on null arguments, a missing zf or a zdir that is
        // an existing file.
        if (zf == null || zdir == null) {
            return;
        }
        if (!zf.exists()) {
            return;
        }
        if (zdir.exists() && zdir.isFile()) {
            return;
        }
        if (!zdir.exists()) {
            zdir.mkdirs();
        }

        InputStream in = new FileInputStream(zf);
        ZipInputStream zin = new ZipInputStream(in);
        try {
            // entries must stay inside the target directory
            String base = zdir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            for (ZipEntry ze = zin.getNextEntry(); ze != null; ze = zin.getNextEntry()) {
                File d = new File(zdir, ze.getName());
                // Same canonical containment test as unpackJarFile; each nested level repeats it
                // against its own target directory.
                if (!(d.getCanonicalPath()+File.separator).startsWith(base)) {
                    throw new IOException("Entry is outside of the target directory: "+ze.getName());
                }
                if (ze.isDirectory()) {
                    if (!d.exists() && !d.mkdirs()) {
                        throw new IOException("Cannot make directory "+d.getPath());
                    }
                } else if (isZip(ze.getName())) { //unzip recursively
                    // A nested archive entry is spooled to a temporary file and unpacked from
                    // there into a directory named after the entry, so lib/x.jar becomes the
                    // directory zdir/lib/x.jar; the temporary file is deleted even if unpacking
                    // fails.
                    File parentDir = d.getParentFile();
                    if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                        throw new IOException("Cannot make directory "+parentDir.getPath());
                    }
                    File tmpf = File.createTempFile("tmp", ".jar");
                    try {
                        OutputStream out = new FileOutputStream(tmpf);
                        try {
                            copy(zin, out);
                        } finally {
                            out.close();
                        }
                        d.mkdirs();
                        // Recursion depth follows how deeply archives are nested inside one
                        // another.
                        unpackJarFileRecursive(tmpf, d);
                    } finally {
                        tmpf.delete();
                    }
                } else {
                    File parentDir = d.getParentFile();
                    if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                       throw new IOException("Cannot make directory "+parentDir.getPath());
                    }
                    OutputStream out = new FileOutputStream(d);
                    try {
                        copy(zin, out);
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            zin.close();
            in.close();
        }
    }

    /**
     * Creates a ZIP file of the specified directory.
     */
    public static void makeJarFile(File jf, File dir) throws IOException {
        OutputStream out = new FileOutputStream(jf);
        ZipOutputStream zout = new ZipOutputStream(out);
        try {
            // A fresh Vector records entry names as they are written; dir's own name is not
            // included, so entries are relative to dir.
            addToJar(zout, dir, new Vector());
        } finally {
            // Closing zout finishes the archive by writing its central directory.
            zout.close();
            out.close();
        }
    }

    /**
     * Adds the contents of a directory to the ZIP OutputStream.
     */
    public static void addToJar(ZipOutputStream zout,
                                File dir,
                                Vector pck)
        throws IOException
    {
        // Entry names come from stripping dir's path (with '/' separators and a trailing '/') from
        // each file's path, so dir/a/b.txt is stored as "a/b.txt" and subdirectory a as "a/". pck
        // is updated with each name, so several calls sharing one zout and one pck skip names
        // already written.
        Vector files = new Vector();
        expand(dir, dir.list(), null, files);
        String path = dir.getPath();
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        path = path.replace(File.separatorChar, '/');
        for (int i = 0; i < files.size(); i++) {
            addFile(zout, path, (File)files.elementAt(i), pck);
        }
    }

    /**
     * Copies entries of an open JarFile into zout, skipping names already in pck and recording
     * each copied one, so files added earlier win over same-named jar entries.
     */
    public static void addToJar(ZipOutputStream zout, JarFile jf, Vector pck)
        throws IOException {

        Enumeration e = jf.entries();
        while (e.hasMoreElements()) {
            ZipEntry ze = (ZipEntry)e.nextElement();
            if (!pck.contains(ze.getName())) {
                ZipEntry ne = new ZipEntry(ze);
                // zout compresses the data again, so the old compressed size is cleared; a kept
                // value could disagree with the new output and make closeEntry fail.
                ne.setCompressedSize(-1);
                zout.putNextEntry(ne);
                InputStream in = jf.getInputStream(ze);
                try {
                    copy(in, zout);
                } finally {
                    in.close();
                }
                zout.closeEntry();
                pck.addElement(ze.getName());
            }
        }
    }

    /**
     * Depth-first collection into save, each directory added before its contents. Names that are
     * now neither file nor directory are skipped, and a null names array, as File.list returns on
     * error, adds nothing.
     */
    private static void expand(File dir,
                               String[] names,
                               Vector exclude,
                               Vector save)
    {
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            if (exclude == null || !exclude.contains(f)) {
                if (f.isFile()) {
                    save.addElement(f);
                } else if (f.isDirectory()) {
                    save.addElement(f);
                    expand(f, f.list(), exclude, save);
                }
            }
        }
    }

    /**
     * Writes one entry. Directories get a trailing '/' and no data. Zero-length entries are
     * written STORED with size and CRC preset to 0, because ZipOutputStream needs both up front
     * for STORED entries; other files use the stream's default method.
     */
    private static void addFile(ZipOutputStream zout,
                                String prefix,
                                File file,
                                Vector pck)
        throws IOException
    {
        String name = file.getPath();
        boolean isDir = file.isDirectory();
        if (isDir && !name.endsWith(File.separator)) {
            name += File.separator;
        }
        name = name.replace(File.separatorChar, '/');
        // A path outside prefix keeps its full path as the entry name.
        if (name.startsWith(prefix)) {
            name = name.substring(prefix.length());
        }
        // A name already in pck is skipped, which avoids ZipOutputStream's duplicate-entry error
        // and lets the first source of a name win.
        if (pck.contains(name)) {
            return;
        }
        long size = isDir ? 0 : file.length();
        ZipEntry e = new ZipEntry(name);
        e.setTime(file.lastModified());
        if (size == 0) {
            e.setMethod(ZipOutputStream.STORED);
            e.setSize(0);
            e.setCrc(0);
        }
        zout.putNextEntry(e);
        if (!isDir) {
            InputStream in = new FileInputStream(file);
            try {
                copy(in, zout);
            } finally {
                in.close();
            }
        }
        zout.closeEntry();
        pck.addElement(name);
    }

    /**
     * Normalizes a URI path, removing extraneous '//' and '/./' and /../ constructs.
     */
    public static String normalize(String path) {
        // Example: "./a//b/./c/../d" loses its leading "./" to "a//b/./c/../d", collapses to
        // "a/b/./c/../d", drops "/./" to "a/b/c/../d", and removes "c/.." to give "a/b/d".
        String npath = path.trim();
        if (File.separatorChar != '/') {
            npath = npath.replace(File.separatorChar, '/');
        }
        // first, remove all leading './'
        while (npath.startsWith("./")) {
            npath = npath.substring(2);
        }
        // then collapse all '//' except the one following 'http:'
        int ndx = 0;
        while ((ndx = npath.indexOf("//")) >= 0) {
            if (npath.indexOf("http://") != ndx-5) {
                npath = npath.substring(0, ndx)+npath.substring(ndx+1);
            } else {
                ndx = npath.indexOf("//", ndx+1);
                if (ndx < 0) {
                    break;
                }
                npath = npath.substring(0, ndx)+npath.substring(ndx+1);
            }
        }
        // then remove all '/./'
        while ((ndx = npath.indexOf("/./")) >= 0) {
            npath = npath.substring(0, ndx)+npath.substring(ndx+2);
        }
        // then remove all '/../' and preceeding element names
        while ((ndx = npath.indexOf("/../")) >= 0) {
            int slash;
            // Removes the element before "/../" along with it: in "a/b/../c" the slash before b is
            // at 1, leaving "a"+"/c".
            if ((slash = npath.lastIndexOf('/', ndx-1)) >= 0) {
                npath = npath.substring(0, slash)+npath.substring(ndx+3);
            } else {
                // With no earlier slash, as in "b/../c", the first element goes and the result
                // keeps a leading slash: "/c".
                npath = npath.substring(ndx+3);
            }
        }
        // then remove all trailing '/..' and preceeding elements
        while (npath.endsWith("/..")) {
            ndx = npath.length()-3;
            // A path that is exactly "/.." becomes "/", which ends the loop since "/" does not end
            // with "/..".
            if (ndx == 0) {
                npath = "/";
                continue;
            }
            int slash;
            if ((slash = npath.lastIndexOf('/', ndx-1)) >= 0) {
                // The slash before the removed element stays: "a/b/.." becomes "a/".
                npath = npath.substring(0, slash+1);
            } else {
                npath = "";
            }
        }
        // then remove trailing '/.'
        if (npath.endsWith("/.")) {
            // Only the dot is cut, so "a/." becomes "a/".
            npath = npath.substring(0, npath.length()-1);
        }
        return (npath);
    }

    /**
     * True only when a ':' appears before any '/' and the text before it is a valid scheme, so
     * "file:/x" is absolute while "a/b:c" and ":x" are not.
     */
    public static boolean isAbsoluteURI(String uri) {
        for (int n = 0; n < uri.length(); ++n) {
            char c = uri.charAt(n);
            if (c == '/') {
                break;
            }
            if (c == ':') {
                return (isValidScheme(uri.substring(0, n)));
            }
        }
        return (false);
    }

    /**
     * A letter followed by letters, digits, '.', '+' or '-'; Character.isLetter also admits
     * non-ASCII letters.
     */
    private static boolean isValidScheme(String scheme) {
        int len = scheme.length();
        if (len < 1) {
            return (false);
        }
        if (!Character.isLetter(scheme.charAt(0))) {
            return (false);
        }
        for (int i = 1; i < len; ++i) {
            char c = scheme.charAt(i);
            if (!Character.isLetterOrDigit(c)
                && c != '.' && c != '+' && c != '-') {
                return (false);
            }
        }
        return (true);
    }

    /**
     * Turns a separator-delimited class path, with ${name} system property references expanded,
     * into canonical file: URLs in order; null gives an empty array.
     */
    public static URL[] getClassPath(String classpath) {
        File[] components = getClassPathComponents(classpath);
        return pathToURLs(components);
    }

    private static File[] getClassPathComponents(String classpath) {
        String s;
        if (classpath != null) {
            int from = 0;
            int to = 0;
            int index = 0;
            int n = 1;
            // Each ${name} is replaced by the property value, or removed if unset; scanning
            // resumes after the inserted text, so a value containing "${" is not expanded again.
            // An unclosed "${" stops expansion and stays as written.
            while ((to = classpath.indexOf("${", from)) != -1) {
                if ((from = classpath.indexOf('}', to+2)) == -1) {
                    break;
                }
                s = System.getProperty(classpath.substring(to+2, from));
                if (s == null) {
                    s = "";
                }
                classpath = classpath.substring(0, to)+
                    s+classpath.substring(from+1);
                from = to+s.length();
            }
            // Counting separators gives an upper bound on components: "a::b" with ':' yields n=3.
            from = 0;
            while ((index = classpath.indexOf(File.pathSeparator, from))
                   != -1) {
                ++n;
                from = index+1;
            }
            File[] ret = new File[n];
            index = from = to = 0;
            while ((to = classpath.indexOf(File.pathSeparator, from)) != -1) {
                // Empty components are skipped, so "a::b" fills two slots and the array is trimmed
                // from 3 to 2 below.
                if (to-from > 0) {
                    ret[index++] = new File(classpath.substring(from, to));
                }
                from = to+1;
            }
            // The text after the last separator counts unless empty, so a trailing separator adds
            // nothing.
            if (from < classpath.length()) {
                ret[index++] = new File(classpath.substring(from));
            }
            if (index != n) {
                File[] tmp = new File[index];
                System.arraycopy(ret, 0, tmp, 0, index);
                ret = tmp;
            }
            return (ret);
        }
        return (new File[0]);
    }

    private static URL[] pathToURLs(File[] components) {
        URL[] ret = new URL[components.length];
        for (int i = 0; i < components.length; ++i) {
            ret[i] = getFileURL(components[i]);
        }
        return (ret);
    }

    /**
     * Builds a file: URL from the canonical path, falling back to the absolute path if
     * canonicalization fails. Separators become '/', a leading '/' is added for drive paths such
     * as "C:/x", and directories get a trailing '/'. Characters are not percent-encoded.
     */
    public static URL getFileURL(File file) {
        // convert it to an absolute, canonical path
        try {
            file = file.getCanonicalFile();
        } catch (IOException e) {
            // Ignore
        }
        // convert it to a URL
        String path = file.getAbsolutePath();
        if (File.separatorChar != '/') {
            path = path.replace(File.separatorChar, '/');
        }
        if (!path.startsWith("/")) {
            path = "/"+path;
        }
        if (!path.endsWith("/") && file.isDirectory()) {
            path = path+"/";
        }
        try {
            // An empty host with port -1 gives the form file:/path.
            return (new URL("file", "", -1, path));
        } catch (MalformedURLException e) {
        }
        // Should never happen
        throw new InternalError();
    }

    /**
     * Wraps any URL as a jar: URL for the archive root, e.g. file:/lib/a.jar becomes
     * jar:file:/lib/a.jar!/, with a JarURLStreamHandler supplied as its handler.
     */
    public static URL getJarURL(URL zurl) {
        try {
            return (new URL("jar", "", -1, zurl+"!/", new JarURLStreamHandler()));
        } catch (MalformedURLException e) {
        }
        throw new IllegalArgumentException("malformed url: "+zurl);
    }

    public static URL getJarURL(File zfile) {
        return (getJarURL(getFileURL(zfile)));
    }

    /**
     * file: URLs are checked on disk, jar: URLs by whether the connection yields an entry, and
     * other protocols by whether a stream opens. A jar: URL naming only the archive has no entry,
     * so getJarEntry gives null and this reports false.
     */
    public static boolean exists(URL url) {
        if (url == null) {
            return (false);
        }
        if (url.getProtocol().equals("file")) {
            // getFile() is used as a path without percent-decoding, matching the un-encoded form
            // getFileURL produces.
            return (new File(url.getFile()).exists());
        }
        if (url.getProtocol().equals("jar")) {
            try {
                JarURLConnection juc = (JarURLConnection)url.openConnection();
                JarEntry je = juc.getJarEntry();
                return (je != null);
            } catch (IOException e) {
                return (false);
            }
        }
        try {
            url.openStream().close();
        } catch (IOException e) {
            return (false);
        }
        return (true);
    }


    /**
     * Unpack the source archive recursively to dest directory.
     * @param args source archive and dest directory
     */
    public static void main(String[] args) throws Exception {
        // Expects source then destination; fewer than two arguments end in
        // ArrayIndexOutOfBoundsException.
        unpackFileRecursive(new File(args[0]), new File(args[1]));
    }

/**
 * Return the checksum value of the specified file.
 */

    public static long checkSum(File file) throws IOException {
        java.io.FileInputStream fis = null;
        java.util.zip.CheckedInputStream chkis = null;
        try {
            fis = new java.io.FileInputStream(file);
            // The Adler-32 value is updated as the loop drains the stream; the returned long holds
            // the 32-bit result in its low bits.
            chkis = new java.util.zip.CheckedInputStream(fis, new java.util.zip.Adler32());
            byte[] buf = new byte[8192];
            while (chkis.read(buf) >= 0){}
            return chkis.getChecksum().getValue();
        } finally {
            if (fis != null) fis.close();
            if (chkis != null) chkis.close();
        }
    }

    /**
     * Hex MD5 of the whole file; an IOException from close is ignored.
     */
    public static final String md5(java.io.File file) throws IOException {
        java.io.FileInputStream is = null;
        try {
            is = new java.io.FileInputStream(file);
            return md5(is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Reads is to its end in 8 KiB blocks and returns the 32-character lowercase hex digest, or
     * null if MD5 is unavailable. The stream is left open.
     */
    public static final String md5(java.io.InputStream is) throws IOException {
        try {
            new java.io.BufferedInputStream(is);
            final int BUF_SIZE = 8192;
            byte[]   buf       = new byte[BUF_SIZE];
            int       nread    = -1;
            java.security.MessageDigest md5 =
                java.security.MessageDigest.getInstance("MD5");
            while (true) {
                nread = is.read(buf, 0, BUF_SIZE);
                if (nread == -1) break;
                md5.update(buf, 0, nread);
            }
            return getHexDigitsString(md5.digest());
        } catch (java.security.NoSuchAlgorithmException ex) {
            return null;
        }
    }

    /**
     * Absolute paths of all regular files under f, depth first in listFiles order, or f itself if
     * it is a file. Directories are not listed; a missing f or unreadable directory gives an empty
     * list.
     */
    public static java.util.List<String> list(File f) {
        java.util.List<String> list = new java.util.ArrayList<String>();
        if (f.isFile()) {
            list.add(f.getAbsolutePath());
        } else {
            File[] subFiles = f.listFiles();
            if (subFiles != null) {
                for (File subFile : subFiles) {
                    list.addAll(list(subFile));
                }
            }
        }
        return list;
    }

    /**
     * Same walk as list, but returns File objects in f's own path form rather than made absolute.
     */
    public static java.util.List<File> listFiles(File f) {
        java.util.List<File> list = new java.util.ArrayList<File>();
        if (f.isFile()) {
            list.add(f);
        } else {
            File[] subFiles = f.listFiles();
            if (subFiles != null) {
                for (File subFile : subFiles) {
                    list.addAll(listFiles(subFile));
                }
            }
        }
        return list;
    }

    /**
     * Two hex characters per byte, high nibble first: byte 0xA5 gives "a5". The shift works on a
     * sign-extended int, so the 0x0f mask keeps negative bytes within 0..15.
     */
    public static final String getHexDigitsString(byte[] barray) {
        int size = barray.length;
        // Shifting left by one doubles the length: one char per nibble.
        char[] chars = new char[size << 1];
        byte b;
        for (int i = 0, n = 0;i < size;i++) {
            b = barray[i];
            chars[n++] = hexDigits[(b >>> 4) & 0x0f];
            chars[n++] = hexDigits[b & 0x0f];
        }
        return new String(chars);
    }

}
