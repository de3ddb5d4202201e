/*
 * Builds the persistence description of a container-managed entity bean from its deployment model,
 * resolving the schema and table names, the persistent fields and their column mapping, the
 * primary key, the relationship fields with their foreign keys, and finally the reflective handles
 * used at run time. The constructor fills in names, then populateCMPFields must run before
 * populateCMRFields, because relationship handling reads ejbClass, cmpFields and pkey.
 * populateRuntimeInformation comes last, since it walks pkey, cmpFields and cmrFields. Most
 * description problems go to the listener rather than being thrown, so one pass can report several
 * errors.
 */
package com.fensalor.ejb.persistence;

import com.fensalor.deploy.runtime.EJBRelation;
import com.fensalor.deploy.runtime.EJBRelationRole;
import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.deploy.runtime.FieldMap;
import com.fensalor.deploy.runtime.LoadUnit;
import com.fensalor.ejb.EJBService;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;

public class AbstractSchema
{
    public String                    name;  // abstract-schema-name

    public EntityBeanModel           model;

    public boolean                   isCMP20;

    public Class                     localClass;

    public Class                     remoteClass;

    public Class                     ejbClass;

    public Class                     cmpClass;

    public PrimaryKey                pkey;

    public CMPField[]                cmpFields;

    /**
     * The entries of cmpFields whose names match none of pkey.keyFields, in the same order, filled
     * at the end of populateCMPFields.
     */
    public CMPField[]                cmpNoPkFields;

    public EJBRelationRole[]         roles;

    public CMRField[]                cmrFields;

    /**
     * Falls back to the schema name when the model gives none; in that case both auto flags are
     * forced on.
     */
    public String                    tableName;

    public boolean                   autoCreateTable;

    public boolean                   autoDropTable;

    private static StringManager     sm = StringManager.getManager();

    public AbstractSchema(EntityBeanModel model) {
        // Only checked when assertions are enabled; otherwise a non-CMP model is accepted
        // silently.
        assert model.isCMP();

        this.model = model;
        isCMP20 = model.isCMP20();
        name = model.getAbstractSchemaName();
        if (name == null || name.length() == 0)
            name = model.getName();

        tableName = model.getTableName();
        // A missing or empty table name means the table is implied, so the container both creates
        // and drops it; an explicit name leaves both choices to the model.
        if (tableName == null || tableName.length() == 0) {
            tableName = name;
            autoCreateTable = true;
            autoDropTable = true;
        }
        else {
            autoCreateTable = model.getAutoCreateTable();
            autoDropTable = model.getAutoDropTable();
        }
    }

    public String getName() {
        return name;
    }

    public Class getLocalClass() {
        return localClass;
    }

    public Class getRemoteClass() {
        return remoteClass;
    }

    public Class getEjbClass() {
        return ejbClass;
    }

    public Class getPrimaryKeyClass() {
        return pkey.type;
    }

    public String getTableName() {
        return tableName;
    }

