/*
 * Singleton created at deploy, printing a console line from PostConstruct. read takes a shared
 * lock, so its calls may overlap, while write takes an exclusive one.
 */
package com.fensalor.ejb.beans;

import javax.annotation.PostConstruct;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;
import javax.ejb.Startup;

/** A singleton created at deploy. */
@Singleton
@Startup
public class SingleBean implements Single {
    @PostConstruct
    public void init() {
        System.out.println("EJBTEST singleton created");
    }

    @Lock(LockType.READ)
    public String read() {
        return "read";
    }

    @Lock(LockType.WRITE)
    public String write() {
        return "write";
    }
}
