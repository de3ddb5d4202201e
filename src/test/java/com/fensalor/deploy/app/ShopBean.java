package com.fensalor.deploy.app;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;

/** The EJB module of the test EAR: only the role "buyer" may order. */
@Stateless
public class ShopBean implements Shop {
    @Resource
    private SessionContext ctx;
    @EJB
    private Stock stock;

    @RolesAllowed("buyer")
    public String order(String item) {
        return stock.take(item) + " for " + ctx.getCallerPrincipal().getName();
    }
}
