/*
 * Answers GET /mul with "product=" and the injected no-interface bean's product of the integer
 * parameters a and b, so a=4&b=5 gives "product=20"; a missing parameter makes parseInt throw.
 */
package com.fensalor.ejb.web;

import java.io.IOException;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/mul")
public class MulServlet extends HttpServlet {
    @EJB
    Multiplier multiplier;

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.getWriter().print("product=" + multiplier.mul(Integer.parseInt(req.getParameter("a")),
            Integer.parseInt(req.getParameter("b"))));
    }
}