    public void populateCMPFields(CMPExceptionListener listener, ClassLoader loader)
    throws ClassNotFoundException, CMPException
    {
        // Create the cmp fields of the entity.

        ejbClass = model.getEjbClass();
        localClass = model.getLocal();
        remoteClass = model.getRemote();

        String[] cmpFieldNames = model.getCMPFields();
        // One CMPField per declared name; type, accessors and the specified flag are filled by the
        // reflection pass below.
        cmpFields = new CMPField[cmpFieldNames.length];
        for (int i = 0; i < cmpFields.length; i++)
            cmpFields[i] = new CMPField(model, cmpFieldNames[i]);

        if (isCMP20) {
            // Use accessor methods to get field's information.
            for (CMPField f : cmpFields) {
                String fieldName = f.name;
                String methodName = "get" + Utils.capitalize(fieldName);
                try {
                    // getMethod finds only public methods, inherited ones included, so a
                    // non-public getter counts as missing here.
                    f.getter = ejbClass.getMethod(methodName);
                    f.type = f.getter.getReturnType();

                    // Only fields marked specified are returned by getCMPField, so a field whose
                    // getter is missing is invisible to the load-unit, mapping and key steps that
                    // follow.
                    f.specified = true;
                    checkAccessorMethod(f.getter, listener);
                }
                catch (NoSuchMethodException ex) {
                    listener.descriptionErrorOccurred(new CMPException(
                        sm.get("GETTER_METHOD_NOT_FOUND", fieldName, ejbClass.getName())));
                }
                // The setter lookup needs the getter's return type as its parameter type; a
                // missing setter is tolerated without a report.
                if (f.getter != null) {
                    methodName = "set" + Utils.capitalize(fieldName);
                    try {
                        f.setter = ejbClass.getMethod(methodName, f.type);
                        checkAccessorMethod(f.setter, listener);
                    }
                    catch (NoSuchMethodException ex) {
                    }
                }
            }
        }
        else {
            // Use public field to get field's information.
            for (CMPField f : cmpFields) {
                try {
                    // CMP 1.x fields must be public instance or static fields visible through
                    // getField, including inherited ones.
                    f.field = ejbClass.getField(f.name);
                    f.type = f.field.getType();

                    f.specified = true;
                }
                catch (NoSuchFieldException ex) {
                    listener.descriptionErrorOccurred(new CMPException(
                        sm.get("CMP_FIELD_NOT_FOUND", f.name, ejbClass.getName())));
                }
            }
        }

        // Set field's load unit.

        for (LoadUnit lu : model.getLoadUnits()) {
            String loadUnitName = lu.getName();
            // An empty name or "default" in any letter case stands for the default unit and is
            // stored as null; other names are interned so equal names share one instance. A field
            // named in several units keeps the last one.
            if (loadUnitName.equals("") || loadUnitName.equalsIgnoreCase("default"))
                loadUnitName = null;
            else
                loadUnitName = loadUnitName.intern();

            for (String fieldName : lu.getCmpFields()) {
                CMPField f = getCMPField(fieldName);
                if (f != null)
                    f.loadUnit = loadUnitName;
            }
        }

        // Set the column names and dependents for field mapping.

        FieldMap map = model.getFieldMap();
        for (CMPField f : cmpFields) {
            FieldMap.Entry e = map.get(f.name);
            // A null type means reflection failed above, so no mapping is applied. A column entry
            // wins over a child map. This runs after load units are set, so dependent fields can
            // copy their parent's unit.
            if (e != null && f.type != null) {
                if (e.getColumn() != null)
                    f.column = e.getColumn();
                else if (e.getChildMap() != null)
                    populateDependentFields(f, e.getChildMap(), listener, loader);
            }
        }

        // Check and reports errors for invalid fields in field mapping.
        @SuppressWarnings("rawtypes")
        Iterator it = map.entries();
        while (it.hasNext()) {
            FieldMap.Entry e = (FieldMap.Entry) it.next();
            // Catches mapping entries that name undeclared fields, or declared fields whose
            // reflection failed.
            if (getCMPField(e.getField()) == null)
                listener.descriptionErrorOccurred(new CMPException(sm.get("INVALID_FIELD_MAPPING", e.getField())));
        }

        // Create the primary key of the entity bean.
        // If the primary key is specified by the primary-key-field element in
        // the ejb-jar.xml, we will populate the cmp keyFields from primary-key-field.
        // If the primary key is a compound key, we will populate the cmp keyFields from
        // the sub-fields in the user defined primary key class.

        Class pkClass = loader.loadClass(model.getPrimaryKeyClass());
        // Three cases follow: a single declared key field, a compound key class whose public
        // fields name CMP fields, or an Object key class, which gets a hidden generated key.
        pkey = new PrimaryKey(pkClass);
        String pkeyName = model.getPrimaryKeyField();
        if (pkeyName != null) {
            CMPField f = getCMPField(pkeyName);
            if (f == null) {
                listener.descriptionErrorOccurred(new CMPException(sm.get("PRIMKEY_FIELD_NOT_FOUND", pkeyName)));
                f = new CMPField(model, pkeyName);
            }
            else if (f.type != null && Utils.getWrapperClass(f.type) != pkClass) {
                listener.descriptionErrorOccurred(new CMPException(
                    sm.get("INVALID_PRIMKEY_FIELD", pkeyName, pkClass.getName())));
            }
            if (f.depFields != null)
                listener.descriptionErrorOccurred(new CMPException(
                    "The primary key field cannot contains dependent value object"));
            pkey.isCompound = false;
            pkey.keyFields = new CMPField[1];
            pkey.keyFields[0] = f;
            pkey.cmpFields = new CMPField[1];
            pkey.cmpFields[0] = f;
            // Auto-generation is marked even when the key class is not Integer; the error report
            // is the only consequence.
            if (model.getAutoGenerateKey()) {
                if (pkClass != Integer.class)
                    listener.descriptionErrorOccurred(new CMPException(sm.get("INVALID_AUTOKEY_TYPE")));
                pkey.autoGenerate = true;
            }
        }
        else if (pkClass != Object.class) {
            Field[] pkfields = pkClass.getFields();
            pkey.isCompound = true;
            // keyFields and cmpFields are parallel. Index k holds a copy bound to the key class's
            // own public field, and the bean's matching CMP field. The copy takes its column and
            // load unit from the bean field.
            pkey.keyFields = new CMPField[pkfields.length];
            pkey.cmpFields = new CMPField[pkfields.length];
            int j = 0;
            for (int i = 0; i < pkfields.length; i++) {
                Field pkf = pkfields[i];
                CMPField f = getCMPField(pkf.getName());
                if (f == null)
                    listener.descriptionErrorOccurred(new CMPException(sm.get("PRIMKEY_FIELD_NOT_FOUND", pkf.getName())));
                else {
                    if (f.type != null && pkf.getType() != f.type) {
                        listener.descriptionErrorOccurred(new CMPException(
                            sm.get("INVALID_PRIMKEY_FIELD", pkf.getName(), f.type.getName())));
                    }
                    if (f.depFields != null)
                        listener.descriptionErrorOccurred(new CMPException(
                            "The primary key field cannot contains dependent value object"));

                    CMPField f2 = new CMPField(model, pkf.getName());
                    f2.field = pkf;
                    f2.type = pkf.getType();
                    f2.specified = true;
                    f2.loadUnit = f.loadUnit;
                    f2.column = f.column;
                    pkey.keyFields[j] = f2;
                    pkey.cmpFields[j++] = f;
                }
            }
            // j counts the key class fields that matched a CMP field. For example, 3 public key
            // fields with 1 unmatched give j = 2, and both arrays are cut to length 2.
            if (j < pkey.keyFields.length) {
                CMPField[] keyFields = new CMPField[j];
                System.arraycopy(pkey.keyFields, 0, keyFields, 0, j);
                pkey.keyFields = keyFields;
                CMPField[] cmpFields = new CMPField[j];
                System.arraycopy(pkey.cmpFields, 0, cmpFields, 0, j);
                pkey.cmpFields = cmpFields;
            }
            if (model.getAutoGenerateKey()) {
                listener.descriptionErrorOccurred(new CMPException(sm.get("INVALID_AUTOKEY_TYPE")));
            }
        }
        else {
            EJBService ejbService = EJBService.getInstance();

            // The column name for the hidden key comes from the running service when there is one;
            // an empty or null name falls back to the fixed default.
            if (ejbService != null)
                pkeyName = ejbService.getUnknownPKColumnName();
            if (pkeyName == null || pkeyName.length() == 0)
                pkeyName = "_CMP_primkey";
            // Create a virtual primary key.
            CMPField f = new CMPField(model, pkeyName);
            f.type = Integer.class;
            // Left unspecified so getCMPField never returns it and populateRuntimeInformation
            // binds no state field for it.
            f.specified = false;
            pkey.isCompound = false;
            pkey.autoGenerate = true;
            pkey.keyFields = new CMPField[1];
            pkey.keyFields[0] = f;
            pkey.cmpFields = new CMPField[1];
            pkey.cmpFields[0] = f;

            // Put the primary key as the first field in the cmpFields array.
            CMPField[] cmpFields = this.cmpFields;
            // The hidden key goes in front of the declared fields; for example, 3 declared fields
            // become 4, with the key at index 0.
            this.cmpFields = new CMPField[cmpFields.length + 1];
            System.arraycopy(cmpFields, 0, this.cmpFields, 1, cmpFields.length);
            this.cmpFields[0] = f;
        }

        // Build the noPkFields array.

        int noPkCount = 0;
        // Counts first, then fills, so the array is exact. Matching is by name against
        // pkey.keyFields. In the hidden-key case the key itself is excluded, while the
        // compound-key copies exclude their same-named bean fields.
        for (CMPField f : cmpFields)
            if (pkey.getKeyField(f.name) == null)
                noPkCount++;
        cmpNoPkFields = new CMPField[noPkCount];
        for (int i = 0, j = 0; i < cmpFields.length; i++)
            if (pkey.getKeyField(cmpFields[i].name) == null)
                cmpNoPkFields[j++] = cmpFields[i];
    }

