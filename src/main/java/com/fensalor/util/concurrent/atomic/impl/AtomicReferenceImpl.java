package com.fensalor.util.concurrent.atomic.impl;

import com.fensalor.util.concurrent.atomic.adapter.AtomicReferenceAdapter;

/**
 * The AtomicReference of Atomic's fallback builder; it works as the adapter does.
 */
public class AtomicReferenceImpl<V> extends AtomicReferenceAdapter<V> {

    private static final long serialVersionUID = 1L;

    public AtomicReferenceImpl() {
        super();
    }

    public AtomicReferenceImpl(V initialValue) {
        super(initialValue);
    }
}
