/*
 * Launches the server in one of two modes. Without fensalor.interval, it runs J2EEServer in this
 * JVM and exits with the startup code. With it, RestartThread repeatedly starts a child JVM
 * through execChain, sleeps for the configured interval, kills the child and starts another.
 * execChain copies this JVM's java binary, class path, heap limit, JVM arguments and string system
 * properties, so a child sees the same settings. StreamPumper threads copy the child's output to
 * this console, and ProcessRunner makes this launcher exit with the child's code when the child
 * ends on its own.
 */
package com.fensalor.server;

import com.fensalor.logging.Logger;
import com.fensalor.util.LauncherUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * 此类用于维持服务器重启
 */
public class Main
{
    /**
     * When fensalor.interval is set, even to an empty value, the server runs in child processes that
     * are restarted periodically. Otherwise it runs in this JVM, and the process exits with
     * startup's return code.
     */
    public static void main(String[] argv)
    {
        if (System.getProperty("fensalor.interval") != null)
            (new RestartThread(argv)).start();
        else {
            J2EEServer server = new J2EEServer();
            server.setUseShutdownHook(true);

            LauncherUtil.prepareServerClassLoader();
            // The JVM exits with whatever status startup returns.
            System.exit(server.startup(argv));
        }
    }

    private static Process execChain(String []argv, boolean daemon) throws Exception
    {
        List params = new ArrayList();
        params.add(System.getProperty("java.home") + "/bin/java");
        params.add("-classpath");
        params.add(System.getProperty("java.class.path"));
        // Passes on this JVM's heap limit in megabytes; for example, a maxMemory of 1073741824
        // bytes gives -Xmx1024m.
        params.add("-Xmx" + (Runtime.getRuntime().maxMemory() / 1024 / 1024) + "m");
        // The JVM options (boot class path, module exports) that the server's classes need.
        params.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());

        // Add java system properties
        for (Map.Entry<Object,Object> entry : System.getProperties().entrySet()) {
            // Only String keys with String values become -D options. Each option is a separate
            // argument array element, so no shell quoting is involved.
            if (entry.getKey() instanceof String && entry.getValue() instanceof String)
                params.add("-D" + entry.getKey() + "=" + entry.getValue());
        }

        // The main class must follow every JVM option, because anything after it becomes a program
        // argument; the user's args come next, then "-daemon" and its flag.
        params.add("com.fensalor.server.J2EEServer");
        // Add the command line argument
        for (int i = 0; i < argv.length; i++)
            params.add(argv[i]);
        //add daemon args
        params.add("-daemon");
        params.add(String.valueOf(daemon));
        //start chain process
        Process chain = Runtime.getRuntime().exec((String[])
                                                  params.toArray(new String[0]));

        InputStream in = chain.getInputStream();
        InputStream err =  chain.getErrorStream();

        // Both pipes are drained on their own threads so the child does not stall when an output
        // buffer fills.
        StreamPumper inp = new StreamPumper(in, System.out);
        StreamPumper errp = new StreamPumper(err, System.err);

        inp.start();
        errp.start();

        return chain;
    }

    private static class StreamPumper extends Thread {
        private InputStream in;
        private OutputStream out;

        StreamPumper(InputStream in, OutputStream out) {
            this.in  = in;
            this.out = out;
        }

        public void run() {
            byte[]  buffer = new byte[512];
            int     size;

            try {
                // Copies 512-byte chunks until end of stream; an IOException ends the pump without
                // a report.
                while ((size = in.read(buffer)) != -1) {
                    if (out != null)
                        out.write(buffer, 0, size);
                }
            }catch (IOException e) {}
        }

    }

    private static class ProcessRunner extends Thread {

        private Process p;
        private boolean kill;

        ProcessRunner(Process p) {
            this.p = p;
        }

        public void run()  {

            try {
                // If the child ends without kill() having been called, this launcher exits with
                // the child's exit code.
                int ret = p.waitFor();
                if (!kill)
                   System.exit(ret);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        void kill() {
            // Set before destroy so run() sees it and does not exit the launcher when waitFor
            // returns.
            kill = true;

            p.destroy();

            try {
                p.waitFor();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static class RestartThread extends Thread
    {
        private String[] args;

        private long defauletIntv = 3;
        private long firstintv = 0;
        private long intv = 0;
        private int srt = 1;
        private volatile ProcessRunner current;

        RestartThread(String[] args)
        {
            this.args = args;
            // The value is read as a number DDHH: days between restarts and the hour of day to
            // restart at. For example, "710" gives a restart every 7 days at 10:00; days outside
            // 1..365 become 3 and hours outside 0..23 become 1.
            String propertyIntv = System.getProperty("fensalor.interval");
            // An empty value means every 3 days, with the first restart 3 days from now rather
            // than at a fixed hour.
            if (propertyIntv.length() == 0) {
                intv = defauletIntv;
                srt = 1;
                intv = intv * 24 * 60 * 60 * 1000;
                firstintv = intv;
            } else {
                try {
                    intv = Integer.parseInt(propertyIntv);
                    // Example: "5" gives hour 5 and 0 days, so days fall back to 3. "-710" gives
                    // hour -10, which becomes 1, and days -7, which become 3.
                    srt = ((int)intv) % 100;
                    intv = ((int)intv) / 100;
                    if (intv < 1 || intv > 365) intv = defauletIntv;
                    if (srt < 0 || srt > 23) srt = 1;
                    intv = intv * 24 * 60 * 60 * 1000;
                    Calendar cal = Calendar.getInstance();
                    // The first restart is placed on the day intv from now, at hour srt exactly,
                    // so it can be up to a day earlier or later than intv.
                    cal.setTimeInMillis(System.currentTimeMillis() + intv);
                    cal.set(Calendar.HOUR_OF_DAY, srt);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    firstintv = cal.getTimeInMillis() - System.currentTimeMillis();
                    firstintv = firstintv < 0L ? defauletIntv * 24 * 3600 * 1000 : firstintv;
                    System.out.println("intv is :" + firstintv);
                } catch (Exception e) {
                    intv = defauletIntv;
                    srt = 1;
                    intv = intv * 24 * 60 * 60 * 1000;
                    firstintv = intv;
                }
            }
        }

        public void run()
        {
            // flag is true only on the first pass. The first child gets -daemon false and later
            // children get true, and the shutdown hook is registered once and kills whichever
            // child is currently running.
            boolean flag = true;
            while (true) {
                try {
                    Logger.getLogger("").setLevel(Level.OFF);//Stop log to console.
                    Process process = execChain(args, flag ? false : true);
                    final ProcessRunner pr = new ProcessRunner(process);
                    // Volatile so the shutdown hook thread reads the runner of the newest child,
                    // not the one that existed when the hook was made.
                    current = pr;
                    pr.start();
                    Thread hook = new Thread() {
                        public void run() {
                            System.out.println("process shutdown!");
                            current.kill();
                        }
                    };

                    if (flag)
                        Runtime.getRuntime().addShutdownHook(hook);
                    if (intv <= 0 || intv > (365L * 24 * 60 * 60 * 1000)) {
                        Thread.sleep(defauletIntv);
                    } else {
                        if (flag) {
                            // The first pass waits until the computed wall-clock restart time;
                            // later passes wait the full interval.
                            Thread.sleep(firstintv);
                        } else {
                           Thread.sleep(intv);
                        }
                    }
                    flag = false;
                    // kill() destroys the child and waits for it to end before the loop starts the
                    // next one; any exception is printed and the loop begins another pass.
                    pr.kill();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
