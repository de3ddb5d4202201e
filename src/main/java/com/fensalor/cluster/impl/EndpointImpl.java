/*
 * Adapts a JGroups IpAddress to the cluster Endpoint interface, handing address, port, multicast
 * check, equality, hash and text straight to the wrapped address. It is Serializable so endpoints
 * can be carried inside serialized objects.
 */
package com.fensalor.cluster.impl;

import com.fensalor.cluster.spi.Endpoint;
import com.fensalor.org.jgroups.stack.IpAddress;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class EndpointImpl implements Endpoint, Serializable {
    private static final long serialVersionUID = 1002L;

    // The underlying address object
    private IpAddress jgAddress;

    EndpointImpl(IpAddress jgAddress) {
	this.jgAddress = jgAddress;
    }

    public EndpointImpl(String address) {
        String ipAddress[] = address.split(":");
        try {
            this.jgAddress = new IpAddress(ipAddress[0], Integer.parseInt(ipAddress[1]));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid port in endpoint address: " + address, e);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Unknown host in endpoint address: " + address, e);
        }
    }

    @Override
    public InetAddress getAddress() {
	return jgAddress.getIpAddress();
    }

    @Override
    public int getPort() {
	return jgAddress.getPort();
    }

    @Override
    public boolean isMulticastEndpoint() {
	return jgAddress.isMulticastAddress();
    }

    @Override
    public boolean equals(Object obj) {
	if (obj == this) {
	    return true;
	}

	if (obj instanceof EndpointImpl) {
	    EndpointImpl ep = (EndpointImpl) obj;
	    // Two endpoints are equal exactly when their wrapped addresses are, which keeps equals
	    // consistent with hashCode below.
	    return jgAddress.equals(ep.jgAddress);
	}

	return false;
    }

    @Override
    public int hashCode() {
	return jgAddress.hashCode();
    }

    @Override
    public String toString() {
	return jgAddress.toString();
    }

    IpAddress getJGAddress() {
	return jgAddress;
    }
}
