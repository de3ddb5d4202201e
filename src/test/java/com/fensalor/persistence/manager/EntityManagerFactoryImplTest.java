/*
 * Makes an in-memory H2 database with an ITEM table, writes a persistence.xml to a temporary
 * directory, and has PersistenceUnitLoader build from it an EntityManagerFactoryImpl whose JTA and
 * non-JTA data sources both come from the test's own Tm. Tm keeps one transaction per thread;
 * inside a transaction, its data source hands every caller the same connection with autocommit
 * off, so the entity managers' writes commit or roll back only when the test calls tm.commit or
 * tm.rollback. The tests share the factory and the database, so each uses its own ids.
 */
package com.fensalor.persistence.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.fensalor.server.Config;
import com.fensalor.util.DynamicClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.PersistenceContextType;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.TransactionRequiredException;
import javax.sql.DataSource;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionSynchronizationRegistry;
import javax.transaction.xa.XAResource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A persistence unit that the test writes is read by the server's PersistenceUnitLoader and run by
 * TopLink Essentials (through FensalorServerPlatform) on an in-memory H2 database, in JTA
 * transactions of a one-resource transaction manager whose connection the data source enlists.
 */
public class EntityManagerFactoryImplTest
{
    @Entity(name = "Item")
    @Table(name = "ITEM")
    @NamedQuery(name = "Item.byName", query = "SELECT i FROM Item i WHERE i.name = :name")
    public static class Item
    {
        @Id
        private int id;
        private String name;

        /**
         * JPA needs a no-argument constructor to build the instances it reads back.
         */
        public Item()
        {
        }

        public Item(int id, String name)
        {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Temporary directory holding META-INF/persistence.xml; tearDown deletes it.
     */
    private static File root;
    /**
     * Installed in Config as both the transaction manager and the synchronization registry.
     */
    private static Tm tm;
    private static PersistenceUnitLoader loader;
    private static EntityManagerFactoryImpl emf;

    @BeforeClass
    public static void setUp() throws Exception
    {
        org.h2.jdbcx.JdbcDataSource h2 = new org.h2.jdbcx.JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection
        // closes, so the table made here lasts until the JVM ends.
        h2.setURL("jdbc:h2:mem:jpa;DB_CLOSE_DELAY=-1");
        Connection con = h2.getConnection();
        con.createStatement().execute("CREATE TABLE ITEM (ID INT PRIMARY KEY, NAME VARCHAR(40))");
        con.close();
        tm = new Tm(h2);
        Config.setTransactionManager(tm);
        Config.setTransactionSynchronizationRegistry(tm);

        // createTempFile reserves a unique name; deleting the file frees that name for the
        // directory that mkdirs makes.
        root = File.createTempFile("punit", "");
        root.delete();
        new File(root, "META-INF").mkdirs();
        OutputStream out = new FileOutputStream(new File(root, "META-INF/persistence.xml"));
        out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<persistence>\n"
            + "  <persistence-unit name=\"pu\">\n"
            + "    <provider>oracle.toplink.essentials.PersistenceProvider</provider>\n"
            + "    <class>" + Item.class.getName() + "</class>\n"
            + "    <properties><property name=\"toplink.weaving\" value=\"false\"/></properties>\n"
            + "  </persistence-unit>\n</persistence>\n").getBytes("UTF-8"));
        out.close();
        // A child of the test's class loader, with the unit root added.
        DynamicClassLoader cl = new DynamicClassLoader(EntityManagerFactoryImplTest.class.getClassLoader());
        cl.addFile(root);
        loader = PersistenceUnitLoader.create(cl);
        loader.addPersistenceUnitRoot(root);
        // Both data sources are Tm's proxy, so the factory's connections take part in the current
        // Tm transaction whenever one is active.
        loader.getPersistenceUnit("pu").setJtaDataSource(tm.dataSource());
        loader.getPersistenceUnit("pu").setNonJtaDataSource(tm.dataSource());
        emf = loader.getEntityManagerFactory("pu");
    }

    @AfterClass
    public static void tearDown()
    {
        // Null when setUp failed before the loader was made.
        if (loader != null)
            loader.close();
        new File(root, "META-INF/persistence.xml").delete();
        new File(root, "META-INF").delete();
        root.delete();
    }

