package com.fensalor.art.boot;

import com.fensalor.web.http.EndpointMBean;

/**
 * BooterMBean defines the methods used to retrieve and change the attributes
 * of a <tt>Booter</tt>.
 */
public interface BooterMBean extends EndpointMBean {
    public int getListeningPort();

    public void setListeningPort(int port);

    int getMaxRequestSize();

    void setMaxRequestSize(int maxRequestSize);

    int getReadTimeoutSecond();

    void setReadTimeoutSecond(int seconds);
}
