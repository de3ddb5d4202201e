package com.fensalor.util.concurrent.atomic.impl;

import com.fensalor.util.concurrent.atomic.adapter.AtomicLongAdapter;

/**
 * The AtomicLong of Atomic's fallback builder; it works as the adapter does.
 */
public class AtomicLongImpl extends AtomicLongAdapter {

    private static final long serialVersionUID = 1L;

    public AtomicLongImpl() {
        super();
    }

    public AtomicLongImpl(long initialValue) {
        super(initialValue);
    }
}
