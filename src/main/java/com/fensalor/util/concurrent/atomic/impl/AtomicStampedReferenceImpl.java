package com.fensalor.util.concurrent.atomic.impl;

import com.fensalor.util.concurrent.atomic.adapter.AtomicStampedReferenceAdapter;

/**
 * The AtomicStampedReference of Atomic's fallback builder; it works as the adapter does.
 */
public class AtomicStampedReferenceImpl<V> extends AtomicStampedReferenceAdapter<V> {

    public AtomicStampedReferenceImpl(V initialRef, int initialStamp) {
        super(initialRef, initialStamp);
    }
}
