/*
 * Stateful counter in which n holds the sum of every increment for one client session, and done,
 * marked Remove, ends that session. The passivation, activation and PreDestroy callbacks print the
 * current n to the console with an EJBTEST prefix.
 */
package com.fensalor.ejb.beans;

import java.io.Serializable;
import javax.annotation.PreDestroy;
import javax.ejb.PostActivate;
import javax.ejb.PrePassivate;
import javax.ejb.Remove;
import javax.ejb.Stateful;

/** A stateful bean, passivated when the session cache is full. */
@Stateful
public class CounterBean implements Counter, Serializable {
    private int n;

    /**
     * Example: increment(2) then increment(3) on one session returns 2, then 5.
     */
    public int increment(int by) {
        n += by;
        return n;
    }

    @PrePassivate
    public void passivate() {
        System.out.println("EJBTEST passivate " + n);
    }

    @PostActivate
    public void activate() {
        System.out.println("EJBTEST activate " + n);
    }

    @Remove
    public void done() {
    }

    @PreDestroy
    public void destroyed() {
        System.out.println("EJBTEST CounterBean PreDestroy " + n);
    }
}
