/*
 * Fills a read buffer by polling the connection's socket adaptor and waiting between empty reads,
 * instead of blocking in a single read. readFully treats a zero count as no data yet and sleeps
 * with a growing backoff. It stops once enough bytes have arrived or the summed sleep reaches the
 * timeout. It stamps the connection in the cache only after a complete read.
 */
package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.ee.impl.transport.SocketOrChannelConnectionImpl;
import com.fensalor.corba.ee.pept.transport.Acceptor;
import com.fensalor.corba.ee.spi.orb.ORB;
import com.fensalor.net.SocketAdaptor;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.nio.ByteBuffer;

public class MuxSocketOrChannelConnection extends SocketOrChannelConnectionImpl {
    public MuxSocketOrChannelConnection(ORB orb, Acceptor acceptor, Socket socket) {
        super(orb, acceptor, socket);
    }

    /**
     * Example: an initial wait of 10 ms and a backoff factor of 2 give sleeps of 10, 20 and 40 ms,
     * so with a timeout of 50 timeWaiting reaches 70 after the third empty read and the loop
     * exits. Only sleep time counts toward the timeout, not time spent inside read.
     */
    public void readFully(ByteBuffer buf, int total, long timeout) throws IOException {
        SocketAdaptor sa = (SocketAdaptor)getSocket();
        int readnum = 0;
        long timeWaiting = 0;
        long duration = readTimeouts.get_initial_time_to_wait();
        while (true) {
            int num = sa.read(buf);
            // A negative count means the peer closed the stream, so waiting longer cannot help.
            if (num < 0) {
                throw new IOException("End-of-stream");
            }
            if (num == 0) {
                try {
                    Thread.sleep(duration);
                    timeWaiting += duration;
                    duration *= readTimeouts.get_backoff_factor();
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag so callers still see it, and bytesTransferred
                    // reports how much arrived before the interruption.
                    Thread.currentThread().interrupt();
                    InterruptedIOException iioe = new InterruptedIOException("Interrupted while waiting to read");
                    iioe.bytesTransferred = readnum;
                    throw iioe;
                }
            } else {
                readnum += num;
            }
            if (readnum >= total || timeWaiting >= timeout) {
                break;
            }
        }
        // The timeout is reported only when the read is still short, so reaching total in the same
        // pass that the timeout expires counts as success.
        if (readnum < total && timeWaiting >= timeout) {
            throw wrapper.transportReadTimeoutExceeded(new Integer(total), new Integer(readnum), new Long(timeout), new Long(timeWaiting));
        }
        getConnectionCache().stampTime(this);
    }
}
