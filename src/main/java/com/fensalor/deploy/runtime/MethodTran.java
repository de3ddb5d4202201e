/*
 * Pairs an EJB method with an integer transaction attribute; both are set only by the constructor
 * and have no setters.
 */
package com.fensalor.deploy.runtime;

/**
 * 方法事务信息
 */
 public class MethodTran {

    private EJBMethod method;
    private int txAttr;

    public MethodTran() {}

    public MethodTran(EJBMethod method, int txAttr) {
        this.method = method;
        this.txAttr = txAttr;
    }

    public EJBMethod getMethod() {
        return this.method;
    }

    public int getTxAttr() {
        return this.txAttr;
    }
}
