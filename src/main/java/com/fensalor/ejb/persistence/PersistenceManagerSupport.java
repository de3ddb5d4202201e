/*
 * Implements the container side of container-managed entity persistence, leaving row storage,
 * joins, foreign-key lookups and key generation to subclasses through abstract methods. init
 * copies the bean's abstract schema into fields and decides whether loading is lazy, and it must
 * run before any other method. The ejb* callbacks call the abstract storage methods and keep two
 * kinds of bookkeeping on CMPState beans: a status for the whole instance and a byte flag per
 * field (0 not loaded, 1 loaded, 2 changed since the last store). Relationship fields are read and
 * written through getCmrValue and setCmrValue, which update both ends of a relationship. They
 * reach other beans through Component preInvoke/postInvoke wrappers, and ejbRemove unlinks every
 * relationship before cascading removals.
 */
package com.fensalor.ejb.persistence;

import com.fensalor.deploy.runtime.EJBRelationRole;
import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.ejb.container.Component;
import com.fensalor.ejb.container.Context;
import com.fensalor.ejb.container.EJBInvocation;
import com.fensalor.ejb.container.EJBLocalObjectImpl;
import com.fensalor.ejb.container.EntityContainer;
import com.fensalor.ejb.container.MethodDesc;
import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.server.VMOptions;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

/**
 * Provides an abstract implementation of the <code>PersistenceManager</code>
 * interface.
 */
public abstract class PersistenceManagerSupport implements PersistenceManager {
    /**
     * The entity container.
     */
    protected EntityContainer container;

    /**
     * The entity bean model.
     */
    protected EntityBeanModel model;

    /**
     * Copied from the abstract schema in init and read by the methods below. The callbacks iterate
     * cmpFields, cmrFields and roles in full, so each must be an array (possibly empty) once init
     * has run.
     */
    protected boolean isCMP20;
    protected Class ejbClass;
    protected Class cmpClass;
    protected PrimaryKey pkey;
    protected CMPField[] cmpFields;
    protected CMPField[] cmpNoPkFields;
    protected EJBRelationRole[] roles;
    protected CMRField[] cmrFields;

    /**
     * Method descriptors passed to Component.preInvoke when this class works on a bean instance
     * that is reached through its Component; internalRemove is used only for cascaded removal.
     */
    private MethodDesc internal;
    private MethodDesc internalRemove;
    /**
     * True only for writable CMP 2.0 beans outside strict mode when the EJB service enables it;
     * when false, ejbLoad reads all state at once.
     */
    private boolean lazyLoad;

    @Override
    public void init(EntityContainer container) throws Exception {
        this.container = container;
        this.model = (EntityBeanModel)container.getEJBModel();
        assert model.isCMP();
        AbstractSchema schema = model.getAbstractSchema();
        isCMP20 = schema.isCMP20;
        ejbClass = schema.ejbClass;
        cmpClass = schema.cmpClass;
        pkey = schema.pkey;
        cmpFields = schema.cmpFields;
        cmpNoPkFields = schema.cmpNoPkFields;
        roles = schema.roles;
        cmrFields = schema.cmrFields;
        internal = MethodDesc.getInternal();
        internalRemove = MethodDesc.getInternalRemove();
        // Lazy loading needs the per-field flags that only CMP 2.0 beans carry, and read-only
        // beans never change after loading, so both of those cases load eagerly.
        if (isCMP20 && !container.isReadOnly()) {
            if (VMOptions.strict()) {
                lazyLoad = false;   // Always eager loading in strict mode.
            }
            else {
                lazyLoad = container.getEJBManager()
                    .getEJBService().getEnableCMP20LazyLoad();
            }
        }
        else {
            lazyLoad = false;   // Always eager loading for CMP1.1 and read-only beans.
        }
    }

    /**
     * Holds nothing that needs releasing here; subclasses that keep resources can override it.
     */
    @Override
    public void destroy() {
    }

    /**
     * Searches linearly by name among specified fields only, returning the first match. It returns
     * null for unknown or unspecified names, and callers turn that null into
     * IllegalArgumentException.
     */
    protected CMPField getCMPField(String name) {
        for (CMPField cf : cmpFields) {
            if (cf.specified && cf.name.equals(name)) {
                return cf;
            }
        }
        return null;
    }

