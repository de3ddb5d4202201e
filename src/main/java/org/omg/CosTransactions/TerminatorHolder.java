/*
 * Holds a Terminator reference for out or inout passing: _read stores what TerminatorHelper
 * decodes, _write encodes the current value, and _type returns TerminatorHelper's TypeCode.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class TerminatorHolder implements Streamable {
    /**
     * Null until a constructor or _read sets it.
     */
    public Terminator value = null;

    public TerminatorHolder() {
    }

    public TerminatorHolder(Terminator initialValue) {
        value = initialValue;
    }

    public void _read(InputStream i) {
        value = TerminatorHelper.read(i);
    }

    public void _write(OutputStream o) {
        TerminatorHelper.write(o, value);
    }

    public TypeCode _type() {
        return TerminatorHelper.type();
    }
}
