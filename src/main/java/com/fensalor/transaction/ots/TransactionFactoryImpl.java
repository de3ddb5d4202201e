/*
 * Creates ControlImpl objects on a POA in three ways: fresh with a timeout, from a propagation
 * context, or from an xid. It also exposes itself as a CORBA TransactionFactory. The public create
 * and recreate wrap the local variants and return each control's CORBA reference, while the local
 * variants, used directly by TransactionCurrent, return the ControlImpl itself. Existing controls
 * are found through RecoveryManager's static table, so both recreate variants reuse a control
 * already registered for the same xid instead of building a second one.
 */
package com.fensalor.transaction.ots;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryHelper;
import org.omg.CosTransactions.TransactionFactoryPOATie;
import org.omg.PortableServer.POA;

/**
 * 分布式事务工厂，它用POA的方式为外部提供事务创建功能。
 */
public class TransactionFactoryImpl extends LocalObject
        implements TransactionFactory {
    /** 用于创建事务控制器的POA。 */ 
    private POA poa;
    /** 本事务工厂服务实例的远程引用。 */
    private TransactionFactory thisRef;

    public TransactionFactoryImpl(POA poa) {
        this.poa = poa;
    }

    /**
     * 根据超时时间建立父事务，即没有关联父结构的事务。
     */
    public Control create(int timeout) {
        // Returns the new control's CORBA reference; TransactionCurrent calls local_create
        // directly when it wants the object itself.
        return local_create(timeout).thisObject();
    }

    /**
     * 根据传播上下文恢复子事务。
     */
    public Control recreate(PropagationContext ctx) {
        // Returns the reference of either an existing or a new control for the context's
        // transaction.
        return local_recreate(ctx).thisObject();
    }

    ControlImpl local_create(int timeout) {
        return new ControlImpl(poa, timeout);
    }

    /**
     * 根据传播上下文创建本地事务控制器。
     * 如果已经存在相关事务控制器，则返回原有控制器。
     */
    ControlImpl local_recreate(PropagationContext ctx) {
        // The otid is converted to an XID for the lookup; a control that is already registered
        // wins over a new one.
        ControlImpl control = getControl(XID.importOtid(ctx.current.otid));
        if (control != null)
            return control;

        return new ControlImpl(poa, ctx);
    }

    /**
     * 根据xid重新创建事务控制器。
     * 如果已经存在相关事务控制器，则返回原有控制器。
     */
    ControlImpl recreate(XID xid, int timeout) {
        // Returns the registered control as it is, so a different timeout passed here does not
        // affect that control.
        ControlImpl control = getControl(xid);
        if (control != null)
            return control;

        return new ControlImpl(poa, xid, timeout);
    }

    /**
     * The tie servant is activated on the first call only, and later calls return the cached
     * reference. Any activation failure becomes INTERNAL without its cause.
     */
    public TransactionFactory thisObject() {
        if (thisRef == null) {
            try {
                TransactionFactoryPOATie servant = new TransactionFactoryPOATie(this);
                byte[] objId = poa.activate_object(servant);
                thisRef = TransactionFactoryHelper.narrow(poa.id_to_reference(objId));
            } catch(Exception ex) {
                throw new INTERNAL();
            }
        }
        return thisRef;
    }

    /**
     * 查看当前事务服务的统计情况。
     * @deprecated
     */
    @Deprecated
    public TransactionStats stats() {
        return RecoveryManager.stats();
    }

    /**
     * 添加事务控制器到事务表中。
     * @deprecated
     */
    @Deprecated
    void addControl(XID xid, ControlImpl control) {
        // These table methods delegate to the static RecoveryManager, so the table is shared
        // instead of belonging to one factory.
        RecoveryManager.addControl(xid, control);
    }

    /** @deprecated */
    @Deprecated
    void removeControl(XID xid) {
        RecoveryManager.removeControl(xid);
    }

    /** @deprecated */
    @Deprecated
    public ControlImpl getControl(XID xid) {
        return RecoveryManager.getControl(xid);
    }
}
