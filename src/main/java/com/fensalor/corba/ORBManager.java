/*
 * Keeps the process's ORBs in static state: one server ORB set by init and cleared by destroy, a
 * lazily created default client ORB, and client ORBs cached per host and port. The no-argument
 * getORB, and getORB(host, port) when neither value is given, prefer the server ORB, then the ORB
 * bound to the caller's security controller, and otherwise fall back to a client ORB. Every ORB is
 * built through ORBFactory with the transaction, security and cluster initializers registered.
 * Afterwards the transaction current and security controller from its initial references are
 * handed the ORB. A second init without an intervening destroy is rejected.
 */
package com.fensalor.corba;

import com.fensalor.corba.cluster.ClusterInitializer;
import com.fensalor.corba.rmi.Util;
import com.fensalor.naming.ins.CorbaLoc;
import com.fensalor.net.Endpoint;
import com.fensalor.security.Security;
import com.fensalor.security.SecurityController;
import com.fensalor.security.SecurityControllerImpl;
import com.fensalor.security.SecurityInitializer;
import com.fensalor.transaction.ots.OTSInitializer;
import com.fensalor.transaction.ots.TransactionCurrent;
import com.fensalor.util.Utils;

import java.net.UnknownHostException;
import java.util.Map;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * ORBManager用于创建和管理ORB实例.
 * 
 * <p>
 * 在服务器端, ORBManager管理一个特殊的"server ORB".
 * 
 * <p>
 * 在客户端, ORBManager建立了一个缺省的"client ORB", 并为其他主机和端口缓存各自的ORB.
 * <code>getORB(String)</code>方法可以按corbaloc地址获取对应主机和端口的ORB.
 */
public class ORBManager {
	/**
	 * 全局实例
	 */
	private static final ORBManager instance;

	/**
	 * 当前进程global client ORB instance.
	 */
	private static ORB defaultORB;

	/**
	 * 当前进程中server ORB instance or null.
	 */
	private static ServerORB serverORB = null;

	/**
	 * 所有client ORBs指定的主机或端口.
	 */
	private static Map<Endpoint, ORB> clientORBs;

	static {
		// Building the instance also runs Util.getInstance once when this class loads.
		instance = new ORBManager();
		defaultORB = null;
		serverORB = null;
		clientORBs = Utils.newMap();
	}

	/**
	 * private constructor
	 */
	private ORBManager() {
		Util.getInstance();
	}

	/**
	 * 初始化server ORB instance.
	 * 
	 * @param host
	 *            host or null
	 * @param port
	 *            port or 0
	 * @return
	 */
	static ServerORB init(String host, int port) {
		// Only one server ORB may exist at a time; after destroy a new init is accepted.
		if (serverORB == null)
			serverORB = createServerORB(host, port);
		else {
			throw new IllegalStateException("ORB already created");
		}

		return serverORB;
	}

	/**
	 * destory
	 */
	static void destroy() {
		if (serverORB != null) {
			// shutdown(false) returns without waiting for in-progress requests to complete.
			serverORB.getORB().shutdown(false);
			serverORB = null;
		}
	}

	/**
	 * 获取全局的server ORB. 如果服务器没有启动或当前进程不是在服务器之中, 则返回null.
	 */
	public static ORB getServerORB() {
		return serverORB == null ? null : serverORB.getORB();
	}

	/**
	 * 获取全局的ORB. 如果服务器已经启动当前进程在服务器之中, server ORB会被返回. 如果调用线程存在一个subject,
	 * subject-bound ORB 则会被返回. 否则 global client ORB将会被返回.
	 */
	public static ORB getORB() {
		if (serverORB != null)
			return serverORB.getORB();

		// The subject-bound ORB is consulted only when this process has no server ORB.
		ORB orb = getSubjectORB();
		if (orb != null)
			return orb;

		// The default client ORB gets no arguments or caller properties, only the global
		// initializers.
		if (defaultORB == null)
			defaultORB = createORB(null, null);
		return defaultORB;
	}

