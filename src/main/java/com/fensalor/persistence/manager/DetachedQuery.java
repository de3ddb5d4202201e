/*
 * Wraps a provider Query so that it can be run more than once: open() supplies the live query and
 * rebuilds it on a fresh entity manager when em is null, and every run method closes that entity
 * manager afterwards. Each setter goes through set(), which applies the value to the live query
 * and appends it to settings, so open() can replay the whole history onto a rebuilt query in the
 * order it was given. Getters answer from fields kept beside that history, not from the provider
 * query.
 */
package com.fensalor.persistence.manager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Parameter;
import javax.persistence.Query;
import javax.persistence.TemporalType;

/**
 * A query made by a transaction-scoped entity manager outside a transaction. It keeps the entity
 * manager it was made on open until it runs, and closes it after running. Running it again opens a
 * new entity manager of the factory, makes the query again from its text and applies the settings
 * recorded so far.
 */
class DetachedQuery implements Query
{
    /**
     * Tells open() which create method rebuilds the query from text: createQuery, createNamedQuery
     * or one of the createNativeQuery forms.
     */
    private static final int JPQL = 0;
    private static final int NAMED = 1;
    private static final int NATIVE = 2;

    private ManagedEntityManagerFactory factory;
    /**
     * Null once a run or a failed rebuild has closed the entity manager; open() treats null as the
     * signal to make a new one, and query is only used while this is set.
     */
    private EntityManager em;
    private Query query;
    private int kind;
    /**
     * The JPQL string, the named query's name or the SQL string, depending on kind.
     */
    private String text;
    /**
     * At most one of resultClass and resultSetMapping is set by the factory methods, and both are
     * null for JPQL and named queries.
     */
    private Class resultClass;
    private String resultSetMapping;

    // the settings, replayed on a query made again
    private List<Object[]> settings = new ArrayList<Object[]>();
    /**
     * Returned by getMaxResults until setMaxResults succeeds; firstResult starts at 0 and
     * flushMode at null in the same way.
     */
    private int maxResults = Integer.MAX_VALUE;
    private int firstResult;
    private FlushModeType flushMode;
    private Map<String, Object> hints = new HashMap<String, Object>();
    /**
     * Keys are parameter names as String or positions boxed as Integer, so a name and a position
     * never collide.
     */
    private Map<Object, Object> parameters = new HashMap<Object, Object>();

    /**
     * Private so that every instance comes from a factory method, which fixes kind and wraps a
     * query already made on em; the first run uses that pair without rebuilding.
     */
    private DetachedQuery(ManagedEntityManagerFactory factory, EntityManager em, Query query,
        int kind, String text, Class resultClass, String resultSetMapping)
    {
        this.factory = factory;
        this.em = em;
        this.query = query;
        this.kind = kind;
        this.text = text;
        this.resultClass = resultClass;
        this.resultSetMapping = resultSetMapping;
    }

    static Query createQuery(ManagedEntityManagerFactory factory, EntityManager em,
        Query query, String qlString)
    {
        return new DetachedQuery(factory, em, query, JPQL, qlString, null, null);
    }

    static Query createNamedQuery(ManagedEntityManagerFactory factory, EntityManager em,
        Query query, String name)
    {
        return new DetachedQuery(factory, em, query, NAMED, name, null, null);
    }

    static Query createNativeQuery(ManagedEntityManagerFactory factory, EntityManager em,
        Query query, String sqlString)
    {
        return new DetachedQuery(factory, em, query, NATIVE, sqlString, null, null);
    }

    static Query createNativeQuery(ManagedEntityManagerFactory factory, EntityManager em,
        Query query, String sqlString, Class resultClass)
    {
        return new DetachedQuery(factory, em, query, NATIVE, sqlString, resultClass, null);
    }

    static Query createNativeQuery(ManagedEntityManagerFactory factory, EntityManager em,
        Query query, String sqlString, String resultSetMapping)
    {
        return new DetachedQuery(factory, em, query, NATIVE, sqlString, null, resultSetMapping);
    }

