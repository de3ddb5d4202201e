/*
 * Writes a note under a user-managed transaction, then reads it back with a second entity manager
 * from the same factory, answering "found=unit" once the commit has reached the database. Each
 * entity manager is closed in a finally block.
 */
package com.fensalor.ejb.web;

import java.io.IOException;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.UserTransaction;

/** An application-managed entity manager of an injected factory. */
@WebServlet("/unit")
public class UnitServlet extends HttpServlet {
    @PersistenceUnit
    EntityManagerFactory emf;

    @Resource
    UserTransaction ut;

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        int id = Integer.parseInt(req.getParameter("id"));
        EntityManager em = emf.createEntityManager();
        try {
            ut.begin();
            // The manager was created before the transaction began, so it must join it, or the
            // insert would not be part of the commit.
            em.joinTransaction();
            em.persist(new Note(id, "unit"));
            ut.commit();
        } catch (Exception e) {
            // Any failure in begin, persist or commit is wrapped, so doGet reports it as a
            // ServletException.
            throw new ServletException(e);
        } finally {
            em.close();
        }
        // A new manager starts with an empty persistence context, so find must load the row from
        // the database instead of returning the object just persisted.
        em = emf.createEntityManager();
        try {
            // If no row is found, find returns null and getText throws.
            resp.getWriter().print("found=" + em.find(Note.class, id).getText());
        } finally {
            em.close();
        }
    }
}
