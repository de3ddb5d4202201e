package com.fensalor.naming.jndi;

import com.fensalor.service.Service;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * A service of the tests, run in the server: binds a java:/ name through the server's default
 * InitialContext, looks it up again and publishes what it found in the naming service as
 * "probe/javaslash", where a client reads it.
 */
public class JavaNamespaceProbe extends Service implements JavaNamespaceProbeMBean {

    public JavaNamespaceProbe() {
        super("JavaNamespaceProbe");
    }

    protected void startService() throws Exception {
        Context ic = new InitialContext();
        ic.bind("java:/probe/value", "local " + ic.getClass().getName());
        Object found = ic.lookup("java:/probe/value");
        ic.createSubcontext("probe").bind("javaslash", found);
    }
}