    /**
     * Returns the query to run, made again on a new entity manager when the last run closed the
     * previous one.
     */
    private Query open()
    {
        if (em == null) {
            // A new application entity manager without properties; it stays open until the next
            // run finishes or a rebuild fails.
            em = factory.createApplicationEntityManager(null);
            try {
                // For native queries resultClass wins over resultSetMapping, and with neither set
                // the plain SQL form is used.
                if (kind == JPQL)
                    query = em.createQuery(text);
                else if (kind == NAMED)
                    query = em.createNamedQuery(text);
                else if (resultClass != null)
                    query = em.createNativeQuery(text, resultClass);
                else if (resultSetMapping != null)
                    query = em.createNativeQuery(text, resultSetMapping);
                else
                    query = em.createNativeQuery(text);
                // Replays every recorded setting in call order, so for a repeated setter the later
                // value is applied last; for example setMaxResults(10) then setMaxResults(5)
                // leaves the rebuilt query at 5.
                for (Object[] setting : settings)
                    apply(query, setting);
            }
            catch (RuntimeException ex) {
                // Closing here leaves em null, so a failed rebuild leaves no half-made query
                // behind and the next call starts over.
                close();
                throw ex;
            }
        }
        return query;
    }

    private void close()
    {
        // em is cleared before close() is called, so even when closing throws, the next open()
        // makes a new entity manager instead of reusing this one.
        EntityManager closing = em;
        em = null;
        if (closing != null)
            closing.close();
    }

    /**
     * A setting is {name, args...}: the name of the Query setter and its arguments.
     */
    private static void apply(Query query, Object[] s)
    {
        // Setter entries are {name, value} or {"hint", name, value}; parameter entries are
        // {"parameter", key, value, temporalType}, and any name not matched before is taken as a
        // parameter.
        String name = (String) s[0];
        if (name.equals("maxResults"))
            query.setMaxResults((Integer) s[1]);
        else if (name.equals("firstResult"))
            query.setFirstResult((Integer) s[1]);
        else if (name.equals("flushMode"))
            query.setFlushMode((FlushModeType) s[1]);
        else if (name.equals("hint"))
            query.setHint((String) s[1], s[2]);
        else if (s[1] instanceof String) {
            // A null temporal type selects the plain form; otherwise the value's class picks the
            // Calendar or Date overload, so {"parameter", "d", someCalendar, TemporalType.DATE}
            // becomes setParameter("d", someCalendar, TemporalType.DATE).
            if (s[3] == null)
                query.setParameter((String) s[1], s[2]);
            else if (s[2] instanceof Calendar)
                query.setParameter((String) s[1], (Calendar) s[2], (TemporalType) s[3]);
            else
                query.setParameter((String) s[1], (Date) s[2], (TemporalType) s[3]);
        }
        else {
            if (s[3] == null)
                query.setParameter((Integer) s[1], s[2]);
            else if (s[2] instanceof Calendar)
                query.setParameter((Integer) s[1], (Calendar) s[2], (TemporalType) s[3]);
            else
                query.setParameter((Integer) s[1], (Date) s[2], (TemporalType) s[3]);
        }
    }

    private Query set(Object[] setting)
    {
        // The setting is applied before it is recorded, so a value the provider rejects throws
        // without entering settings and is never replayed; applying may itself open a new entity
        // manager, which then stays open until the next run.
        apply(open(), setting);
        settings.add(setting);
        return this;
    }

    public List getResultList()
    {
        try {
            // The entity manager is closed in finally whether the query succeeds or throws, so the
            // next run rebuilds the query on a new one.
            return open().getResultList();
        }
        finally {
            close();
        }
    }

    public Object getSingleResult()
    {
        try {
            return open().getSingleResult();
        }
        finally {
            close();
        }
    }

    public int executeUpdate()
    {
        try {
            return open().executeUpdate();
        }
        finally {
            close();
        }
    }

    public Query setMaxResults(int maxResult)
    {
        set(new Object[] { "maxResults", maxResult });
        // The field is updated only after set() has returned, so getMaxResults never reports a
        // value the query refused.
        this.maxResults = maxResult;
        return this;
    }

