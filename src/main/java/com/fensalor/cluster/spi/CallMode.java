package com.fensalor.cluster.spi;

/**
 * How a cluster call is made: SYNCHRONOUS waits for the replies of the members, ASYNCHRONOUS
 * returns at once without replies.
 */
public enum CallMode {
    SYNCHRONOUS,
    ASYNCHRONOUS
}