    // Populate dependent fields for a value object.

    private void populateDependentFields(CMPField fobj, FieldMap map,
                                         CMPExceptionListener listener, ClassLoader loader)
    throws ClassNotFoundException, CMPException
    {
        // Each child-map entry becomes a sub-field of the value object. A public field is tried
        // first, then a getter and setter pair; both failures are reported. Nested child maps
        // recurse with the same rules.
        Class clazz = fobj.type;
        // The iterator is advanced exactly map.size() times, once for each slot.
        CMPField[] depFields = new CMPField[map.size()];
        @SuppressWarnings("rawtypes")
        Iterator i = map.entries();
        for (int j = 0; j < depFields.length; j++) {
            FieldMap.Entry e = (FieldMap.Entry) i.next();
            String fieldName = e.getField();
            CMPField dfield = new CMPField(fobj, fieldName);
            depFields[j] = dfield;
            try {
                dfield.field = clazz.getField(fieldName);
                dfield.type = dfield.field.getType();

                dfield.specified = true;
            }
            catch (NoSuchFieldException ex) {
            }
            if (dfield.field == null) {
                String methodName = "get" + Utils.capitalize(fieldName);
                try {
                    dfield.getter = clazz.getMethod(methodName);
                    dfield.type = dfield.getter.getReturnType();

                    dfield.specified = true;
                }
                catch (NoSuchMethodException ex) {
                    listener.descriptionErrorOccurred(new CMPException(
                        sm.get("GETTER_METHOD_NOT_FOUND", fieldName, clazz.getName())));
                }
                methodName = "set" + Utils.capitalize(fieldName);
                try {
                    dfield.setter = clazz.getMethod(methodName, dfield.type);
                }
                catch (NoSuchMethodException ex) {
                    listener.descriptionErrorOccurred(new CMPException(
                        sm.get("SETTER_METHOD_NOT_FOUND", fieldName, clazz.getName())));
                }
            }
            // Sub-fields inherit the parent's load unit, which was assigned before mapping ran.
            dfield.loadUnit = fobj.loadUnit;
            if (dfield.type != null) {
                if (e.getColumn() != null)
                    dfield.column = e.getColumn();
                else if (e.getChildMap() != null)
                    populateDependentFields(dfield, e.getChildMap(), listener, loader);
            }
        }
        fobj.depFields = depFields;
    }