    /**
     * Climbs parent links to the top-level field, then compares it by identity with the primary
     * key fields. A sub-field whose parent is a key field therefore counts as a key field.
     */
    protected boolean isPkField(CMPField cf) {
        while (cf.parent != null) {
            cf = cf.parent;
        }
        for (CMPField pk : pkey.cmpFields) {
            if (cf == pk) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same lookup as getCMPField, but over relationship fields.
     */
    protected CMRField getCMRField(String name) {
        for (CMRField cf : cmrFields) {
            if (cf.specified && cf.name.equals(name)) {
                return cf;
            }
        }
        return null;
    }

    //
    // Methods for entity bean primary key.
    //

    @Override
    public Object getPrimaryKey(EntityBean eb) throws EJBException {
        // With autoGenerate, each call yields a fresh key from generateUniqueKey and writes it
        // into the first key field when that field is specified; otherwise the key is assembled
        // from the bean's key fields. Runtime exceptions pass through unchanged and checked ones
        // are wrapped in EJBException.
        Object key = null;
        try {
            if (pkey.autoGenerate) {
                key = generateUniqueKey();
                if (pkey.cmpFields[0].specified) { // Fill in to key-field.
                    pkey.cmpFields[0].set(eb, key);
                }
            }
            else {
                key = pkey.getKeyObject(eb);
            }
            return key;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new EJBException(ex);
        }
    }

    protected abstract Object generateUniqueKey();

    //
    // Entity bean callback methods.
    //

    @Override
    public void ejbReset(EntityBean eb) throws EJBException {
        // CMPState beans clear themselves and get status RESET, the only status in which
        // setPrimaryKeyField lets key fields be written. Other beans have each reflected field set
        // back to its default.
        if (eb instanceof CMPState) {
            CMPState state = (CMPState)eb;
            state.__CMP_reset();
            state.__CMP_setStatus(CMPState.RESET);
        }
        else {
            try {
                for (CMPField cf : cmpFields) {
                    if (cf.field != null) {
                        resetField(eb, cf.field);
                    }
                }
            }
            catch (IllegalAccessException ex) {
                throw new EJBException("Field is not accessible.", ex);
            }
            // Only CMP 1.1 beans without relationships are expected to reach this branch.
            assert !isCMP20 && cmrFields.length == 0;
        }
    }

    /**
     * Gives each field the value a freshly constructed object would hold: false or zero for
     * primitives and null for references.
     */
    private void resetField(Object o, Field f) throws IllegalAccessException {
        Class type = f.getType();
        if (type.isPrimitive()) {
            if (type == Boolean.TYPE) {
                f.setBoolean(o, false);
            }
            else if (type == Byte.TYPE) {
                f.setByte(o, (byte)0);
            }
            else if (type == Short.TYPE) {
                f.setShort(o, (short)0);
            }
            else if (type == Character.TYPE) {
                f.setChar(o, (char)0);
            }
            else if (type == Integer.TYPE) {
                f.setInt(o, 0);
            }
            else if (type == Long.TYPE) {
                f.setLong(o, 0);
            }
            else if (type == Float.TYPE) {
                f.setFloat(o, 0);
            }
            else if (type == Double.TYPE) {
                f.setDouble(o, 0);
            }
        }
        else {
            f.set(o, null);
        }
    }

    @Override
    public void getCmpField(CMPState state, String name) {
        // An unknown name fails here. Otherwise the field's whole load unit is loaded, so sibling
        // fields in the same unit become readable too.
        CMPField cf = getCMPField(name);
        if (cf == null) {
            throw new IllegalArgumentException("Invalid cmp-field: " + name);
        }
        lazyLoadEJBState((EntityBean)state, cf.loadUnit);
    }

    /**
     * The name is not consulted; only the status decides. Example: RESET (inside ejbCreate) stays
     * RESET, CLEAN becomes DIRTY, and REMOVED or READ_ONLY throws.
     */
    @Override
    public void setCmpField(CMPState state, String name) {
        // Status values used in this class: RESET after ejbReset, CLEAN after create, load or
        // store, DIRTY after a change, and REMOVED after ejbRemove. READ_ONLY marks a read-only
        // instance and is only checked, never set, here.
        int status = state.__CMP_getStatus();
        if (status == CMPState.REMOVED) {
            throw new IllegalStateException("Illegal access EJB persistent state");
        }
        if (status == CMPState.READ_ONLY) {
            throw new IllegalStateException("Cannot change a readonly entity bean's container managed field.");
        }
        // Only the first change moves CLEAN to DIRTY; DIRTY stays as it is.
        if (status == CMPState.CLEAN) {
            state.__CMP_setStatus(CMPState.DIRTY);
        }
    }

    /**
     * Meant for a change to a cmp field that also serves as a column of a non-overlapped foreign
     * key. Every relationship whose key uses that field loses its cached object and gets flag 2,
     * so the next getCmrValue resolves it again from the key fields. The break stops scanning that
     * relationship's key after the first match.
     */
    protected void clearCachedForeignObjects(CMPState state, CMPField field) {
        try {
            for (CMRField cmrField : cmrFields) {
                if (cmrField.fkey != null && !cmrField.fkey.overlapped) {
                    for (CMPField cmpField : cmrField.fkey.cmpFields) {
                        if (cmpField.overlap == field) {
                            cmrField.set(state, null);
                            cmrField.setFlag(state, (byte)2);
                            break;
                        }
                    }
                }
            }
        }
        catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        }
    }

    @Override
    public void setPrimaryKeyField(CMPState state, String name) {
        // Checked before a key field is written. For example, a write after ejbCreate finds CLEAN
        // and throws.
        int status = state.__CMP_getStatus();
        if (status == CMPState.REMOVED) {
            throw new IllegalStateException("Illegal access EJB persistent state");
        }
        // Key fields may change only in status RESET, between ejbReset and the end of ejbCreate.
        if (status != CMPState.RESET) {
            throw new IllegalStateException("Cannot change primary key field after ejbCreate already called.");
        }
    }

    @Override
    public void ejbCreate(Object key, EntityBean eb)
            throws CreateException, EJBException {
        // Storage runs first. If it throws, flags and status are untouched and the instance stays
        // RESET.
        createEJBState(key, eb);
        if (eb instanceof CMPState) {
            // Set field flags to loaded.
            try {
                for (CMPField cf : cmpFields) {
                    cf.setFlag(eb, (byte)1);
                }
                for (CMRField cmrField : cmrFields) {
                    cmrField.setFlag(eb, (byte)1);
                }
            }
            catch (IllegalAccessException ex) {
                throw new EJBException(ex);
            }
            ((CMPState)eb).__CMP_setStatus(CMPState.CLEAN);
        }
    }

    @Override
    public void ejbLoad(Object key, EntityBean eb) throws EJBException {
        // CMPState beans get per-field bookkeeping; other beans are simply loaded in full.
        if (eb instanceof CMPState) {
            int flag;
            // Lazy mode reads nothing now. Flag 0 makes the first access of each load unit call
            // lazyLoadEJBState.
            if (lazyLoad) {
                flag = 0;
            }
            else {
                loadEJBState(key, eb, false, null);
                flag = 1;
            }
            // Set field and cmr field flags.
            try {
                for (CMPField cf : cmpFields) {
                    cf.setFlag(eb, (byte)flag);
                }
                for (CMRField cmrField : cmrFields) {
                    // Cached relationship objects are dropped in both modes so they are resolved
                    // again from the freshly loaded state.
                    cmrField.field.set(eb, null);
                    cmrField.setFlag(eb, (byte)flag);
                }
            }
            catch (IllegalAccessException ex) {
                throw new EJBException(ex);
            }
            ((CMPState)eb).__CMP_setStatus(CMPState.CLEAN);
        }
        else {
            loadEJBState(key, eb, false, null);
        }
    }

    /**
     * Asks storage to load the named unit, then marks as loaded only those fields of the unit
     * whose flag is still 0, so flag 2 survives. Units are compared with ==, so fields match only
     * when they share the same String object.
     */
    private void lazyLoadEJBState(EntityBean eb, String loadUnit) {
        assert lazyLoad;
        // Load entity bean all not loaded fields.
        loadEJBState(((CMPState)eb).__CMP_getEntityContext().getPrimaryKey(),
                     eb, true, loadUnit);
        // Set all fields of load unit as loaded.
        try {
            for (CMPField cf : cmpFields) {
                if (cf.loadUnit == loadUnit) {
                    if (cf.getFlag(eb) == 0) {
                        cf.setFlag(eb, (byte)1);
                    }
                }
            }
            for (CMRField cr : cmrFields) {
                if (cr.loadUnit == loadUnit) {
                    if (cr.getFlag(eb) == 0) {
                        cr.setFlag(eb, (byte)1);
                    }
                }
            }
        }
        catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        }
    }

