/*
 * Management interface that exposes the realm name and the provider class and type as readable and
 * writable attributes, in addition to the base service attributes.
 */
package com.fensalor.security.realm;

import com.fensalor.service.ServiceMBean;

public interface SecurityRealmMBeaen extends ServiceMBean{

    public String getRealmName();
    public void   setRealmName(String realmName);

    public String getProviderClass();
    public void   setProviderClass(String providerClass);

    public String getProviderType();
    public void   setProviderType(String providerType);
}
