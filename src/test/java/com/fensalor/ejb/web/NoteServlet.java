/*
 * Calls NoteStore three times so the response shows whether a failing bean call is rolled back:
 * one add that succeeds, one add that throws after flushing, and then the reads.
 */
package com.fensalor.ejb.web;

import java.io.IOException;

import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Persists note id, then note id+1 in a call that fails; answers what the bean finds. */
@WebServlet("/notes")
public class NoteServlet extends HttpServlet {
    @EJB
    NoteStore store;

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        int id = Integer.parseInt(req.getParameter("id"));
        store.add(id, "n" + id, false);
        String failed;
        try {
            // Reuses the text "n"+id, so count is 1 if the second insert was undone and 2 if it
            // was kept, and after is null when it was undone.
            store.add(id + 1, "n" + id, true);
            failed = "no";
        } catch (EJBException e) {
            failed = "yes";
        }
        resp.getWriter().print("found=" + store.find(id) + " count=" + store.count("n" + id) + " failed=" + failed
            + " after=" + store.find(id + 1));
    }
}
