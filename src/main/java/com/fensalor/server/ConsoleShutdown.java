package com.fensalor.server;

import com.fensalor.service.Service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * This service handles shutdown commands from the console of
 * standalone server.
 */
public class ConsoleShutdown extends Service
    implements Runnable
{
    public static final String SERVICE_NAME = "ConsoleShutdown";
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    private Thread thread;
    private volatile boolean running;

    public ConsoleShutdown()
    {
        super(SERVICE_NAME);
    }

    protected ObjectName getObjectName(MBeanServer server, ObjectName name)
    {
        return OBJECT_NAME;
    }

    /**
     * A start creates a new console reader thread unless the previous one is still alive.
     */
    protected void startService()
    {
        running = true;
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this, SERVICE_NAME);
            thread.start();
        }
    }

    protected void stopService()
    {
        running = false;
        if (thread != null) {
            thread.interrupt();
            // The reference is kept so the next start can reuse a reader thread still blocked on input.
        }
    }

    /**
     * Blocks reading standard input. Other lines are ignored. "exit", "quit" or end of input shut
     * down the server, while a read error ends the thread without shutting down.
     */
    public void run()
    {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            for (;;) {
                String line = reader.readLine();
                if (line == null || (running && (line.equals("exit") || line.equals("quit"))))
                    break;
            }
            if (running)
                shutdownServer();
        } catch (IOException e) {
        }
    }

    void shutdownServer()
    {
        try {
            // Invoked by name through the MBean server with no arguments. A failure is only
            // logged.
            getMBeanServer().invoke(J2EEServer.OBJECT_NAME, "shutdown", new Object[0], new String[0]);
        } catch (Exception e) {
            log.error("shutdown failed", e);
        }
    }
}
