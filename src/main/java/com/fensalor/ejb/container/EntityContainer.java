/*
 * Manages entity bean instances for one deployed bean. It picks a concurrency policy from the
 * model and hands out contexts for existing or newly created entities. For container-managed beans
 * it drives load, store, create and remove through a lazily built persistence manager. preInvoke
 * enters an invocation, takes a context through createContext and starts transaction handling;
 * postInvoke settles the transaction and returns the context through releaseContext. Transaction
 * callbacks load and store state and release instances that a transaction still held. Components
 * are found first through the policy and then in the shared entity cache, keyed by the serialized
 * primary key.
 */
package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.CMPState;
import com.fensalor.ejb.persistence.PersistenceManager;
import com.fensalor.ejb.timer.EJBTimerService;
import com.fensalor.invocation.InvocationContext;

import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.PortableServer.Servant;

/**
 * Entity类型的EJB容器。
 */
public final class EntityContainer extends Container {

    //-------------------------------------------------------------------------
    // 属性变量定义
    //-------------------------------------------------------------------------

    private boolean isCMP = false;
    /**
     * May be null. isCMP20 and getPooledContext both treat null as a bean with no abstract schema
     * and no generated CMP class.
     */
    private AbstractSchema schema = null;
    /**
     * Volatile so that the unlocked first read in getPersistenceManager sees a fully published
     * manager. stop clears it, so a later call builds a new one.
     */
    private volatile PersistenceManager pm = null;
    /**
     * An optional public no-argument bean method that reports changes. It is kept only when it
     * exists and returns primitive boolean; otherwise it is null and isEJBModified assumes the
     * bean is modified.
     */
    private Method isModifiedMethod;
    /**
     * Set once in init from the concurrency-strategy property. Lookup, release, passivation and
     * destruction of contexts are all delegated to it. It is null after stop.
     */
    private ConcurrencyPolicy policy;
    /**
     * 由EJBManager提供的实体缓存。
     */
    private EntityCache cache;

    //-------------------------------------------------------------------------
    // 统计与访问控制
    //-------------------------------------------------------------------------

    /**
     * 此容器的统计信息。
     */
    EntityBeanStats stats = new EntityBeanStats();

    /**
     * 按调用类型索引的允许访问掩码。
     */
    private static final int[] validCall = new int[] {
        0, 513, 713, 975, 975, 647, 647, 975, 975, 975, 713, 975, 0, 0, 0
    };

    //-------------------------------------------------------------------------
    // 公共方法定义
    //-------------------------------------------------------------------------

    /**
     * 初始化容器。
     */
    void init(EJBManager manager, EJBModel model) throws Exception {
        super.init(manager, model);

        // The model must be an entity model; any other model fails here with a ClassCastException.
        EntityBeanModel entityModel = (EntityBeanModel)model;
        this.isCMP = entityModel.isCMP();
        this.schema = entityModel.getAbstractSchema();
        String method = entityModel.getIsModifiedMethodName();

        if (method != null) {
            try {
                // getMethod finds public methods only, including inherited ones, and here only the
                // form with no parameters.
                this.isModifiedMethod = ejbClass.getMethod(method);
                // A method returning the Boolean wrapper is rejected too, because only the
                // primitive boolean type is accepted.
                if (isModifiedMethod.getReturnType() != boolean.class)
                    isModifiedMethod = null;
            }
            catch (NoSuchMethodException e) {
                this.isModifiedMethod = null;
            }
        }

        // 设置这个Bean的并发策略。
        String strategy = entityModel.getProperty("concurrency-strategy");
        // A missing property means exclusive. The comparison ignores case, so "ReadOnly" also
        // selects the read-only policy.
        if (strategy == null || strategy.equalsIgnoreCase("exclusive")) {
            this.policy = new ExclusiveConcurrencyPolicy(this);
        }
        else if (strategy.equalsIgnoreCase("parallel")) {
            this.policy = new ParallelConcurrencyPolicy(this);
        }
        else if (strategy.equalsIgnoreCase("readonly")) {
            this.policy = new ReadOnlyConcurrencyPolicy(this);
            // Read-only beans are marked reentrant, so getContext never treats a second concurrent
            // call as reentrancy. getContext and createContext reject remove and create for them.
            this.isReentrant = true;
            this.isReadOnly = true;
        }
        else {
            // Any other value aborts init, leaving no policy set.
            throw new IllegalArgumentException("Unknown concurrency strategy: " +
            		strategy);
        }

        // The cache is shared through the manager; stop removes only this container's components
        // from it.
        this.cache = manager.getEntityCache();
    }

