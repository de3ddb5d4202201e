package com.fensalor.service;

import com.fensalor.management.J2EEManagedObjectMBean;

/**
 * 服务的管理接口: 启动, 停止, 重启服务和查询服务的状态.
 */
public interface ServiceMBean extends J2EEManagedObjectMBean {
    /**
     * Returns the state: 0 starting, 1 running, 2 stopping, 3 stopped, 4 failed.
     */
    int getState();

    String getStateString();

    long getStartTime();

    String[] getEventTypes();

    void start() throws Exception;

    void startRecursive() throws Exception;

    void stop();

    void restart() throws Exception;
}
