/*
 * Holds an entity bean's deployment data and its container-specific persistence settings, and
 * exposes runtime counters as MBean attributes. readXml parses the standard entity element around
 * the shared readXml_1 and readXml_2 sections, including the persistence type, CMP version,
 * cmp-fields and queries. readConfig parses the optional cmp/jdbc block, and writeConfig writes it
 * back only when the bean is CMP. Because readConfig uses isCMP20 to decide whether finder entries
 * are kept, readXml must run first. Each statistics getter reads EntityBeanStats from getStats and
 * reports 0 when none exist.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.ejb.container.EntityBeanStats;
import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.Doctype;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Entity bean deployment descriptor.
 */
public class EntityBeanModel extends EJBModel implements EntityBeanModelMBean {

    /**
     * BMP.
     */
    public static final String BMP = "Bean";
    
    /**
     * CMP.
     */
    public static final String CMP = "Container";
    
    /**
     * CMP 1.x.
     */
    public static final String CMP1_VERSION = "1.x";
    
    /**
     * CMP 2.x.
     */
    public static final String CMP2_VERSION = "2.x";

    /**
     * The method-intf names that EJBMethod reads, indexed by its *_INTF constants.
     */
    private static final String[] METHOD_INTFS =
        { null, "Home", "Remote", "LocalHome", "Local", "ServiceEndpoint" };

    /**
     * Class name read from prim-key-class.
     */
    private String primKeyClass = null;
    
    private boolean reentrant = false;
    
    /**
     * True only when persistence-type equals "Container" ignoring case; any other value means
     * bean-managed persistence.
     */
    private boolean isCMP = false;
    
    /**
     * Set only for CMP beans; it decides whether readConfig keeps finder configurations.
     */
    private boolean isCMP20 = false;

    /**
     * Read only for CMP beans whose descriptor is not an EJB 1.1 one; stays null otherwise.
     */
    private String abstractSchemaName = null;

    /**
     * Starts as an empty array, so callers can iterate it without a null check.
     */
    private String[] cmpFields = new String[0];

    /**
     * readConfig adds field-to-column pairs here and never clears it, so a second readConfig adds
     * to the earlier entries.
     */
    private FieldMap fieldMap = new FieldMap();

    private LoadUnit[] loadUnits = new LoadUnit[0];
    
    private String primKeyField = null;

    private EJBQuery[] queries = new EJBQuery[0];
    
    private String tableName = null;
    
    private boolean autoCreateTable = false;
    
    private boolean autoDropTable = false;
    
    private boolean autoGenerateKey = false;
    
    /**
     * Stays empty for CMP 2.x beans, because readConfig skips their finder elements.
     */
    private FinderConfig[] finders = new FinderConfig[0];
    
    private String isModifiedMethodName = null;
    
    /**
     * Never read from XML; only setAbstractSchema changes it.
     */
    private AbstractSchema schema = null;

    /**
     * Builds an empty model whose descriptor data is filled in later.
     */
    public EntityBeanModel(EJBModule module) {
        super(module);
    }

