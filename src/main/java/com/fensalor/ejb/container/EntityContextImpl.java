/*
 * Holds the per-instance state of an entity bean, which the entity container and its concurrency
 * policies read and change. This covers the load and store flags, call nesting, invoker and waiter
 * counts, the transaction outcome, and fields that chain contexts by transaction. reset returns
 * all of it to the state of an instance whose data must be reloaded.
 */
package com.fensalor.ejb.container;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.transaction.Transaction;

/**
 * 实体类型EJB的上下文实例。
 */
public final class EntityContextImpl extends Context implements EntityContext {

    //-------------------------------------------------------------------------
    // 私有变量定义
    //-------------------------------------------------------------------------

    /**
     * 下次调用前是否需要ejbLoad。
     */
    boolean mustLoad;
    /**
     * 是否需要ejbStore。
     */
    boolean mustStore;
    /**
     * 上次同步的时间戳，即上次调用ejbLoad或ejbStore的时间。
     */
    long lastSyncTime;
    /**
     * 此EJB实例的事务状态。
     */
    int txStatus;
    /**
     * 如果此上下文是由ejbCreate()创建的，则为true。
     */
    boolean beingCreated;
    /**
     * 如果此上下文已由ejbRemove()删除，则为true。
     */
    boolean beingRemoved;
    /**
     * 嵌套调用的次数，默认值为0。
     */
    int nested;
    /**
     * 所属的事务表条目。
     */
    TxTable.Entry ts;
    /**
     * 使用此EJB的调用者数。
     */
    int invokers;
    /**
     * 等待此EJB的线程数。
     */
    int waiters;
    /**
     * 按事务散列管理上下文时使用的字段。
     */
    Transaction hash_tx;
    /**
     * Together with hash_tx these form a chain entry. reset sets hash_code to -1 and clears the
     * link.
     */
    int hash_code;
    EntityContextImpl hash_next;


    //-------------------------------------------------------------------------
    // 构造函数定义
    //-------------------------------------------------------------------------

    /**
     * 构造函数。
     */
    EntityContextImpl(Container container, EntityBean bean) {
        super(container, bean);
    }

    //-------------------------------------------------------------------------
    // 保护方法定义
    //-------------------------------------------------------------------------

    /**
     * 重置此EJB上下文实例。
     */
    void reset() {
        super.reset();
        // After reset, the next call must load the state and may store it. createContext clears
        // both flags for new entities.
        mustLoad = true;
        mustStore = true;
        lastSyncTime = 0;
        // -1 means no transaction outcome has been recorded, as getContext and releaseContext
        // expect.
        txStatus = -1;
        beingCreated = false;
        beingRemoved = false;
        nested = 0;
        ts = null;
        invokers = 0;
        waiters = 0;
        hash_tx = null;
        hash_code = -1;
        hash_next = null;
    }

    //-------------------------------------------------------------------------
    // 接口EntityContext定义的公有方法定义
    //-------------------------------------------------------------------------

    /**
     * 返回此EJB实例的主键。
     */
    public Object getPrimaryKey() {
        // The access check runs first, so a disallowed call state throws even when a key is set.
        checkAccess(MethodOp.OP_GETPRIMARYKEY);
        if (key == null) {
            throw new IllegalStateException("Primary key is not available");
        }
        return key;
    }
}
