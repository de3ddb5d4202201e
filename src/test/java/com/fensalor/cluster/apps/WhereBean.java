package com.fensalor.cluster.apps;

import java.io.File;

import javax.ejb.Stateless;

/** The clustered stateless bean of the cluster tests: it answers with its server's name. */
@Stateless
public class WhereBean implements Where {
    public String where() {
        return new File(System.getProperty("com.fensalor.domain.home")).getName();
    }
}
