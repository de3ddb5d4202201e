/*
 * Reads one load-unit element into a unit name and two arrays of cmp and cmr field names. readXml
 * expects the start tag, a required unit-name, then any mix of field elements, then the end tag.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.util.List;

public class LoadUnit {

    private String name;
    private String[] cmpFields;
    private String[] cmrFields;

    public LoadUnit() {
    }

    public LoadUnit(XmlReader xr) throws IOException, ScanException {
        readXml(xr);
    }

    public String getName() {
        return name;
    }

    public String[] getCmpFields() {
        return this.cmpFields;
    }

    public String[] getCmrFields() {
        return this.cmrFields;
    }

    public void readXml(XmlReader xr) throws IOException, ScanException {
        xr.takeStart("load-unit");
        name = xr.takeLeaf("unit-name");

        List cmpFieldsList = Utils.newList();
        List cmrFieldsList = Utils.newList();
        // Accepts cmp-field and cmr-field in any order and count; the first other element ends the
        // loop. Example: cmp a, cmr x, cmp b gives cmpFields [a, b] and cmrFields [x].
        while (true) {
            if (xr.atStart("cmp-field")) {
                cmpFieldsList.add(xr.takeLeaf("cmp-field"));
                continue;
            }
            if (xr.atStart("cmr-field")) {
                cmrFieldsList.add(xr.takeLeaf("cmr-field"));
                continue;
            }
            break;
        }
        // With no fields the arrays are empty rather than null.
        cmpFields = (String[]) cmpFieldsList.toArray(new String[cmpFieldsList.size()]);
        cmrFields = (String[]) cmrFieldsList.toArray(new String[cmrFieldsList.size()]);
        xr.takeEnd("load-unit");
    }
}