    public int getMaxResults()
    {
        return maxResults;
    }

    public Query setFirstResult(int startPosition)
    {
        set(new Object[] { "firstResult", startPosition });
        this.firstResult = startPosition;
        return this;
    }

    public int getFirstResult()
    {
        return firstResult;
    }

    public Query setHint(String hintName, Object value)
    {
        set(new Object[] { "hint", hintName, value });
        hints.put(hintName, value);
        return this;
    }

    public Map<String, Object> getHints()
    {
        // A read-only view of the live map, so later setHint calls show through it.
        return Collections.unmodifiableMap(hints);
    }

    public Query setFlushMode(FlushModeType flushMode)
    {
        set(new Object[] { "flushMode", flushMode });
        this.flushMode = flushMode;
        return this;
    }

    public FlushModeType getFlushMode()
    {
        return flushMode;
    }

    public Query setParameter(String name, Object value)
    {
        set(new Object[] { "parameter", name, value, null });
        parameters.put(name, value);
        return this;
    }

    public Query setParameter(String name, Date value, TemporalType temporalType)
    {
        set(new Object[] { "parameter", name, value, temporalType });
        parameters.put(name, value);
        return this;
    }

    public Query setParameter(String name, Calendar value, TemporalType temporalType)
    {
        set(new Object[] { "parameter", name, value, temporalType });
        parameters.put(name, value);
        return this;
    }

    public Query setParameter(int position, Object value)
    {
        set(new Object[] { "parameter", position, value, null });
        parameters.put(position, value);
        return this;
    }

    public Query setParameter(int position, Date value, TemporalType temporalType)
    {
        set(new Object[] { "parameter", position, value, temporalType });
        parameters.put(position, value);
        return this;
    }

    public Query setParameter(int position, Calendar value, TemporalType temporalType)
    {
        set(new Object[] { "parameter", position, value, temporalType });
        parameters.put(position, value);
        return this;
    }

    public Object getParameterValue(String name)
    {
        // containsKey is used rather than a null check, so a parameter bound to null returns null
        // while one never bound throws.
        if (!parameters.containsKey(name))
            throw new IllegalStateException("Parameter " + name + " is not bound");
        return parameters.get(name);
    }

    public Object getParameterValue(int position)
    {
        if (!parameters.containsKey(position))
            throw new IllegalStateException("Parameter " + position + " is not bound");
        return parameters.get(position);
    }

    // Methods of the JPA 2.0 interface that the JPA 1.0 provider does not have

    public <T> Query setParameter(Parameter<T> param, T value)
    {
        // Throws without opening or touching the underlying query, as do the other Parameter-based
        // and lock-mode methods below.
        throw new UnsupportedOperationException();
    }

    public Query setParameter(Parameter<Calendar> param, Calendar value, TemporalType temporalType)
    {
        throw new UnsupportedOperationException();
    }

    public Query setParameter(Parameter<Date> param, Date value, TemporalType temporalType)
    {
        throw new UnsupportedOperationException();
    }

    public Set<Parameter<?>> getParameters()
    {
        throw new UnsupportedOperationException();
    }

    public Parameter<?> getParameter(String name)
    {
        throw new UnsupportedOperationException();
    }

    public <T> Parameter<T> getParameter(String name, Class<T> type)
    {
        throw new UnsupportedOperationException();
    }

    public Parameter<?> getParameter(int position)
    {
        throw new UnsupportedOperationException();
    }

    public <T> Parameter<T> getParameter(int position, Class<T> type)
    {
        throw new UnsupportedOperationException();
    }

    public boolean isBound(Parameter<?> param)
    {
        throw new UnsupportedOperationException();
    }

    public <T> T getParameterValue(Parameter<T> param)
    {
        throw new UnsupportedOperationException();
    }

    public Query setLockMode(LockModeType lockMode)
    {
        throw new UnsupportedOperationException();
    }

    public LockModeType getLockMode()
    {
        throw new UnsupportedOperationException();
    }

    public <T> T unwrap(Class<T> cls)
    {
        throw new UnsupportedOperationException();
    }
}
