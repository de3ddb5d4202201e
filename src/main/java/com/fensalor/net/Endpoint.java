package com.fensalor.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A server address: a host and a port. Two endpoints are equal when their
 * addresses and ports are.
 *
 */
public class Endpoint {

    private String host;
    private InetAddress address;
    private int port;

    public Endpoint() {}

    /**
     * The host is resolved at once; a host that cannot be resolved keeps a null address and is
     * then compared by name.
     */
    public Endpoint(String host, int port) {
	this.host = host;
	this.port = port;
	try {
	    this.address = InetAddress.getByName(host);
	} catch (UnknownHostException ex) {
	    this.address = null;
	}
    }

    public InetAddress getAddress() {
	return address;
    }

    public String getHost() {
	return host;
    }

    public int getPort() {
	return port;
    }

    /**
     * For example "iiop://10.0.0.5:6888". The host is written as it was given.
     */
    public String toURLString(String scheme) {
	return scheme + "://" + host + ":" + port;
    }

    public boolean equals(Object obj) {
	if (this == obj) {
	    return true;
	}
	if (!(obj instanceof Endpoint)) {
	    return false;
	}
	Endpoint other = (Endpoint) obj;
	if (port != other.port) {
	    return false;
	}
	if (address != null || other.address != null) {
	    return address != null && address.equals(other.address);
	}
	return host == null ? other.host == null : host.equals(other.host);
    }

    public int hashCode() {
	if (address != null) {
	    return address.hashCode() * 31 + port;
	}
	return (host == null ? 0 : host.hashCode()) * 31 + port;
    }

    public String toString() {
	return host + ":" + port;
    }
}
