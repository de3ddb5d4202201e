/*
 * Runs the process's server ORB as a lifecycle service under a fixed JMX name. initService
 * registers an RMI-IIOP resource MBean and destroyService unregisters it. startService creates the
 * server ORB through ORBManager on the Muxer's host and port and activates the root POA manager,
 * and stopService shuts it down. The initial-service methods delegate to the server ORB, so they
 * need startService to have run first.
 */
package com.fensalor.corba;

import com.fensalor.net.Muxer;
import com.fensalor.server.Config;
import com.fensalor.service.Service;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.PortableServer.POA;

/**
 * ORB服务是在进程中管理ORB的一个服务. 对全局的server ORB, 一旦服务启动,这个server ORB被创建.
 * server ORB使用Muxer的主机和端口.
 */
public class ORBService extends Service implements ORBServiceMBean {
	/**
	 * ORBService的名称.
	 */
	public static final String SERVICE_NAME = "ORB";

	/**
	 * ORBService的JMX名.
	 */
	public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

	/**
	 * 全局的ORB.
	 */
	private ServerORB serverORB = null;

	/**
	 * RMI_IIOPResource实例.
	 */
	private RMI_IIOPResource rmi_iiopResource;
	
	/**
	 * ORBService 构造
	 */
	public ORBService() {
		super(SERVICE_NAME);
	}

	public static ORBService getInstance() {
		// Looks the service up in the server configuration by its JMX name; the cast assumes that
		// name is bound to an ORBService.
		return (ORBService) Config.getService(OBJECT_NAME);
	}

	protected ObjectName getObjectName(MBeanServer server, ObjectName name) {
		return OBJECT_NAME;
	}

	protected void initService() throws Exception {
		rmi_iiopResource = new RMI_IIOPResource(this);
		getMBeanServer().registerMBean(rmi_iiopResource, null);
		// Defaults the service priority to "N" when the configuration set none.
		if (servicePriority == null)
			servicePriority = "N";
	}

	protected void destroyService() throws Exception {
		getMBeanServer().unregisterMBean(rmi_iiopResource.objectName());
		rmi_iiopResource = null;
	}

	protected void startService() throws Exception {
		Muxer muxer = Muxer.getMuxer();
		// ORBManager.init throws IllegalStateException if a server ORB already exists, so a
		// restart needs stopService first.
		serverORB = ORBManager.init(muxer.getHost(), muxer.getPort());
		POA poa = (POA) serverORB.getORB().resolve_initial_references("RootPOA");
		// Until the POA manager is active, requests to the root POA are not dispatched.
		poa.the_POAManager().activate();	
	}

	protected void stopService() {
		ORBManager.destroy();
	}
	
	public void registerInitialService(String name, org.omg.CORBA.Object obj)
			throws InvalidName {
		serverORB.registerInitialService(name, obj);
	}

	public String[] getInitialServices() {
		return serverORB.getInitialServices();
	}
}
