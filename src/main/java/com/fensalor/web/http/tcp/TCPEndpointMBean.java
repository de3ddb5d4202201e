/*
 * Management attributes of a TCP endpoint: its port, bind address and accept backlog, all readable
 * and writable.
 */
package com.fensalor.web.http.tcp;

import com.fensalor.web.http.EndpointMBean;

public interface TCPEndpointMBean extends EndpointMBean {
    public int getPort();

    public void setPort(int port);

    public String getAddress();

    public void setAddress(String address);

    public int getBacklog();

    public void setBacklog(int backlog);
}
