package com.fensalor.util.concurrent.atomic.impl;

import com.fensalor.util.concurrent.atomic.adapter.AtomicBooleanAdapter;

/**
 * The AtomicBoolean of Atomic's fallback builder; it works as the adapter does.
 */
public class AtomicBooleanImpl extends AtomicBooleanAdapter {

    private static final long serialVersionUID = 1L;

    public AtomicBooleanImpl() {
        super();
    }

    public AtomicBooleanImpl(boolean initialValue) {
        super(initialValue);
    }
}