    /**
     * 停止容器。
     */
    public void stop() {
        // The persistence manager is destroyed first, then the policy, then this container's cache
        // entries.
        if (pm != null) {
            pm.destroy();
            pm = null;
        }
        if (policy != null) {
            policy.destroy();
            policy = null;
        }
        // 从缓存中移除此容器的所有组件。
        cache.removeAllComponents(this);
        super.stop();
    }

    /**
     * 返回此EJB的(CMP)容器管理数据是否存在。
     */
    public final boolean isCMP() {
        return isCMP;
    }

    /**
     * 返回此EJB是否为CMP 2。
     */
    public final boolean isCMP20() {
        // Both a schema and its CMP 2 flag are required, so a CMP bean without a schema reports
        // false.
        return (schema != null && schema.isCMP20);
    }

    /**
     * 返回此EJB的对象关系映射模型中的抽象模式元素。
     */
    public final AbstractSchema getAbstractSchema() {
        return schema;
    }

    /**
     * 返回Bean提供程序通过容器访问持久性存储的接口。
     */
    public final PersistenceManager getPersistenceManager() {
        // The assertion is checked only when assertions are enabled.
        assert isCMP;
        if (pm != null) {
            return pm;
        }

        // 双重检查，延迟创建持久化管理器。
        synchronized (this) {
            // The second check under the lock lets concurrent callers create at most one manager.
            // The write to the volatile field publishes it.
            if (pm == null) {
                try {
                    pm = getEJBModule().getPersistenceManagerFactory()
                    				   .newPersistenceManager(this);
                }
                catch (EJBException e) {
                    // An EJBException passes through unchanged and any other exception is wrapped,
                    // so callers see only EJBException.
                    throw e;
                }
                catch (Exception e) {
                    throw new EJBException(e);
                }
            }
        }
        return pm;
    }

    /**
     * 返回容器管理的EJB的统计信息。
     */
    public EJBStats getStats() {
        return stats;
    }

    /**
     * 验证当前方法是否允许访问EJBContext或Context。
     */
    public void checkAccess(int call, int mask) {
        // call indexes validCall and mask is a bit set. Access is allowed when they share at least
        // one bit. A call value outside 0 to 14 throws ArrayIndexOutOfBoundsException.
        if ((validCall[call] & mask) == 0) {
            throw new IllegalStateException("Operation not allowed");
        }
        // Bean管理持久性的finder中不允许此操作。
        if (mask == MethodOp.OP_GETTIMERSERVICE && !isCMP) {
            EJBInvocation inv = (EJBInvocation)InvocationContext.currentInvocation();
            if (inv.method != null && inv.method.isFind()) {
                throw new IllegalStateException("Operation not allowed");
            }
        }
    }

    /**
     * 创建新的EJB组件。
     */
    public Component createComponent() {
        return new EntityComponent(this);
    }

    //-------------------------------------------------------------------------
    // 实例化，析构和同步方法
    //-------------------------------------------------------------------------

    /**
     * 获取已存在的EJB的Context。
     */
    Context getContext(EJBInvocation inv)
        throws RemoveException, EJBException
    {
        // The read-only check comes first, so a remove on a read-only bean never reaches the
        // policy.
        if (isReadOnly && inv.method.isRemove()) {
            throw new RemoveException("Remove is not allowed for readonly " +
            		"entity bean");
        }

        // 从组件中获取组件key 。
        EntityComponent comp = (EntityComponent)inv.component;
        // A component whose key is null has no live entity behind it.
        if (comp.key == null) {
            throw new ContainerException.NO_SUCH_OBJECT(sm.get("ENTITY_REMOVED"));
        }

        // The loop retries because another thread may destroy the context between the policy
        // lookup and taking its lock. A retry asks the policy again for the same key.
        for (;;) {
            // 通过并发策略获取此key对应的上下文。
            EntityContextImpl ctx = policy.getContext(comp.key, inv.method);
            inv.context = ctx;
            synchronized (ctx) {
                if (ctx.state == Context.DESTROYED) {
                    // 实例已被销毁，重新获取。
                    continue;
                }
                else if (ctx.beingRemoved) {
                    throw new ContainerException.NO_SUCH_OBJECT(sm.get("ENTITY_REMOVED"));
                }
                else if (ctx.state == Context.INVOKING &&
                         !isReentrant && !isLocalCallBack(inv, ctx)) {
                    destroyEJB(ctx);
                    throw new EJBException(sm.get("REENTRANT_DETECTED"));
                }
                else {
                    // nested counts active calls on this instance, and releaseContext decrements
                    // it. A txStatus of -1 means no transaction outcome has been recorded during
                    // this call; afterCompletion overwrites it while the instance is INVOKING.
                    ctx.state = Context.INVOKING;
                    ctx.nested++;
                    ctx.component = comp;
                    ctx.txStatus = -1;
                    return ctx;
                }
            }
        }
    }

