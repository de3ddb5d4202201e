/*
 * Declares the management attributes of the connection delegate, meaning its flags, hit rate and
 * provider class, together with the three request hooks, so they can be read, set and invoked
 * through JMX.
 */
package com.fensalor.web.http.delegate;

import com.fensalor.service.ServiceMBean;
import com.fensalor.web.http.HttpProtocol;

/**
 * Management view of ConnectionDelegate.
 */
public interface ConnectionDelegateMBean extends ServiceMBean
{

    /**
     * Read by isActive together with the hit rate.
     */
    public boolean isEnable();

    public void setEnable(boolean enable);

    public int getHitRate();

    public void setHitRate(int rate);

    public String getProviderClass();

    public void setProviderClass(String clazz);

    public boolean isDiscovery();

    public void setDiscovery(boolean discovery);

    public boolean isNotModify();

    public void setNotModify(boolean notModify);

    public boolean isUseGZIP();

    public void setUseGZIP(boolean useGZIP);

    public boolean isForceGZIP();

    public void setForceGZIP(boolean forceGZIP);

    public void beforeProcess(HttpProtocol protocol);

    public boolean process(HttpProtocol protocol);

    public void afterProcess(HttpProtocol protocol);

}
