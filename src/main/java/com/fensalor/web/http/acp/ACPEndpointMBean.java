package com.fensalor.web.http.acp;

import com.fensalor.web.http.EndpointMBean;

public interface ACPEndpointMBean extends EndpointMBean {
    /**
     * Timeout of ACP connections, in seconds.
     */
    int getTimeout();

    void setTimeout(int value);
}
