/*
 * Models a container-managed relationship between two entity beans. readXml reads the two roles in
 * order (source, then sink), derives a name when none is given, and checks the cmr-field and
 * cascade-delete rules. readConfig then reads the mapping settings: join table name, auto create
 * and drop flags, and each role's field-to-column pairs. It must run after readXml, because it
 * fills maps that belong to the roles. needJoins decides from multiplicity, cmr-fields and these
 * mappings whether a join table is used, and writeConfig writes the settings back out.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.ejb.persistence.CMRJoin;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class EJBRelation {
    /**
     * Roles resolve their ejb-name through this module while they are being read, so both
     * constructors set it before readXml runs.
     */
    EJBModule module;
    String name;
    EJBRelationRole source;
    EJBRelationRole sink;
    String joinTableName;
    boolean autoCreateJoinTable;
    boolean autoDropJoinTable;
    CMRJoin join;

    public EJBRelation(EJBModule module) {
        this.module = module;
    }

    public EJBRelation(EJBModule module, XmlReader r) throws IOException, ScanException {
        this.module = module;
        readXml(r);
    }

    public EJBModule getEJBModule() { return module; }

    public String getName() { return name; }

    public EJBRelationRole getSource() { return source; }

    public EJBRelationRole getSink() { return sink; }

    /**
     * These multiplicity tests dereference both roles, so they are only usable once readXml has
     * created them.
     */
    public boolean isOneOne() { return source.isOne() && sink.isOne(); }
    public boolean isOneMany() { return source.isOne() && sink.isMany(); }
    public boolean isManyOne() { return source.isMany() && sink.isOne(); }
    public boolean isManyMany() { return source.isMany() && sink.isMany(); }
    public boolean isBidirectional() { return source.hasCMRField() && sink.hasCMRField(); }

    // Returns whether this is a relationship that uses a join table
    // to map the relationship.
    //
    public boolean needJoins() {
        // Many-many always uses join table
        if (isManyMany())
            return true;

        // A role counts as having a foreign-key mapping when readConfig put at least one
        // field-to-column pair in its map.
        boolean sourceFK = source.hasCMRFieldMapping();
        boolean sinkFK = sink.hasCMRFieldMapping();

        // One-many where the sink role has no cmr-field
        if (isOneMany() && !sink.hasCMRField()) {
            // Example: with no table name, no source mapping and only a sink mapping, every test
            // fails until the last else, so the result is true. Only a source-side mapping on its
            // own avoids the join table.
            if (joinTableName != null)  // User-specifies join table
                return true;
            else if (!sourceFK && !sinkFK)  // Neither mapping specified
                return true;
            else if (sourceFK && sinkFK)    // If both are specified, join is used
                return true;
            else if (sourceFK)  // One specified means join is not used
                return false;
            else
                return true;
        }

        // Many-one where the source role has no cmr-field
        if (isManyOne() && !source.hasCMRField()) {
            // This mirrors the one-many case with the roles swapped, so here only a sink-side
            // mapping on its own avoids the join table.
            if (joinTableName != null)  // User-specifies join table
                return true;
            else if (!sourceFK && !sinkFK)  // Neither mapping specified
                return true;
            else if (sourceFK && sinkFK)    // If both are specified, join is used
                return true;
            else if (sinkFK)   // One specified means join is not used
                return false;
            else
                return true;
        }

        // Reached for one-one relations, and for one-many or many-one relations whose many-side
        // role has a cmr-field. None of these use a join table.
        return false;
    }

    public String getJoinTableName() { return joinTableName; }

    public boolean getAutoCreateJoinTable() { return autoCreateJoinTable; }

    public boolean getAutoDropJoinTable() { return autoDropJoinTable; }

    public CMRJoin getJoinInfo() { return join; }

    public void setJoinInfo(CMRJoin join) { this.join = join; }

    public void readXml(XmlReader r) throws IOException, ScanException {
        r.takeStart("ejb-relation");
        Descriptor.skipDescription(r);
        name = r.peekLeaf("ejb-relation-name");

        // Each role consumes its own ejb-relationship-role element, so the first one in the
        // document becomes the source.
        source = new EJBRelationRole(this, r);
        sink = new EJBRelationRole(this, r);
        r.takeEnd("ejb-relation");

        // The name is derived only after both roles are read, because it needs their beans.
        // Example: source bean "Order" with cmr-field "lineItems" and sink bean "LineItem" with no
        // cmr-field give "Order_lineItems_LineItem".
        if (name == null) {
            StringBuffer buf = new StringBuffer();
            buf.append(source.getSourceEJB().getName());
            if (source.hasCMRField()) {
                buf.append("_");
                buf.append(source.getCMRFieldName());
            }
            buf.append("_");
            buf.append(sink.getSourceEJB().getName());
            if (sink.hasCMRField()) {
                buf.append("_");
                buf.append(sink.getCMRFieldName());
            }
            name = buf.toString();
        }

        // A relationship must be navigable from at least one side.
        if (! source.hasCMRField() && ! sink.hasCMRField()) {
            throw new ScanException("At least one cmr-field must be specified in a relationship role",
                                    r.getLocator());
        }

        // Example: cascade-delete on the source role is allowed only when the sink's multiplicity
        // is One, and the same rule holds with the roles swapped.
        if ((source.getCascadeDelete() && !sink.isOne()) ||
            (sink.getCascadeDelete() && !source.isOne())) {
            throw new ScanException("The cascade-delete element can only be specified for an " +
                                    "ejb-relationship-role element contained in an ejb-relation " +
                                    "element if the other ejb-relationship-role element in the " +
                                    "same ejb-relation element specifies a multiplicity of One.",
                                    r.getLocator());
        }
    }

    public void readConfig(XmlReader r) throws IOException, ScanException {
        // Every setting here is optional. Both flags are reset to false when their element is
        // absent, so reading the config again replaces earlier values rather than merging with
        // them.
        joinTableName = r.peekLeaf("table-name");

        if (r.atStart("auto-create-table")) {
            r.takeEmpty("auto-create-table");
            autoCreateJoinTable = true;
        } else {
            autoCreateJoinTable = false;
        }

        if (r.atStart("auto-drop-table")) {
            r.takeEmpty("auto-drop-table");
            autoDropJoinTable = true;
        } else {
            autoDropJoinTable = false;
        }

        if (r.atStart("source-role")) {
            r.takeStart();
            // Fills the existing role map in place, which requires readXml to have set source
            // first.
            readFieldMap(r, source.getCMRFieldMap());
            r.takeEnd();
        }

        if (r.atStart("sink-role")) {
            r.takeStart();
            readFieldMap(r, sink.getCMRFieldMap());
            r.takeEnd();
        }
    }

    /**
     * Reads consecutive field-mapping elements, each giving a field-name followed by a
     * column-name.
     */
    private void readFieldMap(XmlReader r, FieldMap fm) throws IOException, ScanException {
        while (r.atStart("field-mapping")) {
            r.takeStart();
            String field = r.takeLeaf("field-name");
            String col = r.takeLeaf("column-name");
            r.takeEnd();
            fm.put(field, col);
        }
    }

    public void writeConfig(XmlWriter w) throws IOException {
        // After readXml the name is always non-null, either read or derived, so this only skips
        // relations that were never read.
        if (name == null)
            return;

        w.writeStartTag("relationship-mapping");
        w.writeTaggedText("ejb-relation-name", name);
        // A table name is written only when needJoins is true. A name read for a relation with no
        // join table, such as a one-one, is not written back.
        if (needJoins() && joinTableName != null) {
            w.writeTaggedText("table-name", joinTableName);
            if (autoCreateJoinTable)
                w.writeEmptyTag("auto-create-table");
            if (autoDropJoinTable)
                w.writeEmptyTag("auto-drop-table");
        }

        // Both role sections are always written, and a section is empty when its map has no
        // entries.
        w.writeStartTag("source-role");
        writeFieldMap(w, source.getCMRFieldMap());
        w.writeEndTag("source-role");

        w.writeStartTag("sink-role");
        writeFieldMap(w, sink.getCMRFieldMap());
        w.writeEndTag("sink-role");

        w.writeEndTag("relationship-mapping");
    }

    private void writeFieldMap(XmlWriter w, FieldMap fm) throws IOException {
        // Writes one field-mapping per entry of the role's flattened map, in that map's iteration
        // order.
        Map flat = fm.getFlatMap();
        Iterator i = flat.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            w.writeStartTag("field-mapping");
            w.writeTaggedText("field-name", (String) e.getKey());
            w.writeTaggedText("column-name", (String) e.getValue());
            w.writeEndTag("field-mapping");
        }
    }
}