    @Override
    public void ejbStore(Object key, EntityBean eb) throws EJBException {
        if (eb instanceof CMPState) {
            // Passes updateFields true for CMPState beans. After a successful store, every flag 2
            // returns to 1 and the status becomes CLEAN, so a later store sees nothing changed.
            storeEJBState(key, eb, true);
            try {
                for (CMPField cf : cmpFields) {
                    if (cf.getFlag(eb) == 2) {
                        cf.setFlag(eb, (byte)1);
                    }
                }
                for (CMRField cmrField : cmrFields) {
                    if (cmrField.getFlag(eb) == 2) {
                        cmrField.setFlag(eb, (byte)1);
                    }
                }
            }
            catch (IllegalAccessException ex) {
                throw new EJBException(ex);
            }
            ((CMPState)eb).__CMP_setStatus(CMPState.CLEAN);
        }
        else {
            storeEJBState(key, eb, false);
        }
    }

    @Override
    public void ejbRemove(Object key, EntityBean eb) throws RemoveException {
        // Relationships are unlinked before the state is removed, because unlinking reads this
        // instance's CMR values and foreign keys and may cascade to other beans. Afterwards,
        // status REMOVED makes any further field access throw.
        unlinkRelationships(eb);
        // If unlinking throws, storage removal is skipped and the status is not set to REMOVED.
        removeEJBState(key);
        if (eb instanceof CMPState) {
            ((CMPState)eb).__CMP_setStatus(CMPState.REMOVED);
        }
    }

