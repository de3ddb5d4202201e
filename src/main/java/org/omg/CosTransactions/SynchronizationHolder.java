/*
 * Holds a Synchronization reference so it can be passed as an out or inout argument, with _read,
 * _write and _type delegating to SynchronizationHelper for decoding, encoding and the TypeCode.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class SynchronizationHolder implements Streamable {
    public Synchronization value = null;

    public SynchronizationHolder() {
    }

    public SynchronizationHolder(Synchronization initialValue) {
        value = initialValue;
    }

    public void _read(InputStream i) {
        value = SynchronizationHelper.read(i);
    }

    public void _write(OutputStream o) {
        SynchronizationHelper.write(o, value);
    }

    public TypeCode _type() {
        return SynchronizationHelper.type();
    }
}
