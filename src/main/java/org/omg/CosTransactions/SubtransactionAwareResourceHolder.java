/*
 * Holds a SubtransactionAwareResource reference for out or inout passing, with _read, _write and
 * _type each delegating to SubtransactionAwareResourceHelper.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class SubtransactionAwareResourceHolder implements Streamable {
    /**
     * Null until set by the one-argument constructor, by _read or by direct assignment; _write
     * hands it to the helper as it stands.
     */
    public SubtransactionAwareResource value = null;

    public SubtransactionAwareResourceHolder() {
    }

    public SubtransactionAwareResourceHolder(SubtransactionAwareResource initialValue) {
        value = initialValue;
    }

    public void _read(InputStream i) {
        value = SubtransactionAwareResourceHelper.read(i);
    }

    public void _write(OutputStream o) {
        SubtransactionAwareResourceHelper.write(o, value);
    }

    public TypeCode _type() {
        return SubtransactionAwareResourceHelper.type();
    }
}