    /**
     * 从空闲池获取新的EJB上下文。
     */
    Context createContext(EJBInvocation inv)
        throws CreateException, EJBException
    {
        // A create on a read-only bean is refused before any pooled instance is taken.
        if (isReadOnly && inv.method.isCreate()) {
            throw new CreateException("Create is not allowed for readonly " +
            		"entity bean");
        }

        // Reuses a pooled instance or builds a new one, which also sets inv.context.
        EntityContextImpl ctx = (EntityContextImpl)getPooledContext();
        inv.context = ctx;

        // 重置持久性管理器中此实例的状态。
        if (isCMP && inv.method.isCreate()) {
            // Only create calls on CMP beans reset the manager's state for this instance; finders
            // and other home calls leave it alone.
            getPersistenceManager().ejbReset((EntityBean)ctx.getEJB());
        }

        // One instance moves from the pooled count to the ready count. Home calls that are not
        // creates keep it counted as pooled.
        if (inv.method.isCreate()) {
            // 统计根据方法类型分配的EJB实例。
            stats.removePooledCount();
            stats.addReadyCount();
        }
        ctx.state = Context.INVOKING;
        ctx.component = inv.component;
        ctx.txStatus = -1;
        // A fresh instance neither loads nor stores until postCreateEJB sets mustStore for CMP 2
        // beans.
        ctx.mustLoad = false;
        ctx.mustStore = false;
        return ctx;
    }

    /**
     * 更新状态并释放上下文。
     */
    void releaseContext(EJBInvocation inv) {
        EntityContextImpl ctx = (EntityContextImpl)inv.context;

        // A destroyed context has already left the policy through discardEJB, so there is nothing
        // to release.
        if (ctx.state == Context.DESTROYED)
            return;

        // No key means a home call or a create that never reached postCreateEJB, so the instance
        // simply returns to the pool.
        if (ctx.key == null) {
            // 这是一个新的EJB实例，未分配key 。
            addPooledContext(ctx);	// 返回到空闲队列。
            return;
        }

        // Read before the lock; afterCompletion may have set it while this call was running.
        int txStatus = ctx.txStatus;
        synchronized (ctx) {
            ctx.nested--;
            // With -1, an outer call still running (nested above 0) keeps the instance. If there
            // is no outer call but a current transaction, the instance is parked as INCOMPLETE and
            // afterCompletion releases it. Otherwise the policy releases it with txStatus. For
            // example, after create, nested 1 drops to 0; with a transaction the instance waits,
            // and without one it goes to the policy with -1.
            if (txStatus == -1) {
                if (ctx.nested > 0)
                    return;
                if (ctx.currentTx != null) {
                    // 实例仍属于当前事务，在afterCompletion中再释放。
                    ctx.state = Context.INCOMPLETE;
                    return;
                }
            }
        }

        // 交由并发策略释放此实例。
        policy.releaseContext(ctx, txStatus);
    }