    public void populateCMRFields(CMPExceptionListener listener, ClassLoader loader)
    throws ClassNotFoundException, CMPException
    {
        // Only CMP2.0 have cmr fields.
        roles = new EJBRelationRole[0];
        // Both arrays are reset to empty on every call, so CMP 1.x beans end with no relations,
        // and a second call rebuilds them rather than appending.
        cmrFields = new CMRField[0];
        if (!isCMP20)
            return;

        // Loop over all relation roles of this entity to get
        // cmr field's information.

        for (EJBRelation r : model.getModule().getRelations()) {
            EJBRelationRole src = r.getSource();
            EJBRelationRole sink = r.getSink();
            // Both ends are checked independently, so a relation from a bean to itself adds two
            // roles.
            if (src.getSourceEJB() == model)
                addRelationRole(src, listener, loader);
            if (sink.getSourceEJB() == model)
                addRelationRole(sink, listener, loader);
        }

        // Set field's load unit.

        for (LoadUnit loadUnit : model.getLoadUnits()) {
            String loadUnitName = loadUnit.getName();
            if (loadUnitName.equals("") || loadUnitName.equalsIgnoreCase("default"))
                loadUnitName = null;
            else
                loadUnitName = loadUnitName.intern();

            for (String fieldName : loadUnit.getCmrFields()) {
                CMRField crf = getCMRField(fieldName);
                // Only specified relationship fields that own a foreign key get a unit; the unit
                // is also pushed to each foreign key column field. Hidden reverse fields are never
                // found by getCMRField, so they keep none.
                if (crf != null && crf.fkey != null) {
                    crf.loadUnit = loadUnitName;
                    for (int i = crf.fkey.cmpFields.length; --i >= 0;)
                        crf.fkey.cmpFields[i].loadUnit = loadUnitName;
                }
            }
        }
    }

