/*
 * Reads GIOP data for connections accepted through the Muxer, polling with growing sleeps until
 * enough bytes arrive or the wait budget runs out.
 */
package com.fensalor.corba.plugin.sun.orb15;

import com.fensalor.net.SocketAdaptor;
import com.sun.corba.se.impl.transport.SocketOrChannelConnectionImpl;
import com.sun.corba.se.pept.transport.Acceptor;
import com.sun.corba.se.spi.orb.ORB;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.nio.ByteBuffer;

public class MuxSocketOrChannelConnection extends SocketOrChannelConnectionImpl {
    public MuxSocketOrChannelConnection(ORB orb, Acceptor acceptor, Socket socket) {
        super(orb, acceptor, socket);
    }

    /**
     * The socket must be a SocketAdaptor or the cast throws; the do-while always attempts one
     * read, even when size is zero.
     */
    public void readFully(ByteBuffer bb, int size, long timeout) throws IOException {
        SocketAdaptor sa = (SocketAdaptor) getSocket();

        int count = 0;
	long sleepTime = readTimeouts.get_initial_time_to_wait();
	long timeSpentWaiting = 0;

	do {
            int bytesRead = sa.read(bb);
            if (bytesRead < 0)
                throw new IOException("End-of-stream");
            else if (bytesRead == 0) {
                // Zero bytes means nothing is ready yet. With an initial wait of 10 and a backoff
                // factor of 2, empty reads sleep 10, 20, then 40, so after three of them
                // timeSpentWaiting is 70.
                try {
                    Thread.sleep(sleepTime);
                    timeSpentWaiting += sleepTime;
                    sleepTime = (long)(sleepTime * readTimeouts.get_backoff_factor());
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and reports in bytesTransferred how much had
                    // been read so far.
                    Thread.currentThread().interrupt();
                    InterruptedIOException iioe = new InterruptedIOException("Interrupted while waiting to read");
                    iioe.bytesTransferred = count;
                    throw iioe;
                }
            } else {
		count += bytesRead;
            }
	} while (count < size && timeSpentWaiting < timeout);

	// Only time spent sleeping counts against timeout, never time spent inside read.
	if (count < size && timeSpentWaiting >= timeout)
	    throw wrapper.transportReadTimeoutExceeded(
		new Integer(size), new Integer(count),
		new Long(timeout), new Long(timeSpentWaiting));

        // Keep stamping the last time this connection was used.
        // This makes sure the connection won't be closed due to inactivity
        getConnectionCache().stampTime(this);
    }
}