    /**
     * 在Bean类中调用ejbCreate后执行，设置主键并将实例登记到当前事务。
     */
    void postCreateEJB(EJBInvocation inv, Object key)
        throws CreateException, EJBException {
        // A transaction already marked for rollback, or rolled back, fails the create before
        // anything is persisted.
        if (!isValidTx(inv.currentTx)) {
            throw new CreateException(sm.get("TX_ROLLEDBACK"));
        }

        EntityComponent comp    = (EntityComponent)inv.component;
        EntityContextImpl ctx   = (EntityContextImpl)inv.context;
        EntityBean bean         = (EntityBean)ctx.getEJB();

        // A CMP bean may return a null key from ejbCreate; the manager then reads the key from the
        // bean's fields.
        if (key == null && isCMP) {
            // 由持久性管理器从bean中取得主键。
            key = getPersistenceManager().getPrimaryKey(bean);
        }

        if (key == null) {
            throw new CreateException("Primary key field not initialized");
        }

        // The manager records the new entity. A CMP 2 bean is also flagged so that it is stored
        // after the call, or in beforeCompletion when there is a transaction.
        if (isCMP && isValidTx(inv.currentTx)) {
            getPersistenceManager().ejbCreate(key, bean);
            if (isCMP20())
                ctx.mustStore = true;
        }

        Transaction tx = inv.currentTx;
        // Registering the synchronization makes the transaction call beforeCompletion and
        // afterCompletion for this instance. Setting currentTx makes releaseContext defer the
        // release to afterCompletion.
        if (tx != null) {
            try {
                // 将此实例的同步添加到事务中。
                txTable.addEJBSync(tx, ctx);
            }
            catch (Exception e) {
                throw new EJBException(e);
            }
            assert ctx.currentTx == null;
            ctx.currentTx = tx;
        }

        // nested is set to 1 because createContext never incremented it, so the release after this
        // call brings it back to 0.
        comp.setKey(key);
        ctx.key = key;
        ctx.beingCreated = true;
        ctx.lastSyncTime = System.currentTimeMillis();
        ctx.nested = 1;

        // 通知并发策略实例已创建。
        policy.afterCreate(ctx);

        // 实例状态恢复为忙。
        ctx.state = Context.INVOKING;
    }

    /**
     * 在Bean类中调用ejbRemove后执行，将实例标记为正在删除。
     */
    void removeEJB(EJBInvocation inv, Throwable th)
        throws Exception
    {
        // If ejbRemove threw, nothing is changed here and the caller handles the exception.
        if (th != null)
            return;

        if (!isValidTx(inv.currentTx)) {
            throw new RemoveException(sm.get("TX_ROLLEDBACK"));
        }

        EntityContextImpl ctx = (EntityContextImpl)inv.context;

        // The CMP row is removed first. Timers for the key are then cancelled for CMP and BMP
        // beans alike. Finally, beingRemoved makes getContext and isEJBBeingRemoved reject the
        // entity, and clearing mustStore stops any later store.
        if (isCMP) {
            PersistenceManager pm = getPersistenceManager();
            EntityBean bean = (EntityBean)ctx.getEJB();
            pm.ejbRemove(ctx.key, bean);
        }

        // 取消此bean的计时器。
        EJBTimerService tservice = EJBTimerService.getInstance();
        if (tservice != null) {
            tservice.cancelTimers(this, ctx.key);
        }

        ctx.beingRemoved = true;
        ctx.mustStore = false;
    }

    /**
     * Returns true only inside a transaction where the policy holds a context for the key that is
     * flagged as being removed. findComponent uses this to report removed entities as not found.
     */
    boolean isEJBBeingRemoved(Object key) {
        Transaction tx = null;
        try {
            TransactionManager tm = getTransactionManager();
            // 没有事务时，不可能有正在删除的实例。
            if (tm.getStatus() == Status.STATUS_NO_TRANSACTION)
                return false;
            else
                tx = tm.getTransaction();
        } catch (SystemException e) {
            throw new EJBException(e);
        }
        // The lookup is scoped to the current transaction, so a removal pending in another
        // transaction is not seen.
        EntityContextImpl ctx = policy.getEJBWithTx(key, tx);
        // 检查当前事务中此EJB是否存在，以及是否已被请求删除。
        return (ctx != null && ctx.beingRemoved);
    }

    /**
     * 销毁EJB实例，释放资源。
     */
    void discardEJB(Context context) {
        // Checking and setting DESTROYED under the lock makes concurrent discards run only once.
        // It also makes getContext's loop fetch another context.
        synchronized(context) {
            if (context.state == Context.DESTROYED) {
                return;
            }
            context.state = Context.DESTROYED;
            context.component = null;
        }
        // The discard is counted, then the policy drops the context, then its resources are
        // closed.
        stats.addDiscardCount();
        policy.destroyContext((EntityContextImpl)context);
        InvocationContext.closeResources(context);
    }

    //-------------------------------------------------------------------------
    // 事务回调方法
    //-------------------------------------------------------------------------

    /**
     * 没有事务。
     */
    void preInvokeNoTx(EJBInvocation ii) {
        // A context returned by reset has mustLoad set, so the first call without a transaction
        // reloads the state first.
        EntityContextImpl ctx = (EntityContextImpl)ii.context;
        if (ctx.state == Context.DESTROYED) {
            return;
        }
        if (ctx.mustLoad) {
            loadEJB(ctx);
            ctx.mustLoad = false;
        }
    }