    @Test
    public void transactionScopedEntityManagerPersistsFindsQueriesAndRollsBack() throws Exception
    {
        // Transaction-scoped, so persist needs an active Tm transaction.
        EntityManager em = emf.createContainerEntityManager(PersistenceContextType.TRANSACTION, new HashMap());
        Item apple = new Item(1, "apple");
        tm.begin();
        em.persist(apple);
        // one persistence context for the whole transaction
        assertSame(apple, em.find(Item.class, 1));
        assertEquals(1, em.createNamedQuery("Item.byName").setParameter("name", "apple").getResultList().size());
        // Runs the registered synchronizations' beforeCompletion, then commits the shared
        // connection.
        tm.commit();

        tm.begin();
        em.persist(new Item(2, "pear"));
        // Rolls back the shared connection, so the pear never reaches ITEM.
        tm.rollback();

        assertNotNull(em.find(Item.class, 1));
        assertNull(em.find(Item.class, 2));
        try {
            // No transaction is active here, so Tm reports STATUS_NO_TRANSACTION and persist has
            // to fail.
            em.persist(new Item(3, "plum"));
            fail();
        }
        catch (TransactionRequiredException expected) {
        }
    }

    @Test
    public void queryOutsideATransactionRunsAgainOnANewEntityManager() throws Exception
    {
        // A null property map, where the first test gives an empty one.
        EntityManager em = emf.createContainerEntityManager(PersistenceContextType.TRANSACTION, null);
        tm.begin();
        em.persist(new Item(10, "fig"));
        tm.commit();
        // Made after the commit, so no transaction is active; the two getResultList calls check
        // that the query can run a second time.
        Query q = em.createQuery("SELECT i FROM Item i WHERE i.name = :name").setParameter("name", "fig");
        assertEquals(1, q.getResultList().size());
        assertEquals(1, q.getResultList().size());
    }

    @Test
    public void applicationManagedEntityManager() throws Exception
    {
        EntityManager em = emf.createEntityManager();
        tm.begin();
        // An application-managed entity manager takes part in the Tm transaction only after
        // joinTransaction.
        em.joinTransaction();
        em.persist(new Item(20, "kiwi"));
        tm.commit();
        // clear empties the persistence context, so find reads the committed row from the
        // database.
        em.clear();
        assertNotNull(em.find(Item.class, 20));
        em.close();
        try {
            // The factory made by the loader refuses a direct close with IllegalStateException.
            emf.close();
            fail();
        }
        catch (IllegalStateException expected) {
        }
    }

    /**
     * A JTA transaction manager for one resource: the data source hands out, inside a
     * transaction, one connection that commits or rolls back with it.
     */
    static class Tm implements TransactionManager, TransactionSynchronizationRegistry
    {
        /**
         * Holds one Tx per thread; it is null when the thread has no transaction, as after commit,
         * rollback or suspend.
         */
        final ThreadLocal<Tx> current = new ThreadLocal<Tx>();
        /**
         * The unwrapped H2 data source behind the proxies of dataSource().
         */
        final DataSource raw;

        Tm(DataSource raw)
        {
            this.raw = raw;
        }

        /**
         * Its connection is made lazily, by the data source proxy, on the first getConnection
         * inside this transaction.
         */
        class Tx implements Transaction
        {
            /**
             * Starts active; setRollbackOnly or a failing beforeCompletion moves it to
             * marked-rollback, which turns commit into a rollback.
             */
            int status = Status.STATUS_ACTIVE;
            List<Synchronization> syncs = new ArrayList<Synchronization>();
            /**
             * Registered through the registry interface; these are called after syncs before
             * completion, and before syncs after completion.
             */
            List<Synchronization> interposed = new ArrayList<Synchronization>();
            Connection con;

            public void commit() throws RollbackException, SystemException
            {
                try {
                    // Iterating over copies lets a synchronization register another one without a
                    // ConcurrentModificationException; one added that way is not called in this
                    // pass.
                    for (Synchronization s : new ArrayList<Synchronization>(syncs))
                        s.beforeCompletion();
                    for (Synchronization s : new ArrayList<Synchronization>(interposed))
                        s.beforeCompletion();
                }
                catch (RuntimeException ex) {
                    // A runtime exception from any beforeCompletion skips the remaining ones and
                    // turns the commit into a rollback.
                    status = Status.STATUS_MARKED_ROLLBACK;
                }
                // Example: after setRollbackOnly the status is marked-rollback, so ok is false,
                // finish rolls back and RollbackException is thrown.
                boolean ok = status == Status.STATUS_ACTIVE;
                finish(ok);
                if (!ok)
                    throw new RollbackException();
            }

            public void rollback() throws SystemException
            {
                finish(false);
            }

