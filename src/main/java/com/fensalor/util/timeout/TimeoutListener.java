/*
 * Called on the monitor thread after an expired entry leaves its queue.
 */
package com.fensalor.util.timeout;

public interface TimeoutListener {
    void onTimeout(TimeoutHandle handle);
}
