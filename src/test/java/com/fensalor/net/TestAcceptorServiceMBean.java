package com.fensalor.net;

import com.fensalor.service.ServiceMBean;

/**
 * For MuxerTest only: the management interface of TestAcceptorService.
 */
public interface TestAcceptorServiceMBean extends ServiceMBean {
}
