/*
 * Base lifecycle for managed services, kept in the `fensalor` JMX domain. The hooks `initService`,
 * `startService`, `stopService` and `destroyService` do nothing by default, and subclasses
 * override them. `init`, `start`, `stop` and `destroy` wrap those hooks with logging and state
 * tracking. In `start` and `stop`, each change of `state` sends a `ServiceControlNotification`
 * whose type matches the new state. `start` runs only from STOPPED or FAILED, `stop` runs only
 * from RUNNING, and `destroy` calls `stop` first when the state is not STOPPED.
 */
package com.fensalor.service;

import com.fensalor.logging.Logger;
import com.fensalor.management.J2EEManagedObject;
import com.fensalor.util.StringManager;

import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * 表示其是一个服务，通过其
 * <code>Container</code>的方法控制服务的启动和停止.
 * <p>
 * 服务名对于任何一个<code>Domain</code>而言必须是唯一
 * 的，不允许有两个名称一样的服务。
 */
public abstract class Service extends J2EEManagedObject implements ServiceMBean {

    //系统自用的Domain
    public static final String SYSTEM_DOMAIN = "fensalor";

    /**
     * Service状态表示字符串：starting, running, stopping, stopped, failed
     */
    public static final String STATE_STRINGS[] = {
        "Starting",
        "Running",
        "Stopping",
        "Stopped",
        "Failed"
    };

    /** @deprecated */
    @Deprecated
    public static final String PRIORITY_HIGH         = "H";

    /** @deprecated */
    @Deprecated
    public static final String PRIORITY_ABOVE_NORMAL = "A";

    /** @deprecated */
    @Deprecated
    public static final String PRIORITY_NORMAL       = "N";

    /** @deprecated */
    @Deprecated
    public static final String PRIORITY_BELOW_NORMAL = "B";

    /** @deprecated */
    @Deprecated
    public static final String PRIORITY_LOW          = "L";

    /** @deprecated */
    @Deprecated
    public static final String PRIORITY_STRINGS[] = {
        PRIORITY_HIGH,
        PRIORITY_ABOVE_NORMAL,
        PRIORITY_NORMAL,
        PRIORITY_BELOW_NORMAL,
        PRIORITY_LOW
    };

    /**
     * Service优先级
     * @deprecated
     */
    @Deprecated
    protected String servicePriority = null;

    /**
     * Service状态
     */
    protected int state = STOPPED;

    /**
     * Service启动的时间，利用<code>System.currentTimeMillis()</code>获取
     */
    protected long startTime;

    /**
     * Service日志输出实例
     */
    protected Logger log;

    /**
     * A single static message lookup that every instance shares to resolve the log message keys
     * used below.
     */
    private static StringManager sm = StringManager.getManager();

    /**
     * 没有任何Service名字初始化Service，只允许在后续程序中设置服务名
     */
    protected Service() {
        this(null);
    }

    /**
     * 使用给出的Servie名初始化Service
     * @param name  Service名字
     */
    protected Service(String name) {
        // The j2eeType "Service" with no parent makes `getObjectName` build the name through
        // `createServiceName`.
        this("Service", name, null);
    }

    /**
     * 使用给出的Servie名初始化Service
     * @param j2eeType  Service类型
     * @param name Service名字
     * @param parent Service的父对象名字
     */
    public Service(String j2eeType, String name, ObjectName parent) {
        super(j2eeType, name, parent);
        // The logger category is fixed here from the constructor name, so a null name gives
        // "service.null". Changing the logger later goes through `setLogger`.
        this.log = Logger.getLogger("service." + name);
    }

    public int getState() {
        return this.state;
    }

    public String getStateString() {
        // Indexes the label array directly by the numeric state, so the state constants must line
        // up with the order of `STATE_STRINGS`.
        return STATE_STRINGS[this.state];
    }

    public long getStartTime() {
        return this.startTime;
    }

    public Logger getLogger() {
        return this.log;
    }

    /**
     * 设置log实例
     */
    protected void setLogger(Logger log) {
        this.log = log;
    }

