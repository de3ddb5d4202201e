package com.fensalor.ejb.beans;

import javax.annotation.PostConstruct;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/** A singleton whose PostConstruct runs in a transaction of its own. */
@Singleton
public class TxSingleBean implements Single {
    @PostConstruct
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void init() {
    }

    public String read() {
        return "read";
    }

    public String write() {
        return "write";
    }
}