    /**
     * 没有事务。
     */
    void postInvokeNoTx(EJBInvocation ii) {
        EntityContextImpl ctx = (EntityContextImpl)ii.context;
        if (ctx.state == Context.DESTROYED) {
            return;
        }
        // Without a transaction, every call ends with a store while mustStore stays set; it is not
        // cleared here.
        if (ctx.mustStore) {
            storeEJB(ctx);
        }
    }

    /**
     * 在tx启动后，将EJB与新事务链接，并在需要时加载。
     */
    void afterBegin(EJBInvocation ii) {
        EntityContextImpl ctx = (EntityContextImpl)ii.context;
        if (ctx.state == Context.DESTROYED) {
            return;
        }
        // The policy is told about the new transaction first; only then does a pending load run
        // inside it.
        policy.afterBegin(ctx);
        if (ctx.mustLoad) {
            loadEJB(ctx);
            ctx.mustLoad = false;
        }
    }

    /**
     * 在提交当前事务之前将EJB状态同步到数据库。
     */
    void beforeCompletion(Context context) {
        EntityContextImpl ctx = (EntityContextImpl)context;
        if (ctx.state == Context.DESTROYED) {
            return;
        }
        // Any failure while storing destroys the instance and is rethrown, so the transaction sees
        // it.
        if (ctx.mustStore)
            enlistResourcesAndStoreEJB(ctx);
    }

    /**
     * 在当前事务完成后调用。
     *
     * @param status 完成当前事务的状态
     */
    void afterCompletion(Context context, int status) {
        EntityContextImpl ctx = (EntityContextImpl)context;

        if (ctx.state == Context.DESTROYED) {
            return;
        }
        // Every status other than committed, including unknown ones, is counted as a rollback.
        if (status == javax.transaction.Status.STATUS_COMMITTED) {
            stats.addCommittedCount();
        }
        else {
            stats.addRolledbackCount();
        }

        // A still-running call only records the outcome, and postInvoke passes it to the policy
        // through releaseContext. An INCOMPLETE instance is released here instead.
        if (ctx.state == Context.INVOKING) {
            // 实例仍在调用中，只记录事务状态，由releaseContext释放。
            ctx.txStatus = status;
        }
        else {
            // 在afterCompletion之后释放EJB实例。
            try {
                // A temporary invocation is entered so that callbacks made during release run with
                // this container and context. Errors are logged rather than thrown because the
                // transaction has already completed.
                InvocationContext.enter(new EJBInvocation(this, ctx, null, null));
                policy.releaseContext(ctx, status);
            }
            catch (Exception e) {
                log.error("Error release entity bean context.", e);
            }
            finally {
                InvocationContext.leave(null);
            }
        }
    }

    //-------------------------------------------------------------------------
    // 实用方法定义
    //-------------------------------------------------------------------------

    /**
     * 事务已标记回滚、已回滚或正在回滚时返回false。
     */
    private boolean isValidTx(Transaction tx) {
        // No transaction counts as valid.
        if (tx == null) {
            return true;
        }
        try {
            // For example, STATUS_ACTIVE or STATUS_COMMITTED gives true. A SystemException while
            // reading the status gives false.
            switch (tx.getStatus()) {
                case Status.STATUS_MARKED_ROLLBACK:
                case Status.STATUS_ROLLEDBACK:
                case Status.STATUS_ROLLING_BACK:
                    return false;
                default:
                    return true;
            }
        }
        catch (SystemException e) {
            return false;
        }
    }

    /**
     * 从持久状态加载EJB。
     */
    void loadEJB(EntityContextImpl ctx) {
        // For CMP beans the manager fills the fields first, so the bean's ejbLoad sees the loaded
        // values. A RemoteException from the bean becomes an EJBException that keeps the original
        // stack trace.
        EntityBean bean = (EntityBean)ctx.getEJB();
        if (isCMP) {
            getPersistenceManager().ejbLoad(ctx.key, bean);
        }
        try {
            ((EJBInvocation)InvocationContext
             .currentInvocation()).invokeType = MethodOp.MID_EJBLOAD;
            bean.ejbLoad();
        }
        catch (RemoteException e) {
            EJBException e1 = new EJBException(e.getMessage());
            e1.setStackTrace(e.getStackTrace());
            throw e1;
        }
        ctx.lastSyncTime = System.currentTimeMillis();
    }

