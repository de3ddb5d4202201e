/*
 * Identifies a timer by a new Uuid; equality, hashing and text all come from that Uuid, so ids
 * serve as map keys and their bytes as store keys. write and read carry the id through DataOutput
 * and DataInput.
 */
package com.fensalor.ejb.timer;

import com.fensalor.util.Uuid;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

final class TimerId implements Serializable {
    private Uuid id;

    public TimerId() {
        id = Uuid.create();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TimerId) {
            TimerId timerId = (TimerId) o;
            return id.equals(timerId.id);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.toString();
    }

    public byte[] toByteArray() {
        return id.toByteArray();
    }

    public void write(DataOutput out) throws IOException {
        id.write(out);
    }

    public static TimerId read(DataInput in) throws IOException {
        return new TimerId(in);
    }

    /**
     * Only read uses this constructor, so an id decoded from a stream keeps its Uuid instead of
     * getting a fresh one.
     */
    private TimerId(DataInput in) throws IOException {
        id = Uuid.read(in);
    }
}
