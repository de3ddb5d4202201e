package com.fensalor.naming;

import com.fensalor.management.J2EEResourceMBean;

/**
 * JNDI资源MBean接口
 */
public interface JNDIResourceMBean extends J2EEResourceMBean {
}
