/*
 * Answers GET /add with "sum=" and the injected Adder's result for the integer parameters a and b,
 * so a=2&b=3 gives "sum=5"; a missing parameter makes parseInt throw.
 */
package com.fensalor.ejb.web;

import java.io.IOException;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/add")
public class AddServlet extends HttpServlet {
    @EJB
    Adder adder;

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.getWriter().print("sum=" + adder.add(Integer.parseInt(req.getParameter("a")),
            Integer.parseInt(req.getParameter("b"))));
    }
}