    //
    // Abstract methods for implementation.
    //

    protected abstract void createEJBState(Object key, EntityBean eb)
        throws CreateException, EJBException;
    protected abstract void loadEJBState(Object key, EntityBean eb,
        boolean lazyLoad, String loadUnit) throws EJBException;
    protected abstract void storeEJBState(Object key, EntityBean eb,
        boolean updateFields) throws EJBException;
    protected abstract void removeEJBState(Object key) throws RemoveException;

    /**
     * Join operations take the two roles and the primary keys of the two beans.
     */
    protected abstract void addJoin(EJBRelationRole leftRole, Object leftKey,
        EJBRelationRole rightRole, Object rightKey) throws EJBException;
    protected abstract boolean removeJoin(EJBRelationRole leftRole,
        Object leftKey, EJBRelationRole rightRole, Object rightKey)
        throws EJBException;
    protected abstract boolean hasJoin(EJBRelationRole leftRole, Object leftKey,
        EJBRelationRole rightRole, Object rightKey) throws EJBException;
    /**
     * Used by getCmrValue when a single-valued relationship has no foreign key on this side. It
     * gets the sink role and this bean's key, and returns the related bean's key or null.
     */
    protected abstract Object findByForeignKey(EJBRelationRole fromRole,
        Object entityPk) throws EJBException;
    protected abstract Set<EntityWrapper> findAllByForeignKey(EJBRelationRole fromRole,
        Object entityPk) throws EJBException;

    //
    // Methods for cmr field.
    //

    public final Component getComponent(EntityBean eb) {
        // Valid only for CMPState beans whose entity context is a container Context.
        return ((Context)(((CMPState)eb).__CMP_getEntityContext()))
            .getComponent();
    }

    /**
     * Caches the resolved component in the wrapper, so the container lookup happens at most once
     * per wrapper.
     */
    public final Component getComponent(EntityWrapper wrapper) {
        Component component = wrapper.getComponent();
        if (component == null) {
            Object pk = wrapper.getPrimaryKey();
            component = container.getComponent(pk);
            wrapper.setComponent(component);
        }
        return component;
    }

    @Override
    public Object getCmrField(EntityBean eb, String name)
            throws EJBException {
        // Single-valued results are Components and are handed to bean code as their local objects;
        // collections are returned as the CMRSet itself.
        CMRField cf = getCMRField(name);
        if (cf == null) {
            throw new IllegalArgumentException("Invalid cmr-field: " + name);
        }
        Object obj = getCmrValue(eb, cf);
        if (obj instanceof Component) {
            return ((Component)obj).getEJBLocalObject();
        }
        return obj;
    }

