/*
 * Holds a SynchronizationUnavailable for out or inout passing; _read, _write and _type delegate to
 * SynchronizationUnavailableHelper, whose stream form is only the repository ID.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class SynchronizationUnavailableHolder implements Streamable {
    /**
     * Null until a constructor, _read or direct assignment sets it.
     */
    public SynchronizationUnavailable value = null;

    public SynchronizationUnavailableHolder() {
    }

    public SynchronizationUnavailableHolder(SynchronizationUnavailable initialValue) {
        value = initialValue;
    }

    public void _read(InputStream i) {
        value = SynchronizationUnavailableHelper.read(i);
    }

    public void _write(OutputStream o) {
        SynchronizationUnavailableHelper.write(o, value);
    }

    public TypeCode _type() {
        return SynchronizationUnavailableHelper.type();
    }
}
