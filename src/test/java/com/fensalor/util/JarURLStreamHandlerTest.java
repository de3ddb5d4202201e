/*
 * Writes a two-entry zip into a temporary folder and reads its entries through URLs rooted at
 * FileUtil.getJarURL. Relative specs must resolve inside the archive: a dotted path climbs out of
 * a/b, and a leading slash starts at the archive root. FileUtil.exists has to tell a present entry
 * from an absent one. Closing the jar through JarFileFactory must release the file, which the
 * final delete proves.
 */
package com.fensalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarURLStreamHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Takes a single read of up to 100 bytes, which is enough here because each entry holds one
     * byte.
     */
    private static String read(URL url) throws Exception {
        InputStream in = url.openStream();
        byte[] b = new byte[100];
        int n = in.read(b);
        in.close();
        return new String(b, 0, n, "UTF-8");
    }

    @Test
    public void resolvesRelativeEntriesAndReleasesTheArchive() throws Exception {
        File jar = tmp.newFile("lib.jar");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new ZipEntry("a/b/x.txt"));
        out.write("x".getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("META-INF/t.txt"));
        out.write("t".getBytes("UTF-8"));
        out.close();

        URL root = FileUtil.getJarURL(jar);
        URL x = new URL(root, "a/b/x.txt");
        assertEquals("x", read(x));
        assertEquals("t", read(new URL(x, "../../META-INF/t.txt")));
        assertEquals("t", read(new URL(x, "/META-INF/t.txt")));
        assertTrue(FileUtil.exists(x));
        assertFalse(FileUtil.exists(new URL(root, "a/none.txt")));

        JarFileFactory.getFactory().closeJarFile(root);
        assertTrue(jar.delete());
    }
}
