package com.fensalor.corba.rmi;

import com.fensalor.service.Service;

import javax.naming.InitialContext;

/**
 * A service of the tests, run in the server: exports a HelloImpl and binds it as "hello".
 */
public class HelloService extends Service implements HelloServiceMBean {

    private HelloImpl hello;

    public HelloService() {
        super("HelloService");
    }

    protected void startService() throws Exception {
        hello = new HelloImpl();
        new InitialContext().rebind("hello", hello);
    }
}
