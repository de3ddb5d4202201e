package com.fensalor.jdbc;

import java.io.File;
import java.io.IOException;

import com.fensalor.server.ServerProcess;

/**
 * A server started as the README's start command does (com.fensalor.server.Main), in a JVM of
 * its own with this JVM's boot class path and module options and the test class path, on a copy
 * of domains/default in dir whose ports are free ones (the same new port where the old one was the
 * same); its console goes to a file. Used by the tests of the remote data source, the mail session
 * and the web services.
 */
public class ChildServer extends ServerProcess {
    public ChildServer(File dir) throws IOException {
        super(new File(dir, "domain"), new File(dir, "console.txt"), SAME, false);
        withJmx = false;
        // applications put into deploy/ come up within half a second
        replace("\"ScanInterval\" VALUE=\"5000\"", "\"ScanInterval\" VALUE=\"500\"");
    }

    public ChildServer start(String... props) throws IOException {
        super.start(props);
        return this;
    }

    /** Waits until the console shows every text; fails after a minute. */
    public void await(String... texts) throws Exception {
        awaitAll(60, texts);
    }

    /** Stops the server and removes its folder. */
    public void destroy() {
        super.destroy();
        try {
            if (process != null)
                process.waitFor();
            delete(domain.getParentFile());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
