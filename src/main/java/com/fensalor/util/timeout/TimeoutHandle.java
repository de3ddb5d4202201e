package com.fensalor.util.timeout;

public interface TimeoutHandle {
    Object getSource();
    TimeoutListener getListener();
    /**
     * Calls should be paired. While any enterBusy is outstanding, the handle never times out.
     */
    void   enterBusy();
    void   leaveBusy();
    void   reset();
    void   close();
    /*
     * 返回空闲时间
     */
    long   getIdleTime();
    /*
     * 返回超时间隔, 0 means no timeout
     */
    long   getTimeoutInterval();
    /*
     * 是否超时
     */
    boolean isTimeout();
    /* 
     * 设置超时时间间隔, 0 means no timeout
     */
    void   setTimeoutInterval(long timeoutInterval);
}
