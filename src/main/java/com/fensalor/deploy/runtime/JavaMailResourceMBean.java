package com.fensalor.deploy.runtime;

import com.fensalor.management.J2EEResourceMBean;

/**
 * A JavaMail session is a parameterized source for JavaMail enabled
 * mail connections.
 */
public interface JavaMailResourceMBean extends J2EEResourceMBean {
}
