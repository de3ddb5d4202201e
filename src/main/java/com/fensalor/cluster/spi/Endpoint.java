/*
 * Network address and port of a cluster member, or a multicast destination.
 */
package com.fensalor.cluster.spi;

import java.net.InetAddress;

public interface Endpoint {

    InetAddress getAddress();

    int getPort();

    boolean isMulticastEndpoint();
}
