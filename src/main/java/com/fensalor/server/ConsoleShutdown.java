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

    public ConsoleShutdown()
    {
        super(SERVICE_NAME);
    }

    protected ObjectName getObjectName(MBeanServer server, ObjectName name)
    {
        return OBJECT_NAME;
    }

    /**
     * Each start creates a new console reader thread.
     */
    protected void startService()
    {
        thread = new Thread(this, SERVICE_NAME);
        thread.start();
    }

    protected void stopService()
    {
        if (thread != null) {
            thread.interrupt();
            // The reference is cleared so the next start creates a fresh thread.
            thread = null;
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
                if (line == null || line.equals("exit") || line.equals("quit"))
                    break;
            }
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
