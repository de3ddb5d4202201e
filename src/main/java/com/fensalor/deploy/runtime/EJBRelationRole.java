/*
 * One side of a relationship between entity beans. It holds the multiplicity, the cascade-delete
 * flag, the source bean, and an optional cmr-field name and type. It also holds a field-to-column
 * map that EJBRelation.readConfig fills, and a CMRField that is assigned later through
 * setCMRField. It finds its place in the owning relation by comparing itself by identity with the
 * relation's source and sink.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.ejb.persistence.CMRField;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

public class EJBRelationRole {
    public static final int ONE = 1;
    public static final int MANY = 2;

    EJBRelation relation;
    String name;
    int multiplicity;
    boolean cascadeDelete;
    EntityBeanModel sourceEJB;
    String cmrFieldName;
    String cmrFieldType;
    /**
     * Created eagerly, so getCMRFieldMap never returns null. hasCMRFieldMapping stays false until
     * readConfig adds pairs.
     */
    FieldMap cmrFieldMap = new FieldMap();
    CMRField cmrField;

    public EJBRelationRole(EJBRelation relation) {
        this.relation = relation;
    }

    public EJBRelationRole(EJBRelation relation, XmlReader r) throws IOException, ScanException {
        this.relation = relation;
        readXml(r);
    }

    public EJBRelation getRelation() { return relation; }

    public String getName() { return name; }

    /**
     * Returns the opposite role: the sink for the source role and the source for the sink role.
     * While this role's constructor runs inside EJBRelation.readXml, neither relation field refers
     * to it yet, so this returns null at that point.
     */
    public EJBRelationRole getSink() {
        if (this == relation.source) {
            return relation.sink;
        } else if (this == relation.sink) {
            return relation.source;
        } else {
            return null;
        }
    }

    public boolean isSource() {
        return this == relation.source;
    }

    public boolean isSink() {
        return this == relation.sink;
    }

    public int getMultiplicity() { return multiplicity; }

    public boolean isOne() { return multiplicity == ONE; }

    public boolean isMany() { return multiplicity == MANY; }

    public boolean getCascadeDelete() { return cascadeDelete; }

    public EntityBeanModel getSourceEJB() { return sourceEJB; }

    public String getCMRFieldName() { return cmrFieldName; }

    public String getCMRFieldType() { return cmrFieldType; }

    public boolean hasCMRField() { return cmrFieldName != null; }

    public FieldMap getCMRFieldMap() { return cmrFieldMap; }

    public boolean hasCMRFieldMapping() { return !cmrFieldMap.isEmpty(); }

    public CMRField getCMRField() { return cmrField; }

    public void setCMRField(CMRField f) { cmrField = f; }

    public void readXml(XmlReader r) throws IOException, ScanException {
        r.takeStart("ejb-relationship-role");
        Descriptor.skipDescription(r);
        name = r.peekLeaf("ejb-relationship-role-name");

        // Multiplicity is required and compared case-insensitively, and any value other than One
        // or Many fails the scan.
        String mult = r.takeLeaf("multiplicity");
        if (mult.equalsIgnoreCase("One")) {
            multiplicity = ONE;
        } else if (mult.equalsIgnoreCase("Many")) {
            multiplicity = MANY;
        } else {
            throw new ScanException("Invalid multiplicity", r.getLocator());
        }

        // cascadeDelete keeps its default of false when the element is absent.
        if (r.atStart("cascade-delete")) {
            r.takeEmpty("cascade-delete");
            cascadeDelete = true;
        }

        r.takeStart("relationship-role-source");
        Descriptor.skipDescription(r);
        String source = r.takeLeaf("ejb-name");
        r.takeEnd("relationship-role-source");
        // The bean must already be registered in the module, because relations look up their
        // source beans by ejb-name while being read.
        EJBModel ejb = relation.getEJBModule().getEjb(source);
        if (ejb == null || !(ejb instanceof EntityBeanModel)) {
            throw new ScanException("Relationship role source '" + source +
                                    "' not found or not an entity bean.",
                                    r.getLocator());
        }
        sourceEJB = (EntityBeanModel) ejb;

        // The cmr-field is optional. Without it cmrFieldName stays null and hasCMRField reports
        // false. cmr-field-type is optional within it.
        if (r.atStart("cmr-field")) {
            r.takeStart("cmr-field");
            Descriptor.skipDescription(r);
            cmrFieldName = r.takeLeaf("cmr-field-name");
            cmrFieldType = r.peekLeaf("cmr-field-type");
            r.takeEnd("cmr-field");
        }

        r.takeEnd("ejb-relationship-role");
    }
}
