/*
 * Adds XAResource to a pooled managed connection by passing each XA call to the driver's
 * XAResource, taken from the XAConnection at construction. getXAResource returns this object, so
 * start and end also tell the connection through transactionStarted and transactionCompleted.
 * isSameRM can apply a configured override.
 */
package com.fensalor.jdbc.adapter;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

///
/// 一个XA Capable的JDBC Connection的管理连接，在XA Connection的基础上增加了
/// XAResource功能接口。
///
public class XAManagedConnection extends CPManagedConnection
    implements XAResource
{
    ///
    /// MCF中未设置isSameRM覆盖值时，从该系统属性读取覆盖值
    ///
    public final static String IS_SAMERM_OVERRIDE_VALUE =

      "com.fensalor.transaction.isSameRMOverrideValue";

    ///
    /// JDBC连接底层的XAResource对象
    ///
    protected XAResource xares;

    ///
    /// 用XA连接构造管理连接，并取得其底层的XAResource
    ///
    public XAManagedConnection(JdbcManagedConnectionFactory mcf, SecurityInfo securityInfo,
                               XAConnection xacon)
        throws SQLException
    {
        super(mcf, securityInfo, xacon);
        xares = xacon.getXAResource();
    }

    public XAResource getXAResource() {
        return this;
    }

    public void start(Xid xid, int flags)
        throws XAException
    {
        xares.start(xid, flags);
        // Runs only after the driver's start succeeds, so a failed start never marks the
        // connection as in a transaction.
        transactionStarted();
    }

    public void end(Xid xid, int flags)
        throws XAException
    {
        // Called before the driver's end, so the connection is marked completed even if end
        // throws.
        transactionCompleted();
        xares.end(xid, flags);
    }

    public int prepare(Xid xid)
        throws XAException
    {
        return xares.prepare(xid);
    }

    public void commit(Xid xid, boolean onePhase)
        throws XAException
    {
        xares.commit(xid, onePhase);
    }

    public void rollback(Xid xid)
        throws XAException
    {
        xares.rollback(xid);
    }

    public void forget(Xid xid)
        throws XAException
    {
        xares.forget(xid);
    }


    public Xid[] recover(int flag)
        throws XAException
    {
        return xares.recover(flag);
    }

    public int getTransactionTimeout()
        throws XAException
    {
        return xares.getTransactionTimeout();
    }

    public boolean setTransactionTimeout(int timeout)
        throws XAException
    {
        return xares.setTransactionTimeout(timeout);
    }

    public boolean isSameRM(XAResource obj)
        throws XAException
    {
        Boolean override = this.mcf.getIsSameRMOverrideValue();
        if (override == null) {
            // An override set on the factory takes precedence over this property. Values other
            // than true or false, in any case, are ignored, and the driver then decides.
            String ov = System.getProperty(IS_SAMERM_OVERRIDE_VALUE);
            if (ov != null) {
                // only "true" or "false" recognized
                if ("true".equalsIgnoreCase(ov)) {
                    override = true;
                } else if ("false".equalsIgnoreCase(ov)) {
                    override = false;
                }
            }
        }
        if (override != null) {
            return override.booleanValue();
        } else if (obj instanceof XAManagedConnection) {
            // Another XAManagedConnection is unwrapped to its driver resource, so the driver
            // compares two of its own resources rather than a wrapper.
            return xares.isSameRM(((XAManagedConnection)obj).xares);
        } else {
            return xares.isSameRM(obj);
        }
    }
}
