package com.fensalor.ejb.beans;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;

/** Job 1 (remote business view) and job 5 (an interceptor, a PostConstruct callback). */
@Stateless
public class GreeterBean implements Greeter {
    @PostConstruct
    public void created() {
        System.out.println("EJBTEST GreeterBean PostConstruct");
    }

    @Interceptors(Brackets.class)
    public String greet(String name) {
        return "Hello " + name;
    }

    public int add(int a, int b) {
        return a + b;
    }
}
