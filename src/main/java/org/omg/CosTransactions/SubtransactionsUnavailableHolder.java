/*
 * Holds a SubtransactionsUnavailable for out or inout passing; _read, _write and _type delegate to
 * SubtransactionsUnavailableHelper, so the stream form is only the repository ID.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class SubtransactionsUnavailableHolder implements Streamable {
    /**
     * Null until a constructor, _read or direct assignment sets it.
     */
    public SubtransactionsUnavailable value = null;

    public SubtransactionsUnavailableHolder() {
    }

    public SubtransactionsUnavailableHolder(SubtransactionsUnavailable initialValue) {
        value = initialValue;
    }

    public void _read(InputStream i) {
        value = SubtransactionsUnavailableHelper.read(i);
    }

    public void _write(OutputStream o) {
        SubtransactionsUnavailableHelper.write(o, value);
    }

    public TypeCode _type() {
        return SubtransactionsUnavailableHelper.type();
    }
}