    /**
     * 初始化本地的服务，运行initService方法，如果initService方法运行出错，
     * 触发异常，并输出运行的log
     */
    protected synchronized void init() throws Exception {
        // Unlike `start` and `stop`, `init` never touches `state` or sends notifications, so a
        // failed init leaves the state unchanged.
        log.debug(sm.get("service.init"));
        try {
            initService();
        }
        catch(ServiceIgnoredException e) {
            log.debug(sm.get("service.init.ignored"));
            throw e;
        }
        catch(Exception e) {
            log.error(sm.get("service.init.failed"), e);
            throw e;
        }
        log.debug(sm.get("service.init.succeed"));
    }

    /**
     * 销毁本地的服务，如果service的状态不是Stopped则先运行停止方法
     * 再运行destoryService方法，如果destroyService方法运行出错，
     * 仅输出运行的log
     */
    protected synchronized void destroy() {
        // `stop` acts only on RUNNING. A service in FAILED or STARTING state therefore goes
        // straight to `destroyService` without `stopService` being called.
        if(state != STOPPED)
            stop();
        log.debug(sm.get("service.destroy"));
        try {
            destroyService();
        }
        catch(Exception e) {
            // A failing `destroyService` is only logged at notice level, so callers of `destroy`
            // never see the exception.
            log.notice(sm.get("service.destroy.failed"), e);
        }
        log.debug(sm.get("service.destroy.succeed"));
    }

    /**
     * 通过运行<code>startService</code>方法启动服务，
     * 如果<code>startService</code>方法运行发生异常
     * 则输出error信息，并且触发异常
     */
    public synchronized void start() throws Exception {
        // Calling `start` while STARTING, RUNNING or STOPPING does nothing. FAILED is accepted so
        // that a failed service can be started again.
        if(state != STOPPED && state != FAILED)
            return;
        log.debug(sm.get("service.start"));
        state = STARTING;
        stateChanged();
        try {
            // The start time is recorded before `startService` runs, so it marks the attempt and
            // is also kept when the start fails.
            startTime = System.currentTimeMillis();
            startService();
        }
        catch(Exception e) {
            // The state is set to FAILED and the notification is sent before rethrowing, so
            // listeners learn of the failure even if the caller swallows the exception.
            state = FAILED;
            stateChanged();
            log.error(sm.get("service.start.failed"), e);
            throw e;
        }
        state = RUNNING;
        stateChanged();
        log.info(sm.get("service.start.succeed"));
    }

    /**
     * 开启服务，由于Service没有子服务所以和调用
     * 调用<code>start</code>方法相同
     */
    public void startRecursive() throws Exception {
        start();
    }

    /**
     * 通过调用<code>stopService</code>终止服务的执行，
     * 如果调用出错，则终止服务，写状态日志，
     * 并且输出warning信息
     */
    public synchronized void stop() {
        // Stopping is a no-op unless the service is RUNNING, including when it is STOPPED or
        // FAILED.
        if(state != RUNNING)
            return;
        log.debug(sm.get("service.stop"));
        state = STOPPING;
        stateChanged();
        try {
            // 关闭中出错 ,仅在日志中添加错误信息
            stopService();
        }
        catch(Exception e) {
            // A stop failure does not propagate. The service ends in FAILED, which `start` accepts
            // later.
            state = FAILED;
            stateChanged();
            log.warning(sm.get("service.stop.failed"), e);
            return;
        }
        state = STOPPED;
        stateChanged();
        log.info(sm.get("service.stop.succeed"));
    }

    /**
     * 停止服务后，立刻启动它
     */
    public void restart() throws Exception {
        // If `stop` fails, the state becomes FAILED and `start` still proceeds. If the service was
        // already STOPPED, `stop` does nothing and this acts as a plain start.
        stop();
        start();
    }

