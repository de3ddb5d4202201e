/*
 * Runs Hex.main with standard output and input replaced by in-memory streams, and checks the dump
 * it prints. Each line is expected to start with a four-digit hex offset, a colon and the bytes in
 * upper-case hex, and to end with the same bytes as characters. With a path argument the dump
 * reads that file, and without one it reads standard input. runMain puts both real streams back in
 * a finally block, so a failing dump does not leave later tests writing into a buffer.
 */
package com.fensalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class HexTest {

    private static String runMain(String[] args, byte[] stdin) throws Exception {
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(buf, true));
            System.setIn(new ByteArrayInputStream(stdin));
            Hex.main(args);
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        // ISO-8859-1 maps every byte to exactly one char, so decoding cannot fail whatever raw
        // bytes the dump prints.
        return buf.toString("ISO-8859-1");
    }

    @Test
    public void dumpsFileInHexAndAscii() throws Exception {
        File f = File.createTempFile("hex", ".bin");
        f.deleteOnExit();
        FileOutputStream fos = new FileOutputStream(f);
        fos.write("Hello, Fensalor!\n".getBytes("ISO-8859-1"));
        fos.write(new byte[] { 0, (byte) 0xff });
        fos.close();

        // The file holds 17 text bytes plus 0 and 0xFF, 19 in all. The first 16 fill the line at
        // offset 0000, and the last three (0A 00 FF) start the line at offset 0010, which is 16.
        // Splitting on an optional \r before \n makes the platform line separator irrelevant.
        String[] lines = runMain(new String[] { f.getPath() }, new byte[0]).split("\r?\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].startsWith("0000: 48 65 6C 6C 6F 2C 20 46"));
        assertTrue(lines[0], lines[0].endsWith("Hello, Fensalor!"));
        assertTrue(lines[1], lines[1].startsWith("0010: 0A 00 FF"));
    }

    @Test
    public void dumpsStandardInputWithoutArgument() throws Exception {
        String out = runMain(new String[0], "abc".getBytes("ISO-8859-1"));
        assertTrue(out, out.startsWith("0000: 61 62 63"));
        assertTrue(out, out.trim().endsWith("abc"));
    }
}
