package com.fensalor.invocation;

import java.util.EventListener;

/**
 * Told when an invocation completes.
 */
public interface InvocationListener extends EventListener {
    void invocationCompleted(InvocationEvent event);
}
