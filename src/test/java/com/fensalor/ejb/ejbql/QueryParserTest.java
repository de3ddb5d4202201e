/*
 * Tests QueryParser against an EntityBeanModel built from a temporary ejb-jar.xml that declares
 * one CMP 2.x entity, Order, with abstract schema Orders and cmp-fields id, total and customer.
 * Before each test, model writes the descriptor, opens the folder as a J2EEApplication, fills in
 * the abstract schemas with the test's class loader and keeps the entity model. The parse helper
 * builds a Query for a finder taking two ints, runs the parser on it, and leaves the SQL and
 * parameters in that Query. The tests check where a syntax error is reported, the SQL of a valid
 * finder, that an unknown schema is refused, and that CMPField clones keep their flag field.
 */
package com.fensalor.ejb.ejbql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.ejb.persistence.CMPField;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A malformed EJB-QL query of a CMP 2.x entity is refused with a ParseException
 * that names where it goes wrong; a well-formed one on the same model gives its SQL.
 */
public class QueryParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The local view and home are named in the descriptor by their binary names with $, which the
     * class loader resolves to these nested types.
     */
    public interface OrderLocal extends EJBLocalObject {
        int getTotal();
    }

    public interface OrderLocalHome extends EJBLocalHome {
        OrderLocal findByPrimaryKey(Integer id) throws FinderException;
    }

    /**
     * The abstract accessors match the descriptor's cmp-fields id, total and customer; the
     * container callbacks do nothing.
     */
    public static abstract class OrderBean implements EntityBean {
        public abstract Integer getId();
        public abstract void setId(Integer id);
        public abstract int getTotal();
        public abstract void setTotal(int total);
        public abstract String getCustomer();
        public abstract void setCustomer(String customer);
        public void setEntityContext(EntityContext ctx) {}
        public void unsetEntityContext() {}
        public void ejbActivate() {}
        public void ejbPassivate() {}
        public void ejbLoad() {}
        public void ejbStore() {}
        public void ejbRemove() {}
    }

    /**
     * Set by model before each test; it stays null if the module holds no entity model.
     */
    private EntityBeanModel order;

    /** The model of an EJB jar with one CMP 2.x entity of abstract schema "Orders". */
    @Before
    public void model() throws Exception {
        // Binary-name prefix of the nested classes, needed to name OrderLocalHome, OrderLocal and
        // OrderBean in the descriptor.
        String p = "com.fensalor.ejb.ejbql.QueryParserTest$";
        File dir = tmp.newFolder("orders-ejb");
        File dd = new File(dir, "META-INF/ejb-jar.xml");
        // Creates META-INF first so the write does not fail for lack of a directory.
        dd.getParentFile().mkdirs();
        Files.write(dd.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<ejb-jar xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.1\">\n"
            + " <enterprise-beans>\n  <entity>\n   <ejb-name>Order</ejb-name>\n"
            + "   <local-home>" + p + "OrderLocalHome</local-home>\n   <local>" + p + "OrderLocal</local>\n"
            + "   <ejb-class>" + p + "OrderBean</ejb-class>\n   <persistence-type>Container</persistence-type>\n"
            + "   <prim-key-class>java.lang.Integer</prim-key-class>\n   <reentrant>false</reentrant>\n"
            + "   <cmp-version>2.x</cmp-version>\n   <abstract-schema-name>Orders</abstract-schema-name>\n"
            + "   <cmp-field><field-name>id</field-name></cmp-field>\n"
            + "   <cmp-field><field-name>total</field-name></cmp-field>\n"
            + "   <cmp-field><field-name>customer</field-name></cmp-field>\n"
            + "   <primkey-field>id</primkey-field>\n"
            + "  </entity>\n </enterprise-beans>\n</ejb-jar>\n").getBytes(StandardCharsets.UTF_8));
        // Opens the exploded folder; the single module written here is taken as modules[0] and
        // cast to EJBModule.
        J2EEApplication app = J2EEApplication.open(dir);
        J2EEModule[] modules = app.getModuleList();
        EJBModule module = (EJBModule) modules[0];
        // Bean classes are loaded through the test's own class loader, which can see the nested
        // types; the first argument is passed as null.
        module.populateAbstractSchemas(null, getClass().getClassLoader());
        // Keeps the last entity model found, and the descriptor declares only Order.
        for (EJBModel ejb : module.getEjbList())
            if (ejb instanceof EntityBeanModel)
                order = (EntityBeanModel) ejb;
    }

    /** The query of a finder findByTotal(int, int) returning a Collection, as the CMP manager makes it. */
    private Query parse(String ejbql) throws ParseException {
        // Fills the fields the parser reads: a finder name, two int parameters and a Collection
        // return, so ?1 and ?2 are valid input parameters.
        Query q = new Query();
        q.queryMethodName = "findByTotal";
        q.queryParameterTypes = new Class[] { int.class, int.class };
        q.queryReturnType = Collection.class;
        q.ejbql = ejbql;
        // On bad input this throws ParseException; on success the Query's sql and parameters are
        // filled in, and the tests read them there.
        new QueryParser(order, q).parse();
        return q;
    }

    @Test
    public void malformedQueryNamesThePosition() throws Exception {
        try {
            // Counting from 1, AND begins at character 48, right after "o.total > ", where an
            // operand is expected.
            parse("SELECT OBJECT(o) FROM Orders o WHERE o.total > AND o.customer = ?1");
            fail("a malformed query was accepted");
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("\"AND\" at line 1, column 48"));
        }
    }

    @Test
    public void wellFormedFinderGivesSqlAndParameters() throws Exception {
        // The ?1 and ?2 inputs become JDBC placeholders, so the SQL holds "BETWEEN ? AND ?"; the
        // literal is kept as written, and two parameters are recorded.
        Query q = parse("SELECT OBJECT(o) FROM Orders o WHERE o.total BETWEEN ?1 AND ?2 AND o.customer LIKE 'A%'");
        assertTrue(q.sql, q.sql.contains("BETWEEN ? AND ?") && q.sql.contains("LIKE 'A%'"));
        assertEquals(2, q.parameters.length);
    }

    /** The state object of a bean whose cmp-field total has the flag field __CMP_flag_total. */
    public static class OrderState {
        /**
         * Public so getField can find it; the value 2 lets the test tell a real read from the byte
         * default of 0.
         */
        public byte __CMP_flag_total = 2;
    }

    /** A clone of a cmp-field, deep or flat as a path expression makes it, keeps its flag field. */
    @Test
    public void clonedFieldKeepsItsFlag() throws Exception {
        // The field is built outside the parser, and its flagField is set by reflection under the
        // name getFlagFieldName returns; that name must be __CMP_flag_total, or getField throws.
        CMPField total = new CMPField(order, "total");
        total.flagField = OrderState.class.getField(total.getFlagFieldName());
        // Each clone must read 2 from a fresh OrderState, which holds only if the flag field was
        // carried over.
        assertEquals(2, total.deepClone().getFlag(new OrderState()));
        assertEquals(2, total.flatDeepClone().getFlag(new OrderState()));
    }

    @Test
    public void unknownAbstractSchemaIsRefused() throws Exception {
        try {
            // No entity has schema Invoices, so the error message must name it.
            parse("SELECT OBJECT(o) FROM Invoices o");
            fail("an unknown abstract schema was accepted");
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invoices"));
        }
    }
}
