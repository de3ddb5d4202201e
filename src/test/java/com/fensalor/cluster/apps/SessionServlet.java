package com.fensalor.cluster.apps;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The servlet of the cluster tests' WAR: "?v=x" keeps x in a new or the current session; the
 * answer is the server's name and the session's value ("-" without a session).
 */
public class SessionServlet extends HttpServlet {
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String v = req.getParameter("v");
        HttpSession session = req.getSession(v != null);
        if (v != null)
            session.setAttribute("v", v);
        resp.setContentType("text/plain");
        resp.getWriter().print(new File(System.getProperty("com.fensalor.domain.home")).getName()
            + " " + (session == null ? "-" : session.getAttribute("v")));
    }
}
