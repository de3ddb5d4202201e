/*
 * Stateless bean whose greet passes through the Brackets interceptor, while add sums two ints.
 * fail registers a synchronization with the transaction registry and then throws, so once the
 * container-managed transaction ends the console shows which kind of exception it was and the
 * final status.
 */
package com.fensalor.ejb.beans;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.transaction.Synchronization;
import javax.transaction.TransactionSynchronizationRegistry;

/**
 * A remote business view, an interceptor, a PostConstruct callback, the outcome of
 * the container-managed transaction after a system or an application exception.
 */
@Stateless
public class GreeterBean implements Greeter {
    @Resource
    TransactionSynchronizationRegistry tsr;

    @PostConstruct
    public void created() {
        System.out.println("EJBTEST GreeterBean PostConstruct");
    }

    /**
     * Example: greet("Ann") builds "Hello Ann", which Brackets returns as "[Hello Ann]".
     */
    @Interceptors(Brackets.class)
    public String greet(String name) {
        return "Hello " + name;
    }

    public int add(int a, int b) {
        return a + b;
    }

    public void fail(final boolean system) throws Refused {
        // The synchronization has to be registered before the throw, because after it no code in
        // this method runs to see how the transaction ended.
        tsr.registerInterposedSynchronization(new Synchronization() {
            public void beforeCompletion() {
            }

            public void afterCompletion(int status) {
                System.out.println("EJBTEST " + (system ? "system" : "application") + " exception, status " + status);
            }
        });
        // The runtime exception is a system exception and the checked Refused an application
        // exception, so the printed status tells the two transaction outcomes apart.
        if (system)
            throw new IllegalStateException("system");
        throw new Refused();
    }
}
