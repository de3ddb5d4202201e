/*
 * Describes one container method by packing its kind and interface view into the int type. The low
 * nibble (TYPE_MASK) holds a kind code, and bit 0x80 asks that the EJB object be kept when the
 * method throws. Bits inside INTF_MASK select the home, local, business and no-interface views,
 * and bit 0x8000 marks internal calls. The is* tests, getInvokeType and getIntf decode that int,
 * and getEJBMethodPermission maps the same view bits to a name for a JACC permission it caches. A
 * transaction attribute code, a role list, a read-lock flag and a timeout travel with it, and a
 * static initializer builds three shared internal descriptors.
 */
package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.EJBMethod;
import com.fensalor.deploy.runtime.Timeout;

import java.lang.reflect.Method;
import java.security.Permission;

import javax.ejb.EJBLocalObject;
import javax.security.jacc.EJBMethodPermission;

/**
 * 描述一个具体的方法。
 */
public class MethodDesc {

    //方法类别
    public static final int CREATE   =  0x01;
    public static final int REMOVE   =  0x02;
    public static final int BUSINESS =  0x03;
    public static final int FIND     =  0x04;
    public static final int TIMEOUT  =  0x05;
    public static final int STANDARD =  0x06;

    /**
     * Kind codes 1 to 6 are plain values, not flags, so they are compared for equality after
     * masking with 0x0f. Bit 0x80 lies outside this mask and never changes the kind.
     */
    public static final int TYPE_MASK =  0x0f;

    public static final int RETAIN_IF_EXCEPTION =  0x80;

    /**
     * REMOTE is zero, so a type with no view bits counts as remote. As a result BUSINESS_REMOTE
     * equals BUSINESS_INTF (0x0400), and LOCAL_HOME is 0x0300.
     */
    public static final int REMOTE           = 0x0000;
    public static final int HOME             = 0x0100;
    public static final int LOCAL            = 0x0200;
    public static final int LOCAL_HOME       = HOME | LOCAL;
    public static final int BUSINESS_INTF    = 0x0400;
    public static final int BUSINESS_REMOTE  = BUSINESS_INTF | REMOTE;
    public static final int BUSINESS_LOCAL   = BUSINESS_INTF | LOCAL;

    //no-interface view
    public static final int NO_INTF_VIEW        = 0x800;
    /**
     * LOCAL_BEAN is 0x0A00 and BUSINESS_LOCAL_BEAN is 0x0E00. getIntf and getEJBMethodPermission
     * treat only 0x0E00 as a local view.
     */
    public static final int LOCAL_BEAN          = NO_INTF_VIEW | LOCAL;
    public static final int BUSINESS_LOCAL_BEAN = BUSINESS_LOCAL | NO_INTF_VIEW;

    //接口类型掩码
    public static final int INTF_MASK = 0x7f00;

    /**
     * method supplies getName, the findByPrimaryKey match and the permission target. ejbMethod is
     * only stored and returned. Both are null in the wildcard descriptor and in the internal
     * business and create descriptors.
     */
    private Method                  method;
    private Method                  ejbMethod;

    private int                     type;
    /**
     * This is an int code with no meaning inside this class. The constructor sets 2 and the
     * internal descriptors set 5 or 0, and ParallelConcurrencyPolicy reads the caller's
     * transaction only for codes 2, 3 and 5.
     */
    private int                     txAttr;

    /**
     * Null means no permission check, an empty array means the method may not be called, and any
     * other array lists the allowed roles. The setter stores the caller's array itself.
     */
    private String[]                roles;

    /**
     * Built on the first call to getEJBMethodPermission and returned unchanged by every later
     * call.
     */
    private Permission              permission;

    private boolean                 readLock;

    private Timeout                 timeout;

    /** 内部调用。*/
    private static final int INTERNAL = 0x8000;

    /**
     * Every caller of the static getters gets the same instance, so calling a setter on one of
     * them changes it for all internal calls.
     */
    private static MethodDesc internal;
    private static MethodDesc internalCreate;
    private static MethodDesc internalRemove;

    static {
        // The type is 0x8000 | 0x0200 | 0x03 = 0x8203. It masks to BUSINESS with no HOME bit, so
        // isBusiness is true and getInvokeType gives MID_BUSINESS.
        internal = new MethodDesc(null, null, INTERNAL | LOCAL | BUSINESS);
        internal.setTxAttr(5);
        internal.setUnchecked();

        internalCreate = new MethodDesc(null, null, INTERNAL | LOCAL | CREATE);
        internalCreate.setTxAttr(0);
        internalCreate.setUnchecked();

        Method method = null;
        try {
            // A NoSuchMethodException becomes a NoSuchMethodError, so a failed lookup makes class
            // initialisation fail instead of leaving internalRemove null.
            method = EJBLocalObject.class.getMethod("remove", (Class[]) null);
        } catch(NoSuchMethodException e) {
            throw new NoSuchMethodError("remove");
        }
        internalRemove = new MethodDesc(method, null, INTERNAL | LOCAL | REMOVE);
        internalRemove.setTxAttr(5);
        internalRemove.setUnchecked();
    }

