/*
 * Declares the tunable attributes of the multiplexing listener as getter and setter pairs,
 * extending ServiceMBean in the JMX standard-MBean pattern, where each getX/setX or isX pair is
 * exposed as one management attribute. The settings cover waiting-client limits, selector thread
 * count, listen address and ports, timeouts, TCP_NODELAY, gzip, and the SSL key store, trust
 * store, certificate and revocation-list choices.
 */
package com.fensalor.net;

import com.fensalor.service.ServiceMBean;

public interface MuxerMBean extends ServiceMBean {
	public int getMaxWaitingClients();

	public void setMaxWaitingClients(int max);

	/**
	 * ReaderThread multiplies this value by 1000 to get its select timeout in milliseconds, and
	 * closes every socket still waiting when a select waits that long with nothing ready.
	 */
	public int getWaitingClientTimeout();

	public void setWaitingClientTimeout(int seconds);

	/**
	 * ReaderThread starts one selector thread per unit of this count and treats zero or a negative
	 * value as one.
	 */
	public int getNumberSelectors();

	public void setNumberSelectors(int number);

	public String getAddress();

	public void setAddress(String address);

	public int getPort();

	public void setPort(int port);

	public int getBacklog();

	public void setBacklog(int backlog);

	public int getLookAheadTimeout();

	public void setLookAheadTimeout(int secs);

	public int getTimeout();

	public void setTimeout(int secs);

	public boolean getTCPNoDelay();

	public void setTCPNoDelay(boolean noDelay);

	public boolean isSSLEnabled();

	public void setSSLEnabled(boolean enabled);

	public int getSecurePort();

	public void setSecurePort(int port);

	/**
	 * Client authentication is exchanged as a String here, unlike the boolean SSL-enabled flag.
	 */
	public String getNeedClientAuth();

	public void setNeedClientAuth(String needAuth);

	public int getMutualAuthPort();

	public void setMutualAuthPort(int mutualPort);

	public String getKeyStore();

	public void setKeyStore(String keyStore);

	public String getKeyStoreType();

	public void setKeyStoreType(String keyStoreType);

	public String getKeyPassword();

	public void setKeyPassword(String keyPassword);

	public String getTrustStore();

	public void setTrustStore(String trustStore);

	public String getTrustStoreType();

	public void setTrustStoreType(String trustStoreType);

	public String getTrustStorePassword();

	public void setTrustStorePassword(String trustStorePassword);

	public String getKeyManagerFactoryAlgorithm();

	public void setKeyManagerFactoryAlgorithm(String algorithm);

	public String getTrustManagerFactoryAlgorithm();

	public void setTrustManagerFactoryAlgorithm(String algorithm);

	public boolean isEnableGZip();

	public void setEnableGZip(boolean gzip);

	public String getServerCertificateKey() ;

	public void setServerCertificateKey(String filename) ;

	public String getServerCertificateChain() ;

	public void setServerCertificateChain(String filename) ;

	public String getTrustCertificates() ;

	public void setTrustCertificates(String filename) ;

	public String getCertRevocationList() ;

	public void setCertRevocationList(String filename);

	public String getSSLProtocol() ;

	public void setSSLProtocol(String sslProtocol) ;

	public int getCRLReloadCheckInterval();

	public void setCRLReloadCheckInterval(int secs) ;
}
