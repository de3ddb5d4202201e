package com.fensalor.cluster.spi;

/**
 * A part of the replicated state, registered under a name with the cluster manager: its bytes are
 * sent to a joining or paired member, which hands them to the handler of the same name.
 */
public interface StateTransferHandler {

    /**
     * The current state, or null when there is none.
     */
    byte[] getCurrentState();

    /**
     * Takes over a state that getCurrentState of another member returned.
     */
    void setCurrentState(byte[] state);
}