    protected Object getCmrValue(EntityBean eb, CMRField cmrField)
            throws EJBException {
        // Relationships are readable in statuses CLEAN, DIRTY and READ_ONLY, never before ejbCreate
        // completes or after ejbRemove.
        int status = ((CMPState)eb).__CMP_getStatus();
        if (status == CMPState.REMOVED) {
            throw new IllegalStateException("Illegal access EJB persistent state");
        }
        if (status == CMPState.RESET) {
            throw new IllegalStateException("Cannot get relationship field before entity instance created.");
        }
        try {
            // The sink role describes the other end: whether it holds one bean and which bean's
            // container owns it.
            EJBRelationRole role = cmrField.role;
            EJBRelationRole sinkRole = role.getSink();
            if (sinkRole.isOne()) {
                // Get single valued.
                Object cmr = cmrField.get(eb);
                if (cmr != null) {
                    return cmr;
                }
                // This local variable hides the field, so from here on container means the related
                // bean's container, not this one.
                EntityContainer container = (EntityContainer)
                    sinkRole.getSourceEJB().getContainer();
                Object key;
                if (cmrField.fkey != null) {
                    // CMR is represented by foreign key.
                    key = getForeignKey(eb, cmrField);
                }
                else {
                    // CMR is not mapped to a foreign key,
                    // pk of owner bean equals fk of sink ejb component.
                    // Need flush related container to look for same fk bean.
                    container.flushCache();
                    key = findByForeignKey(
                              sinkRole, ((CMPState)eb).__CMP_getEntityContext().getPrimaryKey());
                }
                // A null key is not cached, so the next call looks it up again.
                if (key == null) {
                    return null;
                }
                // With an overlapped key the related bean is looked up with findComponent. A
                // missing bean, or one that is being removed, gives null instead of an error.
                if (cmrField.fkey != null &&
                    cmrField.fkey.overlapped) {
                    try {
                        Component comp = container.findComponent(key);
                        if (isComponentRemoved(comp)) {
                            return null;
                        }
                        cmr = comp;
                    }
                    catch (FinderException ex) {
                        return null;
                    }
                }
                else {
                    // For non-overlapped keys the component is fetched by key without a removal
                    // check.
                    cmr = container.getComponent(key);
                }
                // Caching the object in the field lets later reads return it at once, until
                // ejbLoad or clearCachedForeignObjects clears it.
                cmrField.set(eb, cmr);
                return cmr;
            }
            else {
                // Get collection valued.
                CMRSet set = (CMRSet)cmrField.get(eb);
                // The set is created on first access and then cached in the field. In status
                // READ_ONLY it is made read-only.
                if (set == null) {
                    // CMRSet accept a Component as owner entity.
                    // So need let it to load owner bean itself.
                    set = new CMRSet(role, getComponent(eb));
                    if (status == CMPState.READ_ONLY) {
                        // Mark cmr set to readonly.
                        set.setReadOnly();
                    }
                    cmrField.set(eb, set);
                }
                return set;
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new EJBException(ex);
        }
    }

    /**
     * Also returns true when any invocation on the current call chain is a remove method on the
     * same component. Example: while A's removal unlinks a related bean B, resolving B's reference
     * back to A yields null instead of a dying bean.
     */
    private boolean isComponentRemoved(Component comp) {
        if (comp.isRemoved()) {
            return true;
        }
        Invocation inv = InvocationContext.currentInvocation();
        while (inv != null) {
            if (inv instanceof EJBInvocation) {
                EJBInvocation ejbInv = (EJBInvocation)inv;
                if (comp.equals(ejbInv.component) &&
                    ejbInv.method.isRemove()) {
                    return true;
                }
            }
            inv = inv.getPrevious();
        }
        return false;
    }

    /**
     * Runs the instance-level getCmrValue on another bean of this container. postInvoke receives
     * any failure and may replace or clear it; what remains is rethrown unchanged if unchecked, or
     * wrapped in EJBException. The other Component wrappers below follow the same pattern.
     */
    protected Object getCmrValue(Component comp, CMRField cf)
            throws EJBException {
        assert comp.getContainer() == container;
        Throwable failure = null;
        Object result = null;
        try {
            EntityBean eb = (EntityBean)comp.preInvoke(internal).getEJB();
            result = getCmrValue(eb, cf);
        }
        catch (Throwable t) {
            failure = t;
        }
        finally {
            failure = comp.postInvoke(failure);
        }
        if (failure != null) {
            if (failure instanceof RuntimeException) {
                throw (RuntimeException)failure;
            }
            if (failure instanceof Error) {
                throw (Error)failure;
            }
            throw new EJBException((Exception)failure);
        }
        return result;
    }

    /**
     * Returns the cached collection without creating one. It returns null for a missing,
     * unspecified or single-valued field, and also when no set has been cached yet.
     */
    protected CMRSet getInternalCmrSet(Component comp, CMRField cf)
            throws EJBException {
        if (cf == null || !cf.specified) {
            return null;
        }
        if (cf.isSingleValued()) {
            return null;    // Represent single cmr field.
        }
        Throwable failure = null;
        CMRSet result = null;
        try {
            EntityBean eb = (EntityBean)comp.preInvoke(internal).getEJB();
            result = (CMRSet)cf.get(eb);
        }
        catch (Throwable t) {
            failure = t;
        }
        finally {
            failure = comp.postInvoke(failure);
        }
        if (failure != null) {
            if (failure instanceof RuntimeException) {
                throw (RuntimeException)failure;
            }
            if (failure instanceof Error) {
                throw (Error)failure;
            }
            throw new EJBException((Exception)failure);
        }
        return result;
    }

    // Get related foreign key object from foreign key fields
    protected Object getForeignKey(EntityBean eb, CMRField cmrField)
            throws EJBException {
        try {
            if (cmrField.getFlag(eb) == 0) {
                lazyLoadEJBState(eb, cmrField.loadUnit);
            }
        }
        catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        }
        return cmrField.fkey.getKeyObject(eb);
    }