    /**
     * 如果数据已改变，则返回true。
     */
    boolean isEJBModified(EntityContextImpl ctx) {
        // Defaults to true. CMPState beans report their dirty flag, and other beans use
        // isModifiedMethod. A bean with neither, or whose method throws, is always treated as
        // modified.
        EntityBean bean = (EntityBean)ctx.getEJB();
        boolean modified = true;
        if (bean instanceof CMPState) {
            modified = ((CMPState)bean).__CMP_getStatus() == CMPState.DIRTY;
        }
        else if (isModifiedMethod != null) {
            try {
                modified = (Boolean)isModifiedMethod.invoke(bean);
            }
            catch (Exception e) {
                // 假定这个bean是被修改过的。
            }
        }
        return modified;
    }

    /**
     * 将EJB状态存储到持久层，数据未修改时跳过。
     */
    void storeEJB(EntityContextImpl ctx) {
        EntityBean bean = (EntityBean)ctx.getEJB();
        // CMP beans always get ejbStore, while bean-managed beans get it only when modified. A
        // bean-managed sync time is updated here; the CMP sync time is updated only after the
        // manager writes.
        if (isCMP || isEJBModified(ctx)) {
            try {
                ((EJBInvocation)InvocationContext
                    .currentInvocation()).invokeType = MethodOp.MID_EJBSTORE;
                bean.ejbStore();
            }
            catch (RemoteException e) {
                EJBException e1 = new EJBException(e.getMessage());
                e1.setStackTrace(e.getStackTrace());
                throw e1;
            }
            if (!isCMP) {
                ctx.lastSyncTime = System.currentTimeMillis();
            }
        }
        // CMP数据只在事务有效且已修改时写入。
        if (isCMP && isValidTx(ctx.currentTx) && isEJBModified(ctx)) {
            getPersistenceManager().ejbStore(ctx.key, bean);
            ctx.lastSyncTime = System.currentTimeMillis();
        }
    }

    /**
     * 登记资源后存储EJB状态；出错时销毁该实例。
     */
    private void enlistResourcesAndStoreEJB(EntityContextImpl ctx) {
        // Runs the store inside its own invocation with resources enlisted, then delisted with
        // success and released. Any failure destroys the instance; checked exceptions are wrapped
        // in EJBException.
        try {
            InvocationContext.enter(new EJBInvocation(this, ctx, null, null));
            InvocationContext.enlistResources();
            storeEJB(ctx);
            InvocationContext.delistResources(XAResource.TMSUCCESS);
            InvocationContext.releaseResources(ctx);
        }
        catch (RuntimeException e) {
            destroyEJB(ctx);
            throw e;
        }
        catch (Error e) {
            destroyEJB(ctx);
            throw e;
        }
        catch (Exception e) {
            destroyEJB(ctx);
            throw new EJBException(e);
        }
        finally {
            InvocationContext.leave(null);
        }
    }

    //-------------------------------------------------------------------------
    // ejbActivate/ejbPassivate的处理。
    //-------------------------------------------------------------------------

    /**
     * 激活EJB实例。
     */
    void callEjbActivate(EntityContextImpl ctx) {
        // The current invocation must already be bound to this context. A failing ejbActivate
        // destroys the instance.
        EJBInvocation ii = (EJBInvocation)InvocationContext.currentInvocation();
        assert(ii.context == ctx);
        try {
            EntityBean bean = (EntityBean)ctx.getEJB();
            ii.invokeType = MethodOp.MID_EJBACTIVATE;
            bean.ejbActivate();
        }
        catch (Exception e) {
            destroyEJB(ctx);
            throw new EJBException("Error activating entity bean.", e);
        }
    }

    /**
     * 钝化一个EJB实例。
     *
     * @return 钝化成功时返回true
     */
    boolean callEjbPassivate(EntityContextImpl ctx) {
        // Any Throwable from ejbPassivate is logged and gives false; resources are closed only on
        // that failure path.
        EJBInvocation ii = (EJBInvocation)InvocationContext.currentInvocation();
        assert(ii.context == ctx);
        try {
            EntityBean bean = (EntityBean)ctx.getEJB();
            ii.invokeType = MethodOp.MID_EJBPASSIVATE;
            bean.ejbPassivate();
            return true;
        }
        catch (Throwable e) {
            log.error("Error passivating EJB.", e);
        }
        InvocationContext.closeResources(ctx);
        return false;
    }

