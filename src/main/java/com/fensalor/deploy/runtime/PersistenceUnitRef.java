/*
 * Describes a reference from a component's environment to a persistence unit, read from a
 * persistence-unit-ref element. readXml fills in the reference name and the optional unit name.
 * getObject exposes a JNDI Reference that names InjectedObjectFactory and carries the reference
 * name. getInjectedObject resolves the unit name through the owner to a concrete
 * EntityManagerFactoryImpl.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.persistence.manager.EntityManagerFactoryImpl;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

public class PersistenceUnitRef extends NamedObject
{
    private String unitName;

    public PersistenceUnitRef() {}

    public PersistenceUnitRef(String name, String unitName) {
        // The type slot passed to the superclass is null; getType is overridden to report the
        // factory interface name instead.
        super(name, null);
        this.unitName = unitName;
    }

    public String getType() {
        return "javax.persistence.EntityManagerFactory";
    }

    /**
     * Returns the persistence unit name.
     */
    public String getUnitName() {
        return unitName;
    }

    public Object getObject() {
        return new Reference(EntityManagerFactory.class.getName(),
                             new StringRefAddr("name", getName()),
                             InjectedObjectFactory.class.getName(), null);
    }

    public Object getInjectedObject(Object obj) {
        // If the owner finds no factory for unitName, a PersistenceException naming the unit is
        // thrown, so null is never injected.
        EntityManagerFactoryImpl emf = owner.getEntityManagerFactory(unitName);
        if (emf == null) {
            throw new PersistenceException("Persistence unit '" + unitName + "' not found.");
        }
        return emf;
    }

    public void readXml(XmlReader xr) throws IOException, ScanException
    {
        // <!ELEMENT persistence-unit-ref
        //             (description?,
        //              persistence-unit-ref-name,
        //              persistence-unit-name?,
        //              mapped-name?,
        //              injection-target*)>
        // 
        // <!ELEMENT persistence-unit-name (#PCDATA)>
        // <!ELEMENT persistence-unit-ref-name (#PCDATA)>
        xr.takeStart("persistence-unit-ref");
        Descriptor.skipDescription(xr);
        this.name = xr.takeLeaf("persistence-unit-ref-name");
        // Read with peekLeaf because persistence-unit-name is optional in the DTD above; the reads
        // must follow the element order it gives.
        this.unitName = xr.peekLeaf("persistence-unit-name");
        readInjections(xr);
        xr.takeEnd("persistence-unit-ref");
    }
}
