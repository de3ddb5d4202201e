package com.fensalor.net;

import java.nio.channels.SocketChannel;

/**
 * Receives the channels that a NonBlockingListenerThread accepts.
 *
 */
public interface SocketChannelAcceptor {

    void acceptSocketChannel(SocketChannel channel);
}
