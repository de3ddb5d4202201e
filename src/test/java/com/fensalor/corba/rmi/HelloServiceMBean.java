package com.fensalor.corba.rmi;

import com.fensalor.service.ServiceMBean;

public interface HelloServiceMBean extends ServiceMBean {
}