	/**
	 * 获取当前进程在指定主机和端口的ORB.
	 */
	public static ORB getORB(String host, int port) throws UnknownHostException {
		// Only a fully unspecified endpoint may reuse the server or subject ORB; giving a host or
		// a port always leads to a cached client ORB.
		if (((host == null) || (host.length() == 0)) && (port <= 0)) {
			if (serverORB != null)
				return serverORB.getORB();

			ORB orb = getSubjectORB();
			if (orb != null)
				return orb;
		}

		if ((host == null) || (host.length() == 0)) {
			String init_host = null;
			try {
				init_host = System
						.getProperty("org.omg.CORBA.ORBInitialHost");
			} catch (Exception ex) {
			}
			// An empty ORBInitialHost property is ignored, leaving localhost.
			if ((init_host != null) && (init_host.length() > 0)) {
				host = init_host;
			} else {
				host = "localhost";
			}
		}
		if (port <= 0) {
			// An unset or non-numeric ORBInitialPort makes parseInt throw and leaves -1, selecting
			// 6888; for example, a null host, port 0 and no properties give the endpoint
			// localhost:6888.
			int init_port = -1;
			try {
				init_port = Integer.parseInt(System
						.getProperty("org.omg.CORBA.ORBInitialPort"));
			} catch (Exception ex) {
			}
			if (init_port > 0) {
				port = init_port;
			} else {
				port = 6888;
			}
		}

		// Locking the map makes concurrent callers for the same endpoint share one ORB instead of
		// each creating one.
		synchronized (clientORBs) {
			Endpoint ep = new Endpoint(host, port);
			ORB orb = clientORBs.get(ep);
			if (orb == null) {
				Properties props = new Properties();
				props.put("org.omg.CORBA.ORBInitialHost", host);
				props.put("org.omg.CORBA.ORBInitialPort", String
						.valueOf(port));
				// Points default corbaloc resolution at the same endpoint, e.g.
				// corbaloc:iiop:1.2@localhost:6888.
				props.put("org.omg.CORBA.ORBDefaultInitRef", "corbaloc:iiop:1.2@" + host + ":" + port);
				orb = createORB(null, props);
				clientORBs.put(ep, orb);
			}
			return orb;
		}
	}

	/**
	 * 获取corbaloc地址中首个可用iiop地址对应的ORB.
	 */
	public static ORB getORB(String url) throws UnknownHostException {
		// Non-iiop addresses are skipped and the first iiop address whose lookup succeeds wins;
		// the last UnknownHostException is rethrown only if every iiop address failed, and null is
		// returned when the URL lists none.
		CorbaLoc loc = new CorbaLoc(url);
		CorbaLoc.Address[] list = loc.getAddressList();
		UnknownHostException uhe = null;
		for (int i  = 0; i < list.length; i++) {
			CorbaLoc.Address addr = list[i];
			if (!addr.protocol.equals("iiop"))
				continue;
			try {
				return getORB(addr.host, addr.port);
			} catch(UnknownHostException ex) {
				uhe = ex;
			}
		}
		if (uhe != null)
			throw uhe;
		return null;
	}

	/**
	 * 获取当前调用者Subject's ORB.
	 */
	private static ORB getSubjectORB() {
		SecurityController sc = Security.getSecurityController();
		// Null when the caller has no security controller or the controller carries no ORB.
		return sc != null ? sc.orb() : null;
	}

	/**
	 * 获取全局的transaction current.
	 */
	public static TransactionCurrent getTransactionCurrent(ORB orb)
			throws InvalidName {
		try {
			// 先尝试"TransactionCurrent", 失败时改用"xTransactionCurrent".
			return (TransactionCurrent) orb.resolve_initial_references("TransactionCurrent");
		} catch(Exception ex) {
		}
		// Reached only when the first name fails; an InvalidName for this second name propagates
		// to the caller.
		return (TransactionCurrent) orb.resolve_initial_references("xTransactionCurrent");
	}

	/**
	 * 获取全局的安全控制器.
	 */
	public static SecurityController getSecurityController(ORB orb)
			throws InvalidName {
		return (SecurityController) orb.resolve_initial_references("SecurityController");
	}

	/**
	 * 创建一个ORB实例.
	 */
	private static ORB createORB(String[] args, Properties props) {
		// Works on a copy so adding the initializers never modifies the caller's Properties.
		Properties temp = new Properties();
		if (props != null)
			temp.putAll(props);
		addGlobalInitializers(temp);
		ORB orb = ORBFactory.getInstance().createORB(args, temp);
		postInitializeORB(orb);
		return orb;
	}

	/**
	 * 创建一个ServerORB实例.
	 */
	private static ServerORB createServerORB(String host, int port) {
		Properties prop = new Properties();
		// The server ORB gets no caller properties, only the global initializers; host and port go
		// straight to the factory.
		addGlobalInitializers(prop);
		ServerORB orb = ORBFactory.getInstance().createServerORB(null, prop,
				host, port);
		postInitializeORB(orb.getORB());
		
		
		return orb;
	}

	/**
	 * 添加全局的初始化器.
	 */
	private static void addGlobalInitializers(Properties prop) {
		// Each initializer is named by the portable-interceptor property prefix plus its class
		// name, with an empty value, which is how the ORB discovers ORBInitializer classes.
		prop.put(
				"org.omg.PortableInterceptor.ORBInitializerClass."
						+ OTSInitializer.class.getName(), "");
		prop
				.put(
						"org.omg.PortableInterceptor.ORBInitializerClass."
								+ SecurityInitializer.class.getName(), "");
		prop
				.put(
						"org.omg.PortableInterceptor.ORBInitializerClass."
								+ ClusterInitializer.class.getName(), "");
	}

	/**
	 * ORB初始化后的调用.
	 */
	private static void postInitializeORB(ORB orb) {
		try {
			// Failures are printed and ignored, so an ORB lacking these initial references is
			// still returned.
			getTransactionCurrent(orb).orb(orb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The cast requires the SecurityControllerImpl implementation; a ClassCastException is
		// caught and printed like any other failure.
		try {
			((SecurityControllerImpl) getSecurityController(orb)).orb(orb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
