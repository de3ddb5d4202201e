/*
 * Management interface of the name service: gets and sets the remote root context reference, and
 * reports the service URL.
 */
package com.fensalor.naming;

import com.fensalor.service.ServiceMBean;

/**
 * 名字服务MBean接口.
 */
public interface NameServiceMBean extends ServiceMBean {
    /**
     * 返回远程根名字上下文的引用; 为空时使用本地名字服务.
     */
    public String getInitServiceRef();

    public void setInitServiceRef(String ref);

    /**
     * 返回名字服务的地址, 形如iiop://host:port.
     */
    public String getURL();
}
