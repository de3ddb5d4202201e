package com.fensalor.deploy.app;

import java.io.IOException;

import javax.ejb.EJB;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The web module of the test EAR: calls the bean of the EJB module. */
public class ShopServlet extends HttpServlet {
    @EJB
    private Shop shop;

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.getWriter().print(shop.order(req.getParameter("item")) + " in " + req.getContextPath());
    }
}
