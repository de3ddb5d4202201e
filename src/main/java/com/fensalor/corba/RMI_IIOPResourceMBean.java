package com.fensalor.corba;

import com.fensalor.management.J2EEResourceMBean;

/**
 * RMI-IIOP资源MBean接口
 */
public interface RMI_IIOPResourceMBean extends J2EEResourceMBean {
}
