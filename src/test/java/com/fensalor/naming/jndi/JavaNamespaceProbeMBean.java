/*
 * Management interface of JavaNamespaceProbe, adding nothing to ServiceMBean.
 */
package com.fensalor.naming.jndi;

import com.fensalor.service.ServiceMBean;

public interface JavaNamespaceProbeMBean extends ServiceMBean {
}