    /**
     * Component wrapper for getForeignKey, with the same failure handling as getCmrValue.
     */
    protected Object getForeignKey(Component comp, CMRField cf)
            throws EJBException {
        assert comp.getContainer() == container;
        Throwable failure = null;
        Object result = null;
        try {
            EntityBean eb = (EntityBean)comp.preInvoke(internal).getEJB();
            result = getForeignKey(eb, cf);
        }
        catch (Throwable t) {
            failure = t;
        }
        finally {
            failure = comp.postInvoke(failure);
        }
        if (failure != null) {
            if (failure instanceof RuntimeException) {
                throw (RuntimeException)failure;
            }
            if (failure instanceof Error) {
                throw (Error)failure;
            }
            throw new EJBException((Exception)failure);
        }
        return result;
    }

    @Override
    public boolean setCmrField(EntityBean eb, String name, Object cmr)
            throws EJBException {
        // The local object is cast to EJBLocalObjectImpl to reach its Component, and forceSet is
        // false for calls from bean code.
        CMRField cf = getCMRField(name);
        if (cf == null) {
            throw new IllegalArgumentException("Invalid cmr-field: " + name);
        }
        if (cmr instanceof EJBLocalObject) {
            cmr = ((EJBLocalObjectImpl)cmr).getComponent();
        }
        return setCmrValue(eb, cf, cmr, false);
    }

