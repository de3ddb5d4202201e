/*
 * Management interface for SSLEndpoint, adding getter and setter pairs for the key store, trust
 * store, passwords and manager factory algorithms to the TCP endpoint attributes, plus a read-only
 * secure port. The store type getters fill in the platform default when their value is unset.
 */
package com.fensalor.web.http.ssl;

import com.fensalor.web.http.tcp.TCPEndpointMBean;

public interface SSLEndpointMBean extends TCPEndpointMBean {
    public int getSecurePort();

    public String getKeyStore();
    public void setKeyStore(String keyStoreName);

    public String getKeyStoreType();
    public void setKeyStoreType(String keyStoreType);

    public String getKeyPassword();
    public void setKeyPassword(String keyPassword);

    public String getTrustStore();
    public void setTrustStore(String trustStoreName);

    public String getTrustStoreType();
    public void setTrustStoreType(String trustStoreType);

    public String getTrustStorePassword();
    public void setTrustStorePassword(String trustStorePassword);

    public String getKeyManagerFactoryAlgorithm();
    public void setKeyManagerFactoryAlgorithm(String keyManagerFactoryAlgorithm);

    public String getTrustManagerFactoryAlgorithm();
    public void setTrustManagerFactoryAlgorithm(String trustManagerFactoryAlgorithm);
}