    private void addRelationRole(EJBRelationRole role, CMPExceptionListener listener, ClassLoader loader)
    throws ClassNotFoundException, CMPException
    {
        EJBRelationRole opsite = role.getSink();
        EntityBeanModel relatedModel = opsite.getSourceEJB();
        CMRField crf = null;

        EJBRelationRole[] tmp = roles;
        // The role is recorded even when it yields no relationship field and the method returns
        // early below.
        roles = new EJBRelationRole[roles.length + 1];
        System.arraycopy(tmp, 0, roles, 0, tmp.length);
        roles[roles.length - 1] = role;

        if (role.hasCMRField()) {
            // A declared relationship field must point at an entity with a local interface;
            // otherwise nothing more is added for this role.
            if (!relatedModel.isLocal()) {
                listener.descriptionErrorOccurred(new CMPException("No local interface for related entity of CMR field"));
                return;
            }
            crf = new CMRField(role);
            crf.name = role.getCMRFieldName();
            crf.specified = true;
        }
        else if (!opsite.isMany() && opsite.hasCMRField()) {
            // When only the single-valued opposite end declares a field, a hidden reverse field is
            // made here. For example, related bean Order with opposite field lines gives
            // _rev_Order_lines.
            crf = new CMRField(role);
            crf.name = "_rev_" + relatedModel.getName() + "_" + opsite.getCMRFieldName();
            crf.specified = false;
        }
        else
            return;

        // With a single-valued opposite end, a declared field holds the related local interface,
        // and a hidden one holds its primary key class. With a many-valued end, the declared
        // collection type is used, defaulting to java.util.Collection.
        if (opsite.isOne()) {
            // The other end of relation is one ?
            if (crf.specified)
                crf.type = loader.loadClass(relatedModel.getLocal().getName());
            else
                crf.type = loader.loadClass(relatedModel.getPrimaryKeyClass());
        }
        else {
            String ctype = role.getCMRFieldType();
            if (ctype == null)
                ctype = "java.util.Collection";
            crf.type = loader.loadClass(ctype);
        }

        // Use accessor methods to get field's information.
        if (crf.specified) {
            String fieldName = crf.name;
            String methodName = "get" + Utils.capitalize(fieldName);
            try {
                // On a missing getter the method returns, so the field is neither set on the role
                // nor added to cmrFields.
                crf.getter = ejbClass.getMethod(methodName);
                checkAccessorMethod(crf.getter, listener);
            }
            catch (NoSuchMethodException ex) {
                listener.descriptionErrorOccurred(new CMPException(
                    sm.get("GETTER_METHOD_NOT_FOUND", crf.name, ejbClass.getName())));
                return;
            }
            // The getter's return type must be exactly the resolved type; a subtype or supertype
            // is reported.
            if (crf.getter.getReturnType() != crf.type) {
                listener.descriptionErrorOccurred(new CMPException(
                    sm.get("INVALID_PRIMKEY_FIELD", crf.name, crf.type.getName())));
            }
            methodName = "set" + Utils.capitalize(fieldName);
            try {
                Class[] params = new Class[] { crf.type };
                crf.setter = ejbClass.getMethod(methodName, params);
                checkAccessorMethod(crf.setter, listener);
            }
            catch (NoSuchMethodException ex) {
            }
        }
        // A foreign key is stored on this side only when the opposite end is single-valued and the
        // relation needs no join table. The opposite end must map columns, or this field is
        // declared and this end maps none. Its column fields are named with the prefix
        // fkey_<field>_.
        if (opsite.isOne() && !role.getRelation().needJoins() &&
            (opsite.hasCMRFieldMapping() ||
             (crf.specified && !role.hasCMRFieldMapping()))) {
            // The crf is defined and has no cmr field mapping
            // or the other end have a cmr field mapping.
            String fkeyPrefix = "fkey_" + crf.name + "_";
            crf.fkey = new ForeignKey(opsite, fkeyPrefix);
            checkOverlappedForeignKey(crf.fkey, listener);
        }

        // Add this relation to lists.

        role.setCMRField(crf);

        CMRField[] tmpFields = cmrFields;
        cmrFields = new CMRField[tmpFields.length + 1];
        System.arraycopy(tmpFields, 0, cmrFields, 0, tmpFields.length);
        cmrFields[cmrFields.length - 1] = crf;
    }

