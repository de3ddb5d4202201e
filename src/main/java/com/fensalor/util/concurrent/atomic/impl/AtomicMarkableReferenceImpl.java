package com.fensalor.util.concurrent.atomic.impl;

import com.fensalor.util.concurrent.atomic.adapter.AtomicMarkableReferenceAdapter;

/**
 * The AtomicMarkableReference of Atomic's fallback builder; it works as the adapter does.
 */
public class AtomicMarkableReferenceImpl<V> extends AtomicMarkableReferenceAdapter<V> {

    public AtomicMarkableReferenceImpl(V initialRef, boolean initialMark) {
        super(initialRef, initialMark);
    }
}
