package com.fensalor.domain;

import com.fensalor.service.ServiceMBean;

import java.util.List;
import java.util.Locale;

import javax.management.AttributeList;
import javax.management.ObjectName;

/**
 * Management interface for the servers and clusters of a domain. Under the JMX standard MBean
 * convention, an implementing class named DomainService exposes these methods to management
 * clients. Because none of the methods follows the getter or setter naming pattern, JMX treats all
 * of them as operations, including listAllServers and listAllClusters. Every method declares
 * DomainCoreException, and an MBean server wraps such checked exceptions in MBeanException for
 * remote callers. Values passed over a remote connector must be serializable, which is why
 * ServerConfig implements Serializable. The lists are raw types, so the element type is not
 * checked at compile time. The setAttributes operation here is unrelated to
 * ServerConfig.setAttributes.
 */
public interface DomainServiceMBean extends ServiceMBean {
	
	/** 
	 * Invokes method with the parameter(s) .
	 *
	 * @param name ObjectName of the mbean on which the operation is called
	 * @param op name of the method to be invoked
	 * @param params set of parameters of the method
	 * @param clsName signatures of the parameters
	 * @param targets names of the servers on which the operation is called
   * @return object the result returned by the method or message to be printed on console
	 */
	Object invoke(ObjectName name,
                String op,
                Object params[],
                String clsName[],
                String targets[]) throws DomainCoreException;
   
        
    /**
     * Sets attribute values.
     * @param name name of the mbean on which the operation is called
     * @param attributeName name of the attribute
     * @param param values of the corresponding attributes
     * @param locale the locale
     * @param targets array of names of the servers on which the operation is to be done
     * @return Object to be displayed on console
     */ 
    Object setAttributes(String name,
                String attributeName,
                String[] param,
                Locale locale,
                String[] targets) throws DomainCoreException;
    
    /**
     * List all servers in this domain
     * @return List contains the information of all servers
     */
    List listAllServers() throws DomainCoreException;
    
    /**
     * Add a new server to this domain
     * @param server the information of the server to be added
     */
    void addServer(ServerConfig server) throws DomainCoreException;
    
    /**
     * Add list of servers to this domain
     * @param servers a List containing the list of servers to be added.
     */
    void addServers(List servers) throws DomainCoreException;
    
    /**
     * Remove the server from this domain
     * @param serverName the name of the server to be removed
     */
    void removeServer(String serverName) throws DomainCoreException;
    
    /**
     * Find the managed server that calls from these addresses and port, and announce its joining or leaving
     * @param addresses The addresses of the calling server
     * @param port The port of the calling server
     * @param signal The signal name, domain.join or domain.leave
     * @return the name of the calling server
     */
    String validate(List addresses,int port,String signal) throws DomainCoreException;
    
    /**
     * List all clusters in this domain
     * @return List contains the information of all clusters
     */
    List listAllClusters() throws DomainCoreException;
    
    /**
     * Add a new member to cluster
     * @param clusterName	Cluster name
     * @param serverName	name of the server that becomes a member
     */
    void addClusterMember(String clusterName, String serverName) throws DomainCoreException;
    
    /**
     * Remove a member from cluster
     * @param clusterName 	Cluster name
     * @param serverName	name of the member server
     */
    void removeClusterMember(String clusterName, String serverName) throws DomainCoreException;
    
    /**
     * Begin or end session cluster
     * @param clusterName cluster name
     * @param attribute session attribute
     * @param targets names of the servers to handle, or null for every member of the cluster
     */
    void handleSessionCluster(String clusterName,
            AttributeList attribute,	        		
    		String[] targets) throws DomainCoreException;
    
    /**
     * Begin or end JNDI cluster
     * @param attribute jndi attribute
     */
    void handleJNDICluster(String clusterName,
    		AttributeList attribute,
    		String[] targets) throws DomainCoreException;
    
    /**
     * Begin or end JNDI DisCovery cluster
     * @param attribute jndi attribute
     */
    void handleJNDIDiscoveryCluseter(String clusterName,
    		AttributeList attribute,
    		String[] targets) throws DomainCoreException;

}