            /**
             * Ends the connection's work, sets the final status, clears the thread's transaction
             * and only then calls afterCompletion, so the callbacks see no current transaction.
             */
            void finish(boolean commit) throws SystemException
            {
                try {
                    // Null when nothing asked the data source for a connection during this
                    // transaction; then only the status and the callbacks change.
                    if (con != null) {
                        if (commit)
                            con.commit();
                        else
                            con.rollback();
                        // The real close happens here; the wrapper handed to callers ignores
                        // close.
                        con.close();
                    }
                }
                catch (SQLException ex) {
                    // Thrown before the status changes and before current is cleared, so the
                    // thread still holds this transaction.
                    throw new SystemException(ex.toString());
                }
                status = commit ? Status.STATUS_COMMITTED : Status.STATUS_ROLLEDBACK;
                current.set(null);
                for (Synchronization s : interposed)
                    s.afterCompletion(status);
                for (Synchronization s : syncs)
                    s.afterCompletion(status);
            }

            /**
             * There are no XA resources: finish handles the one connection directly.
             */
            public boolean delistResource(XAResource r, int flag)
            {
                return false;
            }

            public boolean enlistResource(XAResource r)
            {
                return false;
            }

            public int getStatus()
            {
                return status;
            }

            public void registerSynchronization(Synchronization s)
            {
                syncs.add(s);
            }

            public void setRollbackOnly()
            {
                status = Status.STATUS_MARKED_ROLLBACK;
            }
        }

        /**
         * Replaces any transaction the thread holds without ending it.
         */
        public void begin()
        {
            current.set(new Tx());
        }

        public void commit() throws RollbackException, SystemException
        {
            current.get().commit();
        }

        public void rollback() throws SystemException
        {
            current.get().rollback();
        }

        public int getStatus()
        {
            Tx tx = current.get();
            return tx == null ? Status.STATUS_NO_TRANSACTION : tx.status;
        }

        public Transaction getTransaction()
        {
            return current.get();
        }

        /**
         * Together with suspend, moves a Tx out of the thread and back into it, keeping its
         * connection.
         */
        public void resume(Transaction tx)
        {
            current.set((Tx) tx);
        }

        public void setRollbackOnly()
        {
            current.get().setRollbackOnly();
        }

        /**
         * Timeouts are ignored.
         */
        public void setTransactionTimeout(int seconds)
        {
        }

        public Transaction suspend()
        {
            Tx tx = current.get();
            current.set(null);
            return tx;
        }

        /**
         * The Tx itself serves as the key; null outside a transaction.
         */
        public Object getTransactionKey()
        {
            return current.get();
        }

        /**
         * Resources are not kept: putResource drops them and getResource always returns null.
         */
        public void putResource(Object key, Object value)
        {
        }

        public Object getResource(Object key)
        {
            return null;
        }

        public void registerInterposedSynchronization(Synchronization s)
        {
            // Needs a transaction on the calling thread.
            current.get().interposed.add(s);
        }

        public int getTransactionStatus()
        {
            return getStatus();
        }

        public boolean getRollbackOnly()
        {
            // True only while marked for rollback; false when the thread has no transaction.
            return getStatus() == Status.STATUS_MARKED_ROLLBACK;
        }

        /**
         * Calls other than getConnection go straight to raw; getConnection outside a transaction
         * gives a new plain connection, and inside one a wrapper around the transaction's single
         * connection.
         */
        DataSource dataSource()
        {
            return (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { DataSource.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
                    {
                        // Every getConnection, with or without user and password, is handled
                        // below, and its arguments are not passed on.
                        if (!m.getName().equals("getConnection"))
                            return call(m, raw, args);
                        Tx tx = current.get();
                        if (tx == null)
                            return raw.getConnection();
                        if (tx.con == null) {
                            tx.con = raw.getConnection();
                            // Autocommit is turned off once, on the first request, so all of the
                            // transaction's work waits for finish.
                            tx.con.setAutoCommit(false);
                        }
                        final Connection con = tx.con;
                        // A new wrapper for each call, all around the same connection.
                        return Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class[] { Connection.class }, new InvocationHandler() {
                                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
                                {
                                    String name = m.getName();
                                    // close, commit and setAutoCommit are swallowed, so callers
                                    // cannot close or commit the transaction's connection before
                                    // finish; rollback still passes through.
                                    if (name.equals("close") || name.equals("commit") || name.equals("setAutoCommit"))
                                        return null;
                                    return call(m, con, args);
                                }
                            });
                    }
                });
        }

        /**
         * Unwraps InvocationTargetException, so callers of a proxy get the target's own exception,
         * such as an SQLException.
         */
        static Object call(Method m, Object target, Object[] args) throws Throwable
        {
            try {
                return m.invoke(target, args);
            }
            catch (InvocationTargetException ex) {
                throw ex.getTargetException();
            }
        }
    }
}
