package com.fensalor.ejb;

import java.io.File;
import java.io.IOException;

import com.fensalor.server.ServerProcess;

/**
 * A server in a JVM of its own on a copy of domains/default whose ports are all free ones; its
 * console goes to a file of each start. The EJB and JPA/CDI job tests deploy what they make into
 * its deploy/.
 */
class EjbServer extends ServerProcess {
    final File root;

    /** Copies the domain; replacements are pairs of text to replace in its fensalor.conf. */
    EjbServer(File root, String... replacements) throws IOException {
        super(root);
        this.root = root;
        withJmx = false;
        replace(replacements);
        new File(domain, "deploy").mkdirs();
    }

    /** Starts the server with the class path of this JVM, leaving out the entries named as in skip. */
    public ServerProcess start(String... skip) throws IOException {
        classPath = classPathWithout(skip);
        output = new File(root, "console-" + System.nanoTime() + ".txt");
        return super.start();
    }

    /** SIGTERM: the server stops its services before it exits. */
    void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    void kill() throws InterruptedException {
        if (process != null)
            process.destroyForcibly().waitFor();
    }

    void await(String text) throws Exception {
        awaitConsole(text, 60);
    }

    /**
     * Writes an archive into deploy/: entries are pairs of a name and its text, or of a name ending
     * in ".class" and null for that class file of the test class path.
     */
    File archive(String name, String... entries) throws IOException {
        File file = new File(domain, "deploy/" + name);
        Object[] content = new Object[entries.length];
        System.arraycopy(entries, 0, content, 0, entries.length);
        for (int i = 0; i < entries.length; i += 2) {
            if (entries[i + 1] == null)
                content[i + 1] = resource(entries[i].substring(entries[i].indexOf("com/fensalor/")));
        }
        zip(file, content);
        return file;
    }
}
