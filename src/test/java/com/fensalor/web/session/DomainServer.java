package com.fensalor.web.session;

import java.io.File;
import java.io.IOException;

import com.fensalor.server.ServerProcess;

/**
 * A server started as the README's start command does, in a JVM of its own, on a copy of
 * domains/default whose ports are free ones.
 * Expired sessions are looked for every second and the deploy directory every half second.
 */
public class DomainServer extends ServerProcess {
    public DomainServer(File dir) throws IOException {
        super(dir);
        withJmx = false;
        replace("\"SessionInvalidateCheckInterval\" VALUE=\"60\"", "\"SessionInvalidateCheckInterval\" VALUE=\"1\"");
        replace("\"ScanInterval\" VALUE=\"5000\"", "\"ScanInterval\" VALUE=\"500\"");
    }

    /** Replaces a piece of config/fensalor.conf, which must be there. */
    public void replace(String from, String to) throws IOException {
        if (!confText().contains(from))
            throw new AssertionError("no " + from + " in " + conf());
        super.replace(from, to);
    }

    /** Starts com.fensalor.server.Main and waits until the server runs. */
    public ServerProcess start(String... props) throws IOException {
        output.delete();
        super.start(props);
        try {
            awaitConsole(" is running (started in ", 120);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return this;
    }

    /** Stops the server from its console, as a user does. */
    public void stop() throws Exception {
        type("exit");
        waitFor(60);
    }

    /** Kills what is left and deletes dir. */
    public static void destroy(DomainServer server, File dir) throws IOException {
        if (server != null)
            server.destroy();
        if (dir != null)
            delete(dir);
    }
}
