package com.fensalor.ejb.beans;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/** An EJB 2.x stateless bean with a remote home (declared in ejb-jar.xml). */
public class CalcBean implements SessionBean {
    public void ejbCreate() {}
    public int mul(int a, int b) { return a * b; }
    public void ejbActivate() {}
    public void ejbPassivate() {}
    public void ejbRemove() {}
    public void setSessionContext(SessionContext ctx) {}
}