    private void checkOverlappedForeignKey(ForeignKey key, CMPExceptionListener listener)
    throws CMPException
    {
        int overlapped = 0;

        // Each foreign key column that equals a CMP field's column is a shared column. If the
        // types differ, it is reported. If the CMP field is a key field, the foreign key field
        // takes its name. Otherwise the two are linked both ways through overlap.
        for (CMPField f : key.cmpFields) {
            if (f.column != null)
                for (CMPField f2 : cmpFields) {
                    if (f.column.equals(f2.column))
                        if (f.type != f2.type) {
                            // Not the same type.
                            listener.descriptionErrorOccurred(new CMPException(
                                "The foreign key field is overlapped with a CMP field but the field type is different"));
                        }
                        else if (pkey.getKeyField(f2.name) != null) {
                            overlapped++;
                            f.name = f2.name;  // the key field name is overlapped.
                        }
                        else {
                            f.name = f2.name;
                            f.overlap = f2;
                            f2.overlap = f;    // the cmp field name is overlapped.
                        }
                }
        }
        // All or none of the foreign key columns may coincide with key columns. For example, 2 of
        // 2 gives overlapped = true, 0 gives false, and 1 of 2 is reported, leaving the flag
        // unchanged.
        if (overlapped == 0)
            key.overlapped = false;
        else if (overlapped == key.cmpFields.length)
            key.overlapped = true;
        else {
            listener.descriptionErrorOccurred(new CMPException(
                "The foreign key fields are partially overlapped with primary key fields"));
        }
    }

    public void populateRuntimeInformation(ClassLoader loader)
    throws ClassNotFoundException, NoSuchFieldException
    {
        if (pkey.isCompound)
            pkey.type = loader.loadClass(model.getPrimaryKeyImpl());

        if (isCMP20) {
            cmpClass = loader.loadClass(model.getCMPStateImpl());
            for (CMPField f : cmpFields) {
                // Only specified fields are bound, so the hidden generated key gets no state
                // field. A missing generated field throws NoSuchFieldException rather than being
                // reported.
                if (f.specified) {
                    f.field = cmpClass.getField(f.getStateFieldName());
                    f.flagField = cmpClass.getField(f.getFlagFieldName());
                    if (f.depFields != null)
                        setFlagField(f.depFields, f.flagField);
                }
            }
            for (CMRField crf : cmrFields) {
                crf.field = cmpClass.getField(crf.getStateFieldName());
                crf.flagField = cmpClass.getField(crf.getFlagFieldName());
                if (crf.fkey != null) {
                    for (CMPField ef : crf.fkey.cmpFields) {
                        ef.field = cmpClass.getField(ef.getStateFieldName());
                        // Foreign key column fields have their own state field, but share the
                        // relationship field's flag.
                        ef.flagField = crf.flagField;
                    }
                }
            }
        }
        else if (CMPState.class.isAssignableFrom(ejbClass)) {
            // This is a CMP bean using CMPState as container's
            // helper class for state field.
            for (CMPField f : cmpFields) {
                if (f.specified) {
                    // For CMP 1.x beans built on CMPState, state lives in the bean's own field of
                    // the same name, with a flag field beside it. Other 1.x beans get no bindings
                    // at all.
                    f.field = ejbClass.getField(f.getName());
                    f.flagField = ejbClass.getField(f.getFlagFieldName());
                    if (f.depFields != null)
                        setFlagField(f.depFields, f.flagField);
                }
            }
        }
    }

    /**
     * Walks the whole dependent tree depth-first, giving every level the same flag field.
     */
    private void setFlagField(CMPField[] fields, Field f) {
        for (CMPField cf : fields) {
            cf.flagField = f;
            if (cf.depFields != null)
                setFlagField(cf.depFields, f);
        }
    }

    private void checkAccessorMethod(Method m, CMPExceptionListener listener)
    throws CMPException
    {
        int mod = m.getModifiers();
        // Accessors must be both public and abstract, because the container supplies their bodies.
        if (!Modifier.isPublic(mod) || !Modifier.isAbstract(mod)) {
            listener.descriptionErrorOccurred(new CMPException(
                sm.get("BAD_ACCESSOR_MODIFIERS", m.getName(), m.getDeclaringClass().getName())));
        }
    }

    public CMPField getCMPField(String name) {
        // Linear search that skips unspecified fields and returns the first name match, or null.
        for (CMPField f : cmpFields)
            if (f.specified && f.name.equals(name))
                return f;
        return null;
    }

    public CMRField getCMRField(String name) {
        // Hidden reverse fields are unspecified, so this never returns them.
        for (CMRField f : cmrFields)
            if (f.specified && f.name.equals(name))
                return f;
        return null;
    }
}
