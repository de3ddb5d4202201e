package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * A time-out of the EJB descriptor (stateful-timeout, access-timeout). A value of -1 waits
 * for ever, 0 allows no concurrent access.
 */
public class Timeout {
    public long value;
    public TimeUnit unit;

    public Timeout() {
    }

    public Timeout(long value, TimeUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    /**
     * Reads the timeout and unit elements. The reader may stand at the enclosing element
     * (stateful-timeout): then that element is read too; or inside it, where the caller has
     * taken its start and takes its end.
     */
    public void readXml(XmlReader xr) throws IOException, ScanException {
        // <!ELEMENT stateful-timeout (timeout, unit)>
        // <!ELEMENT access-timeout (timeout, unit)>
        boolean enclosed = !xr.atStart("timeout");
        String tag = enclosed ? xr.takeStart() : null;
        value = xr.takeLong("timeout");
        String u = xr.takeLeaf("unit").trim();
        try {
            unit = TimeUnit.valueOf(u.toUpperCase());
        } catch (IllegalArgumentException ex) {
            throw new ScanException("Invalid time unit: " + u, xr.getLocator());
        }
        if (enclosed)
            xr.takeEnd(tag);
    }

    public String toString() {
        return value + " " + unit;
    }
}
