package com.fensalor.util.concurrent.atomic.impl;

import com.fensalor.util.concurrent.atomic.adapter.AtomicLongArrayAdapter;

/**
 * The AtomicLongArray of Atomic's fallback builder; it works as the adapter does.
 */
public class AtomicLongArrayImpl extends AtomicLongArrayAdapter {

    private static final long serialVersionUID = 1L;

    public AtomicLongArrayImpl(int length) {
        super(length);
    }

    public AtomicLongArrayImpl(long[] array) {
        super(array);
    }
}