    /**
     * 状态改变
     */
    private void stateChanged() {
        String type;
        // Maps each of the five states to its notification type. An unknown state trips the
        // assertion when assertions are enabled, and otherwise returns without sending anything.
        switch(state) {
        case STARTING:
            type = ServiceControlNotification.STARTING_NOTIFICATION;
            break;
        case RUNNING:
            type = ServiceControlNotification.RUNNING_NOTIFICATION;
            break;
        case STOPPING:
            type = ServiceControlNotification.STOPPING_NOTIFICATION;
            break;
        case STOPPED:
            type = ServiceControlNotification.STOPPED_NOTIFICATION;
            break;
        case FAILED:
            type = ServiceControlNotification.FAILED_NOTIFICATION;
            break;
        default:
            assert false;
            return;
        }
        // The inherited counter is incremented before use, so each notification from this object
        // carries a new, larger sequence number.
        sendNotification(new ServiceControlNotification(type,
                                                        this, ++sequenceNumber));
    }

    /**
     * 获得在本服务中可能触发事件的类型
     * @return 返回状态触发事件
     */
    public String[] getEventTypes() {
        return STATE_MANAGEABLE_EVENT_TYPES;
    }

    // -------------------------------------------------- J2EEManagedObject Methods

    /**
     * 获取本服务在<code>MBeanServer</code>中注册所用的对象名。
     * 如果本服务的j2eeType为Service，则在<code>parent</code>为null时
     * 根据服务名创建对象名，否则直接使用<code>parent</code>；
     * 其它类型则交由父类处理。
     * @param server    用来注册本服务的<code>MBeanServer</code>
     * @param parent    传入的对象名
     */
    protected ObjectName getObjectName(MBeanServer server, ObjectName parent)
            throws Exception {
        String j2eeType = getJ2eeType();
        // For the "Service" type, a caller-supplied name is returned as is and is not wrapped.
        // Only a null name is replaced by the `fensalor` form.
        if (j2eeType.equals("Service")) {
            if (parent == null)
                parent = createServiceName(getName());
        } else {
            parent = super.getObjectName(server, parent);
        }
        return parent;
    }

    /**
     * 创建表示本<code>Service</code>的<code>ObjectName</code>，其对象名具有如下的格式：
     * fensalor:j2eeType=Service,name=name。
     * @param name  本服务名
     * @return 返回本服务的对象名
     */
    public static ObjectName createServiceName(String name) {
        try {
            // For example, a name of "mail" yields the object name
            // fensalor:j2eeType=Service,name=mail. Key order in the table does not matter to
            // `ObjectName`.
            Hashtable h = new Hashtable();
            h.put("j2eeType", "Service");
            h.put("name", name);
            return new ObjectName(SYSTEM_DOMAIN, h);
        }
        catch(MalformedObjectNameException e) {
            // The checked JMX exception is turned into an unchecked one so that this static helper
            // can be used without a throws clause.
            throw new IllegalArgumentException(
                "Invalid object name '" + name + "': " + e);
        }
    }

    /** @deprecated */
    @Deprecated
    public String getServicePriority() {
        return servicePriority;
    }

    /** @deprecated */
    @Deprecated
    public void setServicePriority(String servicePriority) {
        // The match ignores case, so "h" is accepted and stored exactly as given, in lowercase. A
        // null never matches any entry and is rejected.
        if(!isPriorityExist(servicePriority))
            throw new IllegalArgumentException("Illegal priority " + servicePriority);
        this.servicePriority = servicePriority;
    }

    /** @deprecated */
    @Deprecated
    protected boolean isPriorityExist(String priority) {
        for(int i = 0; i < Service.PRIORITY_STRINGS.length; i++) {
            if(Service.PRIORITY_STRINGS[i].equalsIgnoreCase(priority))
                return true;
        }
        return false;
    }

    /**
     * Default hooks that do nothing, so a subclass overrides only the lifecycle steps it needs.
     */
    protected void initService() throws Exception {
        return;
    }

    protected void startService() throws Exception {
        return;
    }

    protected void stopService() throws Exception {
        return;
    }

    protected void destroyService() throws Exception {
        return;
    }
}
