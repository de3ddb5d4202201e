/*
 * Tests FileUtil's unpacking of nested archives into directories, its refusal of an entry that
 * leaves the target, and one case of normalize. The zip helper builds each archive from
 * name/content pairs, so inner archives are real files copied into outer ones.
 */
package com.fensalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes an archive of name/content pairs; a File content is copied. */
    private static void zip(File archive, Object... entries) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive));
        // Entries alternate name and content; an odd count would index past the end.
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry((String) entries[i]));
            Object content = entries[i + 1];
            // A File content is copied byte for byte, which is how one archive is placed inside
            // another.
            if (content instanceof File) {
                FileInputStream in = new FileInputStream((File) content);
                FileUtil.copy(in, out);
                in.close();
            } else {
                out.write(((String) content).getBytes("UTF-8"));
            }
            out.closeEntry();
        }
        out.close();
    }

    private static String read(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        // Reads exactly the file's length, looping because one read may return fewer bytes.
        byte[] b = new byte[(int) f.length()];
        int n = 0;
        while (n < b.length) {
            n += in.read(b, n, b.length - n);
        }
        in.close();
        return new String(b, "UTF-8");
    }

    @Test
    public void unpacksEarHoldingWarHoldingJar() throws Exception {
        File jar = new File(tmp.getRoot(), "lib.jar");
        zip(jar, "com/x/A.class", "cafebabe");
        File war = new File(tmp.getRoot(), "web.war");
        zip(war, "index.html", "<p>hi</p>", "WEB-INF/lib/lib.jar", jar);
        File ear = new File(tmp.getRoot(), "app.ear");
        zip(ear, "META-INF/application.xml", "<application/>", "web.war", war);
        File out = new File(tmp.getRoot(), "out");

        // Expects each nested archive to become a directory under its own entry name: web.war, and
        // within it WEB-INF/lib/lib.jar, each turn into folders.
        FileUtil.main(new String[] { ear.getPath(), out.getPath() });

        assertEquals("<application/>", read(new File(out, "META-INF/application.xml")));
        assertEquals("<p>hi</p>", read(new File(out, "web.war/index.html")));
        assertEquals("cafebabe", read(new File(out, "web.war/WEB-INF/lib/lib.jar/com/x/A.class")));
        assertTrue(new File(out, "web.war").isDirectory());
    }

    @Test(expected = IOException.class)
    public void refusesEntryOutsideTarget() throws Exception {
        File evil = new File(tmp.getRoot(), "evil.jar");
        // The entry name climbs one level above the target directory, and unpackJarFileRecursive
        // must throw IOException instead of writing it.
        zip(evil, "../escaped.txt", "x");
        FileUtil.unpackJarFileRecursive(evil, new File(tmp.getRoot(), "out"));
    }

    @Test
    public void normalizeDropsSingleElementBeforeTrailingParent() {
        // One element followed by ".." cancels out, leaving the empty string.
        assertEquals("", FileUtil.normalize("a/.."));
    }
}
