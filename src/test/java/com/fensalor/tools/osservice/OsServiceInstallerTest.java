/*
 * Tests the service installer two ways. One runs its main class in a child JVM whose PATH begins
 * with a temporary folder of shell scripts named mv, chmod and update-rc.d, each appending its
 * name and arguments to the file named by LOG; the logged commands and the written init script are
 * then checked. The other runs executeCommand on a background thread with System.out captured.
 */
package com.fensalor.tools.osservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The installer answered for Debian, in a JVM whose PATH finds stand-in mv, chmod and
 * update-rc.d commands that only record their arguments (and keep the script that mv is given).
 */
public class OsServiceInstallerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void debianInstallWritesTheInitScriptAndRegistersIt() throws Exception {
        File bin = tmp.newFolder("bin");
        File log = new File(tmp.getRoot(), "commands.log");
        File kept = new File(tmp.getRoot(), "script");
        // This mv also copies its first argument, the generated script, to kept, since nothing is
        // really moved and the script's folder must be gone afterwards.
        fake(bin, "mv", "cp \"$1\" '" + kept + "'\n");
        fake(bin, "chmod", "");
        fake(bin, "update-rc.d", "");
        // Without the execute bit the shell would not run these scripts as commands found on PATH.
        for (File f : bin.listFiles())
            f.setExecutable(true);
        File home = new File(System.getProperty("user.dir"));
        File domain = new File(home, "domains/default");

        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "-Dcom.fensalor.home=" + home,
            "com.fensalor.tools.osservice.Main", "-d", domain.getPath(), "-name", "fensalor-test",
            "-u", "admin", "-p", "secret");
        // Putting bin first makes these scripts win over the system's own mv, chmod and
        // update-rc.d.
        pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
        pb.environment().put("LOG", log.getPath());
        // With stderr merged into stdout only one stream has to be drained, so no pipe can fill
        // and stall the child.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        OutputStream in = p.getOutputStream();
        in.write("y\n5\n".getBytes(StandardCharsets.UTF_8));
        in.flush();
        // Reading to end of stream before waitFor keeps the child from blocking on a full output
        // pipe; the text becomes the failure message.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());

        List<String> commands = Files.readAllLines(log.toPath());
        assertEquals(Arrays.asList(
            "mv " + new File(domain, ".tmp/fensalor-test").getPath() + " /etc/init.d/fensalor-test",
            "chmod 755 /etc/init.d/fensalor-test",
            "update-rc.d fensalor-test start 99 3 4 5 . stop 99 0 1 2 6 ."), commands);
        String script = new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8);
        assertTrue(script, script.contains("DOMAIN_HOME=\"" + domain.getPath() + "\""));
        assertTrue(script, script.contains("ADMIN_PASSWORD=\"secret\""));
        assertTrue(script, script.contains("SERVER_URL=\"iiop://localhost:6888\""));
        // The installer's .tmp working folder under the domain has to be gone after the run.
        assertTrue(!new File(domain, ".tmp").exists());
    }

    /** A command that writes more than a pipe holds is read to its end while it runs. */
    @Test
    public void commandWithLongOutputIsReadWhileItRuns() throws Exception {
        final AbstractInstaller installer = new AbstractInstaller() {
            public void run() {
                executeCommand(new String[] {"seq", "100000"});
                executeCommand("seq 100000");
            }
        };
        // A daemon thread with a bounded join lets a stalled command fail the test instead of
        // hanging the JVM.
        Thread t = new Thread() { public void run() { installer.run(); } };
        t.setDaemon(true);
        ByteArrayOutputStream echoed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(echoed, true));
        try {
            t.start();
            t.join(30000);
        } finally {
            System.setOut(out);
        }
        assertFalse(t.isAlive());
        // Both runs must be echoed byte for byte: seq 100000 prints 9 two-byte lines, 90
        // three-byte, 900 four-byte, 9000 five-byte, 90000 six-byte and one seven-byte line,
        // 18+270+3600+45000+540000+7 = 588895 bytes.
        assertEquals(2 * 588895, echoed.size());
    }

    private static void fake(File bin, String name, String extra) throws IOException {
        Files.write(new File(bin, name).toPath(),
            ("#!/bin/sh\necho \"" + name + " $*\" >> \"$LOG\"\n" + extra).getBytes(StandardCharsets.UTF_8));
    }
}
