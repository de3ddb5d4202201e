/*
 * Adds the muxer's SSL ports, -1 when SSL is off, to the endpoint's management view.
 */
package com.fensalor.web.http.mux;

import com.fensalor.web.http.EndpointMBean;

public interface MUXEndpointMBean extends EndpointMBean {
    public int getSecurePort();

    public int getMutualAuthPort();
}
