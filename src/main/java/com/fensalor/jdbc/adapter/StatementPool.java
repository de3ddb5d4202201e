/*
 * Holds at most one idle StatementHandle for reuse. add invalidates whatever was held before
 * taking the new one.
 */
package com.fensalor.jdbc.adapter;

/**
 * Statement是如何池化的
 *
 */
final class StatementPool {
    /**
     * 预编译SQL语句的池
     */
    private StatementHandle pooled;

    /**
     * 构造池
     */
    public StatementPool() {
        // do nothing
    }
    
    /**
     * 把句柄置成空闲，等待以后的重用
     */
    public void add(StatementHandle sm) {
        close();
        pooled = sm;
    }

    /**
     * 取预编译语句的句柄
     */
    public StatementHandle get(int flags) {
        // A handle comes back only when its flags match exactly: one held with 0x0001 is not
        // returned for a request of 0x0002, and it stays held.
        if ((pooled != null) && (pooled.flags == flags) && !pooled.closed) {
            StatementHandle sh = pooled;
            pooled = null;
            sh.reset();
            return sh;
        }

        return null;
    }

    /**
     * 释放池
     */
    public void close() {
        if (pooled != null) {
            StatementHandle sm = pooled;
            pooled = null;
            sm.invalidate();
        }
    }
}