    public MethodDesc() {
        // Sets every interface bit and no kind bit. isLocal, isHome and isBusinessInterface are
        // then all true, every kind test is false, getInvokeType gives MID_BUSINESS and getIntf
        // gives ANY_INTF.
        this(null, null, INTF_MASK);     // wildcard
    }

    /**
     * The type is stored without any check. The defaults are transaction code 2, no role check, no
     * read lock and no timeout.
     */
    public MethodDesc(Method method, Method ejbMethod, int type) {
        this.method = method;
        this.ejbMethod = ejbMethod;
        this.type = type;
        txAttr = 2;
        roles = null;
        readLock = false;
        timeout = null;
    }

    public Method getMethod() {
        return method;
    }

    public Method getEjbMethod() {
        return ejbMethod;
    }

    public void setEjbMethod(Method ejbMethod) {
        this.ejbMethod = ejbMethod;
    }

    public String getName() {
        // Gives null for descriptors built without a Method.
        return method == null ? null : method.getName();
    }

    public int getType() {
        return type;
    }

    /** 返回跟此方法关联的EJB调用类别。*/
    public int getInvokeType() {
        // For example, internalCreate (0x8201) masks to 1 and gives MID_EJBCREATE. FIND gives
        // MID_HOME like a home business method, while STANDARD and kind 0 both fall through to
        // MID_BUSINESS.
        switch(type & TYPE_MASK) {
        case BUSINESS:
            return isHome() ? MethodOp.MID_HOME : MethodOp.MID_BUSINESS;
        case TIMEOUT:
            return MethodOp.MID_EJBTIMEOUT;
        case CREATE:
            return MethodOp.MID_EJBCREATE;
        case REMOVE:
            return MethodOp.MID_EJBREMOVE;
        case FIND:
            return MethodOp.MID_HOME;
        default:
            return MethodOp.MID_BUSINESS;
        }
    }

    /** 返回跟此方法关联的EJB接口类别。*/
    public int getIntf() {
        // Only the exact combinations listed map to a nonzero code. BUSINESS_REMOTE equals
        // BUSINESS_INTF. LOCAL_BEAN (0x0A00) and NO_INTF_VIEW alone give ANY_INTF.
        switch(type & MethodDesc.INTF_MASK) {
        case MethodDesc.REMOTE:
            return EJBMethod.REMOTE_INTF;
        case MethodDesc.HOME:
            return EJBMethod.HOME_INTF;
        case MethodDesc.LOCAL:
            return EJBMethod.LOCAL_INTF;
        case MethodDesc.LOCAL_HOME:
            return EJBMethod.LOCAL_HOME_INTF;
        case MethodDesc.BUSINESS_INTF:
            return EJBMethod.REMOTE_INTF;
        case MethodDesc.BUSINESS_LOCAL:
            return EJBMethod.LOCAL_INTF;
        case MethodDesc.BUSINESS_LOCAL_BEAN:
            return EJBMethod.LOCAL_INTF;
        default:
            return EJBMethod.ANY_INTF;
        }
    }

    /** 是否为本地方法（ejb[2].1 方法或本地业务方法）*/
    public final boolean isLocal() {
        // Also true for LOCAL_HOME, LOCAL_BEAN and BUSINESS_LOCAL_BEAN, because each of them
        // contains the 0x0200 bit.
        return (type & LOCAL) != 0;
    }

    public final boolean isNoInterfaceView() {
        return (type & NO_INTF_VIEW) != 0;
    }

    public final boolean isHome() {
        return (type & HOME) != 0;
    }

    public final boolean isBusinessInterface() {
        return (type & BUSINESS_INTF) != 0;
    }

    /** 是否为创建方法（ejb2.1）。*/
    public final boolean isCreate() {
        return (type & TYPE_MASK) == CREATE;
    }

    /** 是否为删除方法（ejb2.1）。*/
    public final boolean isRemove() {
        return (type & TYPE_MASK) == REMOVE;
    }

    /** 当方法抛出异常时，EJB对象是否需要保留在内存中。*/
    public final boolean retainIfException() {
        return (type & RETAIN_IF_EXCEPTION) != 0;
    }

