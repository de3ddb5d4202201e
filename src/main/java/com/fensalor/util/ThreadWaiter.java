package com.fensalor.util;

/**
 * A gate that threads wait at until it is opened by signalAll; reset closes
 * it again. A new gate is closed.
 */
public class ThreadWaiter {

    private boolean signaled;

    /**
     * Closes the gate: later calls of await block until the next signalAll.
     */
    public synchronized void reset() {
        signaled = false;
    }

    /**
     * Opens the gate and wakes all waiting threads.
     */
    public synchronized void signalAll() {
        signaled = true;
        notifyAll();
    }

    /**
     * Waits until the gate is open; returns at once when it is.
     */
    public synchronized void await() throws InterruptedException {
        while (!signaled) {
            wait();
        }
    }
}
