package com.fensalor.util.concurrent.atomic.impl;

import com.fensalor.util.concurrent.atomic.adapter.AtomicIntegerAdapter;

/**
 * The AtomicInteger of Atomic's fallback builder; it works as the adapter does.
 */
public class AtomicIntegerImpl extends AtomicIntegerAdapter {

    private static final long serialVersionUID = 1L;

    public AtomicIntegerImpl() {
        super();
    }

    public AtomicIntegerImpl(int initialValue) {
        super(initialValue);
    }
}
