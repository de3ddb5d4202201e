/*
 * Holds a Status so it can travel as an out or inout argument: _read replaces value with what
 * StatusHelper decodes, _write encodes the current value, and _type reports StatusHelper's
 * TypeCode.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class StatusHolder implements Streamable {
    public Status value = null;

    public StatusHolder() {
    }

    public StatusHolder(Status initialValue) {
        value = initialValue;
    }

    public void _read(InputStream i) {
        value = StatusHelper.read(i);
    }

    public void _write(OutputStream o) {
        StatusHelper.write(o, value);
    }

    public TypeCode _type() {
        return StatusHelper.type();
    }
}
