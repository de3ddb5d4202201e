package com.fensalor.security;

import com.fensalor.service.ServiceMBean;

/**
 * Management interface of the security service. Each setter emits an
 * attribute change notification.
 */
public interface SecurityServiceMBean extends ServiceMBean {

    public String getClientRootCA();
    public void setClientRootCA(String clientRootCA);

    public boolean isKrb5Enabled();
    public void setKrb5Enabled(boolean krb5Enabled);

    public String getKrb5Principal();
    public void setKrb5Principal(String krb5Principal);

    public String getKrb5Password();
    public void setKrb5Password(String krb5Password);

    /**
     * Refreshes the installed policy.
     */
    public void refresh();

    /**
     * Returns the name of the default realm.
     */
    public String getDefaultRealm();
}