    /**
     * @param eb EJB instance.
     * @param cf CMR field descriptor.
     * @param cmr CMR valued object, Component(single) or Collection(collection).
     * @param forceSet Force set CMR value, ignore the overlapped foreign key error.
     *        Always be true if set CMR value in ejbRemove(): unlinkRelationships().
     */
    protected boolean setCmrValue(EntityBean eb, CMRField cf, Object cmr,
            boolean forceSet) throws EJBException {
        // Writable only in CLEAN or DIRTY status.
        int status = ((CMPState)eb).__CMP_getStatus();
        if (status == CMPState.REMOVED) {
            throw new IllegalStateException("Illegal access EJB persistent state");
        }
        if (status == CMPState.RESET) {
            throw new IllegalStateException("Cannot set relationship field before entity instance created.");
        }
        if (status == CMPState.READ_ONLY) {
            throw new IllegalStateException("Cannot change a readonly entity bean's relationship field.");
        }
        EJBRelationRole role = cf.role;
        EJBRelationRole sinkRole = role.getSink();
        CMRField sinkField = sinkRole.getCMRField();
        PersistenceManagerSupport relatedPM = (PersistenceManagerSupport)
            ((EntityContainer)sinkRole.getSourceEJB().getContainer())
                .getPersistenceManager();
        if (sinkRole.isOne()) {
            // Sink is single valued.
            Component compTar = getComponent(eb);
            // Reading the old value may load state or look up the related bean.
            Component compOld = (Component)getCmrValue(eb, cf);
            Component compNew = (Component)cmr;
            if (compNew != null && compNew.isRemoved()) {
                throw new IllegalArgumentException(
                    "Entity bean has been removed.");
            }
            // Example: old key K1 and new key K1 gives false, and old null with new null gives
            // false. No side is touched in either case.
            if (compOld != null) {
                if (compNew != null && compNew.getKey().equals(compOld.getKey())) {
                    // Same value, no change.
                    return false;
                }
            }
            else if (compNew == null) {
                return false;
            }
            // An overlapped key's columns belong to cmp fields, so bean code cannot change it
            // through the relationship. unlinkRelationships passes forceSet true, and setCmrSV
            // still allows clearing to null.
            if (!forceSet) {
                // Filter some set.
                if (cf.fkey != null && cf.fkey.overlapped) {
                    throw new EJBException("Cannot set CMR field because the foreign key is overlapped");
                }
            }
            // Update reference to sink CMR field.
            if (role.isOne()) {
                // self is 1, set concerned's 0..1 to null.
                if (compOld != null) {
                    // Set previous related object.
                    relatedPM.setCmrSV(compOld, sinkField, null);
                }
                if (compNew != null) {
                    // Set new related object.
                    Component tmpComp = (Component)relatedPM
                        .getCmrValue(compNew, sinkField);
                    if (tmpComp != null) {
                        // The related object has already been set to other,
                        // set it to null.
                        setCmrSV(tmpComp, cf, null);
                    }
                    relatedPM.setCmrSV(compNew, sinkField, compTar);
                }
            }
            else {
                // self is N, don't influence the concerned's 0..N.
                // Remove from collection if sink is not null and
                // set to other if sink is collection.
                if (sinkField != null) {
                    CMRSet compSet;
                    if (compOld != null) {
                        compSet = (CMRSet)relatedPM.getCmrValue(compOld, sinkField);
                        compSet.doRemove(compTar);
                    }
                    if (compNew != null) {
                        compSet = (CMRSet)relatedPM.getCmrValue(compNew, sinkField);
                        compSet.doAdd(compTar);
                    }
                }
            }
            // Set cmr to current(self) valued.
            setCmrSV(eb, cf, compNew);
            return true;
        }
        else {
            // Sink is collection valued.
            if (cmr == null) {
                throw new IllegalArgumentException("The collection valued field cannot be set to null");
            }
            // The cached CMRSet is refilled in place, so references held to it stay valid.
            Collection origc = (Collection)getCmrValue(eb, cf);
            Collection targc = (Collection)cmr;
            // Make sure has changed.
            if (origc == targc) {
                return false;
            }
            // Remove all items from original.
            origc.clear();
            // Add all of items to original collection.
            boolean changed = origc.addAll(targc);
            return changed;
        }
    }

    /**
     * Component wrapper for setCmrValue, with the same failure handling as getCmrValue.
     */
    protected boolean setCmrValue(Component comp, CMRField cf, Object cmr,
            boolean forceSet) throws EJBException {
        assert comp.getContainer() == container;
        Throwable failure = null;
        boolean result = false;
        try {
            EntityBean eb = (EntityBean)comp.preInvoke(internal).getEJB();
            result = setCmrValue(eb, cf, cmr, forceSet);
        }
        catch (Throwable t) {
            failure = t;
        }
        finally {
            failure = comp.postInvoke(failure);
        }
        if (failure != null) {
            if (failure instanceof RuntimeException) {
                throw (RuntimeException)failure;
            }
            if (failure instanceof Error) {
                throw (Error)failure;
            }
            throw new EJBException((Exception)failure);
        }
        return result;
    }

