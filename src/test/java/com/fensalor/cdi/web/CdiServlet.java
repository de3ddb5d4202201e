/*
 * Test servlet at /count whose body shows the scopes: the application-scoped counter rises across
 * requests, while the request-scoped visit restarts each request, so bodies read n/1/2.
 */
package com.fensalor.cdi.web;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** CDI beans injected into a servlet keep their scopes. */
@WebServlet("/count")
public class CdiServlet extends HttpServlet {
    @Inject
    Counter counter;

    @Inject
    Visit visit;

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.getWriter().print(counter.next() + "/" + visit.next() + "/" + visit.next());
    }
}
