package com.fensalor.util.concurrent.atomic.impl;

import com.fensalor.util.concurrent.atomic.adapter.AtomicReferenceArrayAdapter;

/**
 * The AtomicReferenceArray of Atomic's fallback builder; it works as the adapter does.
 */
public class AtomicReferenceArrayImpl<E> extends AtomicReferenceArrayAdapter<E> {

    private static final long serialVersionUID = 1L;

    public AtomicReferenceArrayImpl(int length) {
        super(length);
    }

    public AtomicReferenceArrayImpl(E[] array) {
        super(array);
    }
}
