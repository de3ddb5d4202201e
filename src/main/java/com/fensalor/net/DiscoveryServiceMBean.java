/*
 * Management interface exposing the discovery multicast group address and port as read-write
 * attributes.
 */
package com.fensalor.net;

import com.fensalor.service.ServiceMBean;

public interface DiscoveryServiceMBean extends ServiceMBean {

    String getGroupAddress();
    void setGroupAddress(String address);

    int getGroupPort();
    void setGroupPort(int port);

}