    //-------------------------------------------------------------------------
    // 保护方法定义
    //-------------------------------------------------------------------------

    /**
     * 从空闲池获取上下文，如果没有可用的则创建新的EJB实例。
     */
    @Override
    Context getPooledContext() {
        // The current invocation must be an EJBInvocation; a pooled instance is reused when one is
        // available.
        EJBInvocation ii = (EJBInvocation)InvocationContext.currentInvocation();
        EntityContextImpl ctx  =
                           (EntityContextImpl)super.getPooledContext();
        if (ctx != null) {
            assert(ctx.state == Context.POOLED);
            ii.context = ctx;
            return ctx;
        }
        try {
            EntityBean bean;
            ii.invokeType = MethodOp.MID_CONSTRUCTOR;
            // 获取EJB实例。
            if (schema != null && schema.cmpClass != null) {
                bean = (EntityBean)schema.cmpClass.newInstance();
            }
            else {    // 普通bean。
                bean = (EntityBean)ejbClass.newInstance();
            }
            // 设置持久性管理器。
            if (bean instanceof CMPState) {
                PersistenceManager manager = getPersistenceManager();
                ((CMPState)bean).__CMP_setPersistenceManager(manager);
            }
            // 设置ejb context
            ii.context = ctx = new EntityContextImpl(this, bean);
            ii.invokeType = MethodOp.MID_SETCONTEXT;
            bean.setEntityContext(ctx);
        }
        catch (InstantiationException e) {
            throw new EJBException("Error creating entity bean.", e);
        }
        catch (IllegalAccessException e) {
            throw new EJBException("Error creating entity bean.", e);
        } catch (RemoteException e) {
            EJBException e1 = new EJBException(e.getMessage());
            e1.setStackTrace(e.getStackTrace());
            throw e1;
        }
        // A new instance counts as pooled until createContext's create path moves it to ready.
        ctx.state = Context.POOLED;
        stats.addPooledCount();
        return ctx;
    }

    /**
     * 销毁bean实例。类似于discardEJB，但这是在EJB已经空闲的情况下使用。
     *
     * @param context 空闲的上下文实例
     */
    @Override
    protected void destroyPooledContext(Context context) {
        // A second call on the same context returns early. Failures in unsetEntityContext are
        // logged, and resources are closed and the invocation left in every case.
        if (context.state == Context.DESTROYED) {
            return;
        }
        context.state = Context.DESTROYED;
        context.component = null;
        stats.removePooledCount();
        try {
            EJBInvocation ii = new EJBInvocation(this, context, null, null);
            InvocationContext.enter(ii);
            EntityBean bean = (EntityBean)context.getEJB();
            ii.invokeType = MethodOp.MID_SETCONTEXT;
            bean.unsetEntityContext();
        }
        catch (Exception e) {
            log.error("Error destroying entity bean.", e);
        }
        finally {
            InvocationContext.closeResources(context);
            InvocationContext.leave(null);
        }
    }

    /**
     * 交由并发策略钝化EJB。
     */
    void passivateEJB(EntityContextImpl ctx) {
        // The policy decides how and when the instance is passivated.
        policy.passivateEJB(ctx);
    }

    //-------------------------------------------------------------------------
    // preInvoke和postInvoke的实现细节
    //-------------------------------------------------------------------------

    /**
     * 在调用前创建上下文并处理事务。
     */
    public final Context preInvoke(MethodDesc md) throws PreInvokeException {
        // Any failure, checked or not, is wrapped in PreInvokeException. The context exists before
        // preInvokeTx runs, so transaction handling can link it.
        try {
            EJBInvocation ii = new EJBInvocation(this, null, null, md);
            InvocationContext.enter(ii);
            Context ctx = createContext(ii);
            assert(ii.context == ctx);

            // 预处理事务。
            preInvokeTx(ii);

            // 执行除findByPrimaryKey外的finder前，先把未存储的修改写入数据库，
            // 使查询能看到这些修改。
            if (md.isFind() && !md.isFindByPrimaryKey()) {
                // Finders other than findByPrimaryKey first flush unstored changes in the current
                // transaction, so their queries see them.
                flushCache();
            }

            // 返回此类调用的上下文实例。
            ii.invokeType = MethodOp.MID_HOME;
            return ctx;
        }
        catch (Throwable e) {
            throw new PreInvokeException(e);
        }
    }