    // Set a single valued CMR field and it's foreign key object.
    private void setCmrSV(EntityBean eb, CMRField cmrField, Component cmr)
            throws EJBException {
        try {
            // Update single valued CMR field.
            ForeignKey fkey = cmrField.fkey;
            // An overlapped key can be pointed only at a bean whose key already matches the key
            // fields, or set to null.
            if (fkey != null && fkey.overlapped &&
                cmr != null && !fkey.getKeyObject(eb).equals(cmr.getKey())) {
                throw new EJBException("Cannot set CMR field because the foreign key is overlapped");
            }
            // Only this side is written here; callers update the other end.
            cmrField.set(eb, cmr);
            // For a non-overlapped key, the key fields are written and the CMR field and each
            // overlapped CMP field get flag 2. A clean instance becomes dirty, so ejbStore writes
            // the change.
            if (fkey != null && !fkey.overlapped) {
                fkey.setKeyObject(eb, cmr == null ? null : cmr.getKey());
                // Mark the cmr field and the cmp fields involved with
                // the foreign key as dirty.
                cmrField.setFlag(eb, (byte)2);
                for (CMPField cf : fkey.cmpFields) {
                    if (cf.overlap != null) {
                        cf.overlap.setFlag(eb, (byte)2);
                    }
                }
                // Set entity bean user managed state to dirty.
                CMPState state = (CMPState)eb;
                if (state.__CMP_getStatus() == CMPState.CLEAN) {
                    state.__CMP_setStatus(CMPState.DIRTY);
                }
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new EJBException(ex);
        }
    }

    /**
     * Component wrapper for setCmrSV on another bean of this container.
     */
    private void setCmrSV(Component comp, CMRField cf, Component cmr)
            throws EJBException {
        assert comp.getContainer() == container;
        Throwable failure = null;
        try {
            EntityBean eb = (EntityBean)comp.preInvoke(internal).getEJB();
            setCmrSV(eb, cf, cmr);
        }
        catch (Throwable t) {
            failure = t;
        }
        finally {
            failure = comp.postInvoke(failure);
        }
        if (failure != null) {
            if (failure instanceof RuntimeException) {
                throw (RuntimeException)failure;
            }
            if (failure instanceof Error) {
                throw (Error)failure;
            }
            throw new EJBException((Exception)failure);
        }
    }

    // Unmap all relationships mapped for this instance.
    // Related objects will be removed if sink has cascadeDelete.
    protected void unlinkRelationships(EntityBean eb)
            throws RemoveException, EJBException {
        // Cascade targets are collected first and removed only after every relationship has been
        // unlinked and the cache flushed. By the time their own ejbRemove runs, they are already
        // detached from this bean.
        ArrayList<Component> cascadeGuys = new ArrayList<Component>();
        for (EJBRelationRole role : roles) {
            EJBRelationRole sinkRole = role.getSink();
            CMRField cmrField = role.getCMRField();
            CMRSet compSet;
            if (sinkRole.isOne()) {
                Component compOld = (Component)getCmrValue(eb, cmrField);
                if (compOld != null) {
                    // Set <eb, compOld> to null.
                    setCmrValue(eb, cmrField, null, true);
                    if (sinkRole.getCascadeDelete()) {
                        cascadeGuys.add(compOld);
                    }
                }
            }
            else {
                // A role without a relationship field on this side gets a temporary CMRSet, so its
                // related beans can still be found and detached.
                if (cmrField != null) {
                    compSet = (CMRSet)getCmrValue(eb, cmrField);
                }
                else {
                    // Get internal collection.
                    Component comp = getComponent(eb);
                    compSet = new CMRSet(role, comp);
                }
                Iterator itor = compSet.components();
                while (itor.hasNext()) {
                    // Uses internal iterator to remove.
                    Component compTmp = (Component)itor.next();
                    itor.remove();
                    if (sinkRole.getCascadeDelete()) {
                        cascadeGuys.add(compTmp);
                    }
                }
            }
        }
        container.flushCache();
        // Handle cascade delete.
        for (Component comp : cascadeGuys) {
            removeComponent(comp);
        }
    }

    /**
     * Uses internalRemove, so isComponentRemoved sees this component on the invocation chain while
     * its own relationships are unlinked. A RemoveException passes through unchanged; other
     * checked failures are wrapped.
     */
    private void removeComponent(Component comp)
            throws RemoveException, EJBException {
        Throwable failure = null;
        try {
            EntityBean eb = (EntityBean)comp.preInvoke(internalRemove).getEJB();
            eb.ejbRemove();
        }
        catch (Throwable t) {
            failure = t;
        }
        finally {
            failure = comp.postInvoke(failure);
        }
        if (failure != null) {
            if (failure instanceof RemoveException) {
                throw (RemoveException)failure;
            }
            if (failure instanceof RuntimeException) {
                throw (RuntimeException)failure;
            }
            if (failure instanceof Error) {
                throw (Error)failure;
            }
            throw new EJBException((Exception)failure);
        }
    }
}