    /**
     * Parses the entity element right away through readXml.
     */
    public EntityBeanModel(EJBModule module, XmlReader r) throws IOException, ScanException {
        super(module);
        readXml(r);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getJ2eeType() {
        return "EntityBean";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType() {
        return "Entity";
    }
    
    /**
     * Returns the primary key class.
     */
    public String getPrimaryKeyClass() {
        return primKeyClass;
    }

    /**
     * Returns the implementation name of the primary key class.
     */
    public String getPrimaryKeyImpl() {
        // The name comes from getImplName with the "_CMPPKImpl" suffix.
        return getImplName("_CMPPKImpl");
    }

    /**
     * Returns whether this entity bean is reentrant.
     */
    public boolean isReentrant() {
        return reentrant;
    }
    
    /**
     * Returns whether this entity bean is container-managed persistence.
     */
    public boolean isCMP() {
        return isCMP;
    }
    
    /**
     * Returns whether this entity bean is EJB 2.0 container-managed persistence.
     */
    public boolean isCMP20() {
        return isCMP20;
    }
    
    /**
     * Returns the entity abstract schema name.
     */
    public String getAbstractSchemaName() {
        return abstractSchemaName;
    }
    
    /**
     * Returns the names of container-managed fields.
     */
    public String[] getCMPFields() {
        return cmpFields;
    }

    /**
     * Returns the fields mapping for this CMP entity.
     */
    public FieldMap getFieldMap() {
        return fieldMap;
    }
    
    /**
     * Returns the unit load group description.
     */
    public LoadUnit[] getLoadUnits() {
        return loadUnits;
    }
    
    /**
     * Returns the field mapping to the primary key.
     */
    public String getPrimaryKeyField() {
        return primKeyField;
    }
    
    /**
     * Returns the query description.
     */
    public EJBQuery[] getQueries() {
        return queries;
    }

    /**
     * Returns the abstract schema.
     */
    public AbstractSchema getAbstractSchema() {
        return schema;
    }

    /**
     * Sets the abstract schema.
     */
    public void setAbstractSchema(AbstractSchema schema) {
        this.schema = schema;
    }

    /**
     * Returns the table name.
     */
    public String getTableName() {
        return tableName;
    }
    
    /**
     * Returns whether the table should be automatically created.
     */
    public boolean getAutoCreateTable() {
        return autoCreateTable;
    }
    
    /**
     * Returns whether the table should be automatically dropped.
     */
    public boolean getAutoDropTable() {
        return autoDropTable;
    }
    
    /**
     * Returns whether the table key should be automatically generated.
     */
    public boolean getAutoGenerateKey() {
        return autoGenerateKey;
    }
    
    /**
     * Returns the FinderConfig.
     */
    public FinderConfig[] getFinders() {
        return finders;
    }
    
    /**
     * Returns the number of entities which are ready for use.
     */
    @Override
    public long getReadyCount() {
        // getStats may return null. In that case this and every other counter below returns 0.
        // Gauge-style values use getCurrent, while event counts use getCount.
        EntityBeanStats stats = (EntityBeanStats) getStats();
        return stats == null ? 0 : stats.getReadyCount().getCurrent();
    }
    
    /**
     * Returns the number of entities which are pooled.
     */
    @Override
    public long getPooledCount() {
        EntityBeanStats stats = (EntityBeanStats) getStats();
        return stats == null ? 0 : stats.getPooledCount().getCurrent();
    }

    /**
     * Returns the number of cache hits.
     */
    @Override
    public long getCacheHitCount() {
        EntityBeanStats stats = (EntityBeanStats) getStats();
        return stats == null ? 0 : stats.getCacheHitCount().getCount();
    }
    
    /**
     * Returns the number of cache misses.
     */
    @Override
    public long getCacheMissCount() {
        EntityBeanStats stats = (EntityBeanStats) getStats();
        return stats == null ? 0 : stats.getCacheMissCount().getCount();
    }
    
    /**
     * Returns the numbers of locked instances.
     */
    @Override
    public long getLockedCount() {
        EntityBeanStats stats = (EntityBeanStats) getStats();
        return stats == null ? 0 : stats.getLockedCount().getCurrent();
    }
    
    /**
     * Returns the high water mark of locked instances.
     */
    @Override
    public long getMaxLockedCount() {
        EntityBeanStats stats = (EntityBeanStats) getStats();
        // Reports the highest locked count recorded, not the current one.
        return stats == null ? 0 : stats.getLockedCount().getHighWaterMark();
    }
    
    /**
     * Returns the numbers of lock-waiting instances.
     */
    @Override
    public long getLockWaiterCount() {
        EntityBeanStats stats = (EntityBeanStats) getStats();
        return stats == null ? 0 : stats.getLockWaiterCount().getCurrent();
    }
    
    /**
     * Returns the high water mark of lock-waiting instances.
     */
    @Override
    public long getMaxLockWaiterCount() {
        EntityBeanStats stats = (EntityBeanStats) getStats();
        return stats == null ? 0 : stats.getLockWaiterCount().getHighWaterMark();
    }

    /**
     * Returns the number of lock-waiting times.
     */
    @Override
    public long getLockWaitCount() {
        EntityBeanStats stats = (EntityBeanStats) getStats();
        // Counts recorded lock waits from the lock-wait time statistic; the minimum, maximum and
        // total times come from that same statistic.
        return stats == null ? 0 : stats.getLockWaitTime().getCount();
    }
    
    /**
     * Returns the minimum lock-waiting time.
     */
    @Override
    public long getMinLockWaitTime() {
        EntityBeanStats stats = (EntityBeanStats) getStats();
        return stats == null ? 0 : stats.getLockWaitTime().getMinTime();
    }

    /**
     * Returns the maximum lock-waiting time.
     */
    @Override
    public long getMaxLockWaitTime() {
        EntityBeanStats stats = (EntityBeanStats) getStats();
        return stats == null ? 0 : stats.getLockWaitTime().getMaxTime();
    }
    
    /**
     * Returns the total time waited for acquiring a lock.
     */
    @Override
    public long getTotalLockWaitTime() {
        EntityBeanStats stats = (EntityBeanStats) getStats();
        return stats == null ? 0 : stats.getLockWaitTime().getTotalTime();
    }
    
    /**
     * Returns the number of deadlocks when waiting for a lock.
     */
    @Override
    public long getDeadLockCount() {
        EntityBeanStats stats = (EntityBeanStats) getStats();
        return stats == null ? 0 : stats.getDeadLockCount().getCount();
    }
    
    /**
     * Returns the name of is modified method.
     */
    public String getIsModifiedMethodName() {
        return isModifiedMethodName;
    }

    @Override
    public void readXml(XmlReader r) throws IOException, ScanException {
        // One scratch list is cleared and reused for the cmp-field names and the queries, and each
        // is copied into a typed array.
        List<Object> list = Utils.newList();
        // The calls below follow the order of elements inside an entity element, so they cannot be
        // reordered.
        readXml_1(r);
        isCMP = CMP.equalsIgnoreCase(r.takeLeaf("persistence-type"));
        primKeyClass = r.takeLeaf("prim-key-class");
        // Only "true", in any letter case, makes the bean reentrant.
        reentrant = "true".equalsIgnoreCase(r.takeLeaf("reentrant"));
        if (isCMP) {
            /*
             * If DeploymentDescriptor is EJB 1.1,
             * cmp-version element is absent.
             */
            Doctype doctype = r.getDoctype();
            // An EJB 1.1 public doctype cannot carry cmp-version, so CMP 1.x is assumed and
            // abstract-schema-name is not read.
            if (doctype != null
                && "-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN".equals(
                doctype.getPublicID())
            ) {
                isCMP20 = false;
            } else {
                String cmpVersion = r.peekLeaf("cmp-version");
                // For example, "2.X" gives CMP 2.x, while a missing element or "1.x" gives 1.x.
                // Any other value, such as "3.x", throws a ScanException.
                if (cmpVersion != null && cmpVersion.equalsIgnoreCase(CMP2_VERSION)) {
                    isCMP20 = true;
                } else if (cmpVersion == null || cmpVersion.equalsIgnoreCase(CMP1_VERSION)) {
                    isCMP20 = false;
                } else {
                    throw new ScanException(sm.get("INVALID_CMP_VERSION"), r.getLocator());
                }
                abstractSchemaName = r.peekLeaf("abstract-schema-name");
            }
        }
        list.clear();
        // cmp-field elements are gathered for BMP beans too, whenever they are present.
        while (r.atStart("cmp-field")) {
            r.takeStart("cmp-field");
            Descriptor.skipDescription(r);
            list.add(r.takeLeaf("field-name"));
            r.takeEnd("cmp-field");
        }
        cmpFields = list.toArray(new String[list.size()]);
        primKeyField = r.peekLeaf("primkey-field");
        // readXml_2 handles the elements between primkey-field and the query list.
        readXml_2(r);
        list.clear();
        // Each EJBQuery reads from r, and the loop stops at the first element that is not a query.
        while (r.atStart("query")) {
            list.add(new EJBQuery(r));
        }
        queries = list.toArray(new EJBQuery[list.size()]);
    }
    
    @Override
    public void readConfig(XmlReader r) throws IOException, ScanException {
        readConfig_1(r);
        // The whole cmp block is optional. When it is missing, the table settings, load units and
        // finders keep their earlier values.
        if (r.atStart("cmp")) {
            r.takeStart("cmp");
            r.takeStart("jdbc");
            List<Object> list = Utils.newList();
            tableName = r.peekLeaf("table-name");
            // Each auto-* flag is true when its empty element is present and resets to false when
            // it is absent.
            if (r.atStart("auto-create-table")) {
                r.takeEmpty("auto-create-table");
                autoCreateTable = true;
            } else {
                autoCreateTable = false;
            }
            if (r.atStart("auto-drop-table")) {
                r.takeEmpty("auto-drop-table");
                autoDropTable = true;
            } else {
                autoDropTable = false;
            }
            if (r.atStart("auto-generate-key")) {
                r.takeEmpty("auto-generate-key");
                autoGenerateKey = true;
            } else {
                autoGenerateKey = false;
            }
            while (r.atStart("field-mapping")) {
                // The unnamed takeStart accepts the field-mapping tag already found by atStart.
                r.takeStart();
                String k1 = r.takeLeaf("field-name");
                String v1 = r.takeLeaf("column-name");
                r.takeEnd();
                fieldMap.put(k1, v1);
            }
            list.clear();
            while (r.atStart("load-unit")) {
                list.add(new LoadUnit(r));
            }
            loadUnits = list.toArray(new LoadUnit[list.size()]);
            list.clear();
            // For CMP 2.x beans, finder branches are skipped whole, which leaves finders empty.
            while (r.atStart("finder")) {
                if (isCMP20) {
                    r.skipBranch();
                } else {
                    list.add(new FinderConfig(r));
                }
            }
            finders = list.toArray(new FinderConfig[list.size()]);
            r.takeEnd("jdbc");
            r.takeEnd("cmp");
        }
        // This optional leaf follows the cmp block and comes before the readConfig_2 section.
        isModifiedMethodName = r.peekLeaf("is-modified-method-name");
        readConfig_2(r);
    }

    @Override
    public void writeConfig(XmlWriter w) throws IOException {
        // Writes elements in the same order readConfig reads them, so the output can be read back.
        w.writeStartTag("entity");
        writeConfig_1(w);
        if (isCMP) {
            w.writeStartTag("cmp");
            w.writeStartTag("jdbc");
            // The auto-create and auto-drop flags are written only together with a non-empty table
            // name. If set without one, they are lost on a write-and-read round trip.
            if (tableName != null && tableName.length() > 0) {
                w.writeTaggedText("table-name", tableName);
                if (autoCreateTable) {
                    w.writeEmptyTag("auto-create-table");
                }
                if (autoDropTable) {
                    w.writeEmptyTag("auto-drop-table");
                }
            }
            if (autoGenerateKey) {
                w.writeEmptyTag("auto-generate-key");
            }
            // getFlatMap supplies the pairs to write, one field-mapping element per entry.
            for (Map.Entry<String, String> e : fieldMap.getFlatMap().entrySet()) {
                w.writeStartTag("field-mapping");
                w.writeTaggedText("field-name", e.getKey());
                w.writeTaggedText("column-name", e.getValue());
                w.writeEndTag("field-mapping");
            }
            for (LoadUnit unit : loadUnits) {
                w.writeStartTag("load-unit");
                w.writeTaggedText("unit-name", unit.getName());
                for (String f1 : unit.getCmpFields()) {
                    w.writeTaggedText("cmp-field", f1);
                }
                for (String f2 : unit.getCmrFields()) {
                    w.writeTaggedText("cmr-field", f2);
                }
                w.writeEndTag("load-unit");
            }
            // Each finder is written with a method element built from its EJBMethod, followed by
            // its SQL clause.
            for (FinderConfig finder : finders) {
                EJBMethod m = finder.getMethod();
                w.writeStartTag("finder");
                w.writeStartTag("method");
                if (m.getEjbName() != null) {
                    w.writeTaggedText("ejb-name", m.getEjbName());
                }
                // ANY_INTF is read from an absent method-intf, so it is not written.
                if (m.getIntf() != EJBMethod.ANY_INTF) {
                    // getIntf is used directly as an index into METHOD_INTFS, so it must be one of
                    // the EJBMethod interface constants.
                    w.writeTaggedText("method-intf", METHOD_INTFS[m.getIntf()]);
                }
                w.writeTaggedText("method-name", m.getName());
                // A null parameter list omits method-params entirely. An empty array writes an
                // empty method-params element, which restricts the match to no-argument methods.
                if (m.getParameterTypeNames() != null) {
                    w.writeStartTag("method-params");
                    for (String p : m.getParameterTypeNames()) {
                        w.writeTaggedText("method-param", p);
                    }
                    w.writeEndTag("method-params");
                }
                w.writeEndTag("method");
                w.writeTaggedText("sql-clause", finder.getSQLClause());
                w.writeEndTag("finder");
            }
            w.writeEndTag("jdbc");
            w.writeEndTag("cmp");
        }
        // Written outside the cmp block, so BMP beans keep this setting too.
        if (isModifiedMethodName != null) {
            w.writeTaggedText("is-modified-method-name", isModifiedMethodName);
        }
        writeConfig_2(w);
        w.writeEndTag("entity");
    }
}