    /**
     * Requires the invocation entered by preInvoke to still be current. The transaction is settled
     * first, then resources and the context are released. leave returns the exception the caller
     * should raise.
     */
    public final Throwable postInvoke(Throwable ejbExp) {
        EJBInvocation ii = (EJBInvocation)InvocationContext.currentInvocation();

        // 先处理事务。
        Throwable appExp = postInvokeTx(ii, ejbExp);

        // 释放资源和上下文。
        if (ii.context != null) {
            InvocationContext.releaseResources(ii.context);
            releaseContext(ii);
        }
        return InvocationContext.leave(appExp);
    }

    //-------------------------------------------------------------------------
    // 更新数据库，以便我们以后可以重新读取。
    //-------------------------------------------------------------------------

    public final void flushCache() {
        // A flush happens only inside a transaction that has registered instances.
        Transaction tx = null;
        try {
            tx = getTransactionManager().getTransaction();
        }
        catch (SystemException e) {
            throw new EJBException(e);
        }

        if (tx == null) {
            return;
        }
        List list = txTable.getRegisteredEJBs(tx);
        if (list == null) {
            return;
        }

        // Walks from the last registered instance down to index 0; for example, size 3 visits 2,
        // 1, 0. Instances of other entity containers are stored by their own container.
        for (int i = list.size(); --i >= 0; ) {
            Context ctx = (Context)list.get(i);
            if (ctx.state != Context.DESTROYED && ctx instanceof EntityContextImpl) {
                EntityContextImpl ectx = (EntityContextImpl)ctx;
                EntityContainer container = (EntityContainer)ctx.getContainer();
                if (ectx.mustStore) {
                    // 存储尚未写入的修改，以便find操作返回正确的结果。
                    container.enlistResourcesAndStoreEJB(ectx);
                }
            }
        }
    }

    /**
     * 按主键定位组件。
     */
    public final Component findComponent(Object key) throws FinderException {
        // 检查当前实例是否没有被删除。
        if (isEJBBeingRemoved(key)) {
            throw new ObjectNotFoundException(sm.get("ENTITY_REMOVED"));
        }

        // 先从并发策略中查找，找不到时通过findByPrimaryKey定位。
        Component comp = policy.getComponent(key);
        // The policy is asked first. Otherwise the persistence manager's findByPrimaryKey resolves
        // the key, and getComponent wraps the result.
        if (comp == null) {
            comp = getComponent(getPersistenceManager().ejbFindByPrimaryKey(key));
        }

        assert (comp.container == this);
        return comp;
    }

    /**
     * 返回一个代表相应EJB的组件。
     */
    public final Component getComponent(Object key) {

        // Lookup order is the policy, then the shared cache under the serialized key. A new
        // component replaces a missing cache entry or one whose key was cleared.
        EntityComponent comp = policy.getComponent(key);
        if (comp == null) {
            ObjectKey oid;
            try {
                // The key must be serializable; otherwise an EJBException is thrown.
                byte[] buff = serializeObject(key);
                oid = new ObjectKey(buff, this);
            } catch (IOException e) {
                throw new EJBException("Cannot create object key.", e);
            }

            // 尝试从缓存中获取组件。
            comp = cache.getComponent(oid);
            if (comp == null || comp.key == null) {
                comp = new EntityComponent(this, key, oid);
                cache.addComponent(oid, comp);
            }
        }
        return comp;
    }

    /**
     * 返回给定EJBObject OID的org.omg.PortableServer.Servant实例。
     */
    @Override
    Servant getEJBObjectTie(byte[] oid) {
        // The reverse path: the OID bytes are the serialized primary key. A cache miss
        // deserializes them and asks the policy, and otherwise builds a new component; either
        // result is cached. Unreadable bytes give CORBA OBJECT_NOT_EXIST.
        ObjectKey key = new ObjectKey(oid, this);
        EntityComponent comp = cache.getComponent(key);
        if (comp == null || comp.key == null) {
            Object pk;
            try {
                pk = deserializeObject(oid);
            } catch (IOException e) {
                throw new OBJECT_NOT_EXIST("Invalid object ID");
            } catch (ClassNotFoundException e) {
                throw new OBJECT_NOT_EXIST("Invalid object ID");
            }
            comp = policy.getComponent(pk);
            if (comp == null) {
                comp = new EntityComponent(this, pk, key);
            }
            cache.addComponent(key, comp);
        }
        return comp.getEJBObjectTie();
    }
}
