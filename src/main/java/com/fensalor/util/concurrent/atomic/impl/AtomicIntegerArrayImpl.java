package com.fensalor.util.concurrent.atomic.impl;

import com.fensalor.util.concurrent.atomic.adapter.AtomicIntegerArrayAdapter;

/**
 * The AtomicIntegerArray of Atomic's fallback builder; it works as the adapter does.
 */
public class AtomicIntegerArrayImpl extends AtomicIntegerArrayAdapter {

    private static final long serialVersionUID = 1L;

    public AtomicIntegerArrayImpl(int length) {
        super(length);
    }

    public AtomicIntegerArrayImpl(int[] array) {
        super(array);
    }
}