    /** 是否为业务方法（ejb2.1)。*/
    public final boolean isBusiness() {
        // isBusiness and isHomeBusiness split the BUSINESS kind on the HOME bit, so for a BUSINESS
        // type exactly one of them is true.
        return (type & TYPE_MASK) == BUSINESS && (type & HOME) == 0;
    }

    /** 是否为home(ejb2.1)。*/
    public final boolean isHomeBusiness() {
        return (type & TYPE_MASK) == BUSINESS && (type & HOME) != 0;
    }

    /** 是否为查找方法（ejb2.1）。*/
    public final boolean isFind() {
        return (type & TYPE_MASK) == FIND;
    }

    /** 是否为CMP实体的findByPrimaryKey方法（ejb2.1）。*/
    public final boolean isFindByPrimaryKey() {
        if ((type & TYPE_MASK) != FIND) return false;
        // This line is reached only for the FIND kind, and a FIND descriptor therefore needs a
        // non-null method.
        if (method.getName().equals("findByPrimaryKey")) return true;
        return false;
    }

    /** 是否为定时器方法。*/
    public final boolean isTimeout() {
        return (type & TYPE_MASK) == TIMEOUT;
    }

    public final boolean isStandard() {
        return (type & TYPE_MASK) == STANDARD;
    }

    /** 返回此方法关联的事务属性。*/
    public int getTxAttr() {
        return txAttr;
    }

    /** 设置此方法关联的事务属性。*/
    public void setTxAttr(int txAttr) {
        this.txAttr = txAttr;
    }

    /** 是否此方法不允许调用。*/
    public boolean isUncallable() {
        // An empty array and null are distinct states. A non-empty array makes both isUncallable
        // and isUnchecked false.
        return roles != null && roles.length == 0;
    }

    /** 设置此方法不允许调用。*/
    public void setUncallable() {
        this.roles = new String[0];
    }

    /** 此方法是否为公开方法，不需要权限检查。*/
    public boolean isUnchecked() {
        return roles == null;
    }

    /** 设置此方法为公开方法，不需要权限检查。*/
    public void setUnchecked() {
        this.roles = null;
    }

    /** 标记此方法为内部方法，并设置为公开方法，不需要权限检查。*/
    public void setInternalUnchecked() {
        // INTERNAL lies outside INTF_MASK and TYPE_MASK, so OR-ing it in leaves getIntf and every
        // kind test unchanged.
        type |= INTERNAL;
        roles = null;
    }

    /** 返回此方法允许的角色列表。*/
    public String[] getAllowedRoles() {
        return roles;
    }

    /** 设置此方法允许的角色列表。*/
    public void setAllowedRoles(String[] roles) {
        this.roles = roles;
    }

    public Permission getEJBMethodPermission(String ejbName) {
        if (permission == null) {
            String intf;
            // Uses the same cases as getIntf. For example, 0x0600 gives "Local", while 0x0A00 or
            // 0x0800 gives the empty string.
            switch(type & INTF_MASK) {
            case MethodDesc.REMOTE:
                intf = "Remote";
                break;
            case MethodDesc.HOME:
                intf = "Home";
                break;
            case MethodDesc.LOCAL:
                intf = "Local";
                break;
            case MethodDesc.LOCAL_HOME:
                intf = "LocalHome";
                break;
            case MethodDesc.BUSINESS_INTF:
                intf = "Remote";
                break;
            case MethodDesc.BUSINESS_LOCAL:
                intf = "Local";
                break;
            case MethodDesc.BUSINESS_LOCAL_BEAN:
                intf = "Local";
                break;
            default:
                intf = "";
                break;
            }
            permission = new EJBMethodPermission(ejbName, intf, method);
        } else {
            // After the first call the ejbName argument is ignored. It is only checked against the
            // cached name when assertions are enabled, and null skips that check.
            assert ejbName == null || permission.getName().equals(ejbName);
        }
        return permission;
    }

    /** 获得一个内部方法的描述对象。*/
    public static MethodDesc getInternal() {
        return internal;
    }

    public static MethodDesc getInternalCreate() {
        return internalCreate;
    }

    public static MethodDesc getInternalRemove() {
        return internalRemove;
    }

    public boolean isInternal() {
        return (type & INTERNAL) != 0;
    }

    /** 此方法是否附加读锁。*/
    public boolean isReadLock() {
        return readLock;
    }

    /** 设置此方法是否附加读锁。*/
    public void setReadLock(boolean readLock) {
        this.readLock = readLock;
    }

    public Timeout getTimeout() {
        return timeout;
    }

    public void setTimeout(Timeout timeout) {
        this.timeout = timeout;
    }
}
