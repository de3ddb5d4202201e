/*
 * Each method runs in the container's transaction with the injected entity manager; add persists
 * and flushes, then throws when fail is set.
 */
package com.fensalor.ejb.web;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/** A transaction-scoped entity manager in container-managed transactions. */
@Stateless
public class NoteStoreBean implements NoteStore {
    @PersistenceContext
    EntityManager em;

    public void add(int id, String text, boolean fail) {
        em.persist(new Note(id, text));
        // Flushing sends the INSERT before the throw, so the rollback has to undo a write already
        // sent to the database.
        em.flush();
        if (fail)
            throw new IllegalStateException("rolled back");
    }

    public String find(int id) {
        Note n = em.find(Note.class, id);
        return n == null ? null : n.getText();
    }

    public long count(String text) {
        // The provider chooses the Number subtype of COUNT, so the result is read through
        // longValue.
        return ((Number) em.createQuery("SELECT COUNT(n) FROM Note n WHERE n.text = :t")
            .setParameter("t", text).getSingleResult()).longValue();
    }
}
