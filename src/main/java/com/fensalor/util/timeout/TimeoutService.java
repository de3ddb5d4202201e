/*
 * Factory for timeout handles; TimeoutManager supplies the shared implementation through
 * getTimeoutService.
 */
package com.fensalor.util.timeout;

public interface TimeoutService {
    /*
     * @param timeout: 超时间隔(ms), 为0时无超时.
     */
    TimeoutHandle createTimeoutHandle(Object source, TimeoutListener l, long timeout);
    TimeoutHandle createTimeoutHandle(Object source, TimeoutListener l);
}
