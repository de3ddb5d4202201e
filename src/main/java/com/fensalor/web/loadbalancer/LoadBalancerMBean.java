package com.fensalor.web.loadbalancer;

import com.fensalor.service.ServiceMBean;
import com.fensalor.web.http.ServerConfig;

import javax.management.MBeanException;

/**
 * The management interface of the HTTP load balancer: the front end it
 * listens on, the backend servers and the way requests are spread over them,
 * besides the connection settings of {@link ServerConfig}.
 */
public interface LoadBalancerMBean extends ServiceMBean, ServerConfig {

    public String getServerName();

    public void setServerName(String serverName);

    public int getServerPort();

    public void setServerPort(int serverPort);

    /**
     * Returns the backend servers, "host:port" separated by commas.
     */
    public String getBackendServers();

    public void setBackendServers(String backendServers);

    /**
     * Returns the name of the balance policy: "round-robin", "random" or "loadweight".
     */
    public String getBalancePolicy();

    public void setBalancePolicy(String balancePolicy) throws MBeanException;

    /**
     * Returns the class of a balance policy of one's own, a {@link LoadBalancePolicy}.
     */
    public String getBalancePolicyClass();

    public void setBalancePolicyClass(String balancePolicyClass) throws MBeanException;

    /**
     * Returns the load weights of the backend servers.
     */
    public String getLoadWeight();

    public void setLoadWeight(String loadWeight) throws MBeanException;

    /**
     * Whether the requests of a session go to the backend that created it.
     */
    public boolean getSessionStick();

    public void setSessionStick(boolean stick);
}
