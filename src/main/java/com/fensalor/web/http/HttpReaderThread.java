/*
 * Spreads connection reads over a fixed number of selector threads joined in a ring. addConnection
 * hands each connection to the next SubSelector in turn, which queues it and wakes its selector.
 * The selector thread registers the channel itself, passes readable connections to processInput
 * and aborts connections left idle. start and shutdown each go once around the ring.
 */
package com.fensalor.web.http;

import com.fensalor.logging.Logger;
import com.fensalor.net.SocketAdaptor;
import com.fensalor.util.Utils;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class HttpReaderThread {
    private SubSelector selectors;
    private SubSelector current;
    private int count;

    public HttpReaderThread(ServerConfig conf)
        throws IOException
    {
        count = conf.getNumberSelectors();
        // A zero or negative selector count falls back to one.
        if (count <= 0)
            count = 1;
        SubSelector selector = new SubSelector(conf);
        selectors = selector;
        for (int i = 1; i < count; i++) {
            SubSelector s = new SubSelector(conf);
            s.next = selectors;
            selectors = s;
        }
        // Closes the ring: if selectors A, B and C are created in that order, the list is C, B, A
        // and A.next points back to C. With one selector, A.next points to A itself.
        selector.next = selectors;
        current = selectors;
    }

    public void start() {
        SubSelector selector = selectors;
        for (int i = 0; i < count; i++) {
            selector.start();
            selector = selector.next;
        }
    }

    public void shutdown() {
        SubSelector selector = selectors;
        for (int i = 0; i < count; i++) {
            selector.shutdown();
            selector = selector.next;
        }
    }

    public void addConnection(NIOConnection conn) {
        SubSelector selector;
        // With one selector there is nothing to rotate, so the lock is skipped.
        if (count == 1)
            selector = selectors;
        else {
            // The lock stops concurrent callers from taking the same current and losing a step of
            // the rotation.
            synchronized(this) {
                selector = current;
                current = selector.next;
            }
        }
        selector.addConnection(conn);
    }

    private static class SubSelector extends Thread {
        private ServerConfig config;
        private Selector selector;
        private List<NIOConnection> deferredRegistrations;
        private boolean keepRunning;
        private Logger log;
        SubSelector next;

        public SubSelector(ServerConfig conf)
            throws IOException
        {
            super("HttpReader");
            config = conf;
            selector = Selector.open();
            deferredRegistrations = Utils.newList();
            keepRunning = true;
            log = Logger.getLogger("TCPReader");
        }

        public void run() {
            Selector selector = this.selector;
            // A timeout of 0 makes select block without limit and turns off the idle cleanup
            // below.
            long keepAliveMillis = config.getKeepAliveTimeout() * 1000L;
            while (true) {
                try {
                    long now = System.currentTimeMillis();
                    int num = selector.select(keepAliveMillis);

                    // make sure keep-alive connection is idle over that
                    // time, wont be mistaken as closed connection.
                    long elapsed = System.currentTimeMillis() - now + 100;

                    // The wakeup from shutdown ends the select early, so this check sees
                    // keepRunning false.
                    if (!keepRunning)
                        break;
                    // Keys that the selectNow of processDeferredRegistrations selected are served too.
                    processSelectedKeys();
                    // Cleanup runs only after a select that found nothing and waited out the whole
                    // timeout. With 15000 ms the wait must last at least 14900 ms counting the 100
                    // ms slack, so early wakeups for new connections do not trigger it.
                    if ((num == 0) && (keepAliveMillis > 0) && (elapsed >= keepAliveMillis))
                        cleanupStaledConnections();
                    if (deferredRegistrations.size() > 0)
                        processDeferredRegistrations();
                } catch(Throwable exc) {
                    log.error("Error occurred while reading socket channel", exc);
                }
            }
            try {
                selector.close();
                this.selector = null;
            } catch(Throwable exc) {
                log.error("Error occurred while closing selector", exc);
            }
        }

        void shutdown() {
            keepRunning = false;
            selector.wakeup();
        }

        void addConnection(NIOConnection conn) {
            SelectionKey key = conn.getSocket().getChannel().keyFor(selector);
            // A channel already registered here with a valid key is left as it is.
            if ((key == null) || (!key.isValid())) {
                synchronized(deferredRegistrations) {
                    deferredRegistrations.add(conn);
                }
                // The selector thread does the registration, since register blocks while another
                // thread is inside select on the same selector; wakeup makes the loop reach it.
                selector.wakeup();
            }
        }

        private void processDeferredRegistrations() throws IOException {
            // A key cancelled when its connection went to a service thread stays with the selector
            // until its next selection, and registering the channel again before that fails.
            selector.selectNow();
            synchronized(deferredRegistrations) {
                int size = deferredRegistrations.size();
                if (size != 0) {
                    for (int idx = 0; idx < size; ++idx) {
                        NIOConnection deconn = deferredRegistrations.get(idx);
                        try {
                            SocketAdaptor sock = (SocketAdaptor) deconn.getSocket();
                            // Registration needs non-blocking mode. The connection is attached to
                            // the key so readDataFromChannel and cleanup can find it.
                            sock.configureBlocking(false);
                            sock.register(selector, SelectionKey.OP_READ, deconn);
                        } catch(Throwable exc) {
                            log.debug("Error occurred while registering TCP connection", exc);
                            // A connection that fails to register is aborted, and the rest of the
                            // list is still processed.
                            deconn.abort();
                        }
                    }
                    deferredRegistrations.clear();
                }
            }
        }

        private void processSelectedKeys() {
            if (selector.selectedKeys().isEmpty() == false) {
                Iterator it = selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = (SelectionKey)it.next();
                    // Removed by hand, since the selector does not take keys out of its selected
                    // set and would report this one again.
                    it.remove();
                    if (key.isValid() && key.isReadable())
                        readDataFromChannel(key);
                }
            }
        }

        private void readDataFromChannel(SelectionKey key) {
            NIOConnection conn = (NIOConnection) key.attachment();
            try {
                conn.processInput(key, true);
            } catch(Throwable exc) {
                log.debug("Error occurred while processing input", exc);
                conn.abort();
            }
        }

        private void cleanupStaledConnections() {
            Set keys = selector.keys();
            Set selectedKeys = selector.selectedKeys();
            int closedCount = 0;
            for (SelectionKey key : (Set<SelectionKey>) keys) {
                NIOConnection conn = (NIOConnection) key.attachment();
                // A key in the selected set has seen activity and is spared even if its connection
                // reports idle.
                if (key.isValid() && conn.isIdle() && !selectedKeys.contains(key)) {
                    conn.abort();
                    ++closedCount;
                }
            }
            if (closedCount > 0) {
                log.debug("active connections = " + keys.size() + ", " + "closed connections = " + closedCount);
            }
        }
    }
}
