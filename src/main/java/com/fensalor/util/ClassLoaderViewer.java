/*
 * Management service that answers class lookups and class-loader-tree queries across deployed user
 * applications. getApplicationClassLoaders gathers each application loader, each web module's JSP
 * loader and the system loader, keyed by identity hash. findClass searches each of them and keeps
 * one ClassDesc per distinct defining loader. While the map is built, doMap records in identifyMap
 * which reloadable JSP-side loaders belong to which servlet loader. fixClassDesc then reports a
 * hit in any of those loaders under the servlet loader's identity. getClassLoaders builds the
 * application and web-module info tree, and getSystemClassLoader lists the class path entries.
 */
package com.fensalor.util;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.J2EEDeployer;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.service.Service;
import com.fensalor.web.container.ReloadableClassLoader;
import com.fensalor.web.container.ServletClassLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * ClassLoaderViewer为web controller提供classLoader查询的服务
 * 
 */
public class ClassLoaderViewer extends Service implements ClassLoaderViewerMBean {
	public static final String SERVICE_NAME = "ClassLoaderViewer";

	public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

	/**
	 * Maps the identity hash of each ReloadableClassLoader on a JSP loader's parent chain to the
	 * identity hash of its ServletClassLoader; doMap adds to it and never removes, fixClassDesc
	 * reads it, and both lock this service.
	 */
	HashMap<Integer, Integer> identifyMap = new HashMap<Integer, Integer>();
	
	public ClassLoaderViewer() {
		super(SERVICE_NAME);
	}

	/**
	 * 获取ClassLoader查询服务的单实体
	 * 
	 * @return ClassLoader查询服务的单实体
	 */
	public static ClassLoaderViewer getInstance() {
		return (ClassLoaderViewer) com.fensalor.server.Config.getService(OBJECT_NAME);
	}

	protected ObjectName getObjectName(MBeanServer server, ObjectName name)
			throws Exception {
		return OBJECT_NAME;
	}

	/**
	 * Sets the priority to "L" only when none was configured.
	 */
	protected void initService() throws Exception {
		if (servicePriority == null)
			servicePriority = "L";
	}

	protected void startService() throws Exception {
	}

	protected void stopService() throws Exception {
	}
	
	/**
	 * Changes and returns the given desc: if its loader hash belongs to a mapped JSP-side loader,
	 * the hash and class name are replaced by the servlet loader's, so the result names the web
	 * module's loader. Null passes through.
	 */
	private synchronized ClassDesc fixClassDesc(ClassDesc classDesc)
	{
		if (classDesc == null)
			return null;
		int originalHashcode = classDesc.getClassLoaderIdentifyHashCode();
		if (identifyMap.get(originalHashcode) != null)
		{
			classDesc.setClassLoaderIdentifyHashCode(identifyMap.get(originalHashcode));
			classDesc.setClassLoader("com.fensalor.web.container.ServletClassLoader");
		}
		return classDesc;
	}

	/**
	 * 使用指定的名称查找class. 该方法从系统classloader等依次向上查找.
	 * 
	 * @param clazzName 带有包名称的class名称
	 * @return 返回classloader和所加载类相关信息
	 */
	public ClassDesc[] findClass(String clazzName) {
		List<ClassDesc> result = new ArrayList<ClassDesc>();

		// The map is rebuilt on every call, which also refreshes identifyMap before fixClassDesc
		// reads it.
		for (ClassLoader cl : getApplicationClassLoaders().values()) {
			// A servlet loader is searched starting from its JSP loader, so classes defined only
			// there are found as well.
			if (cl instanceof ServletClassLoader) {
				cl = ((ServletClassLoader)cl).getJspClassLoader();
			}
			ClassDesc desc = ClassLoaderUtil.findClass(clazzName, cl);
			desc = fixClassDesc(desc);
			
			if (desc != null) {
				// Several searched loaders can share the ancestor that defined the class, so the
				// same loader can be hit more than once; only the first desc for each identity
				// hash is kept.
				addDistinctDesc(result, desc);
			}
		}

		return result.toArray(new ClassDesc[0]);
	}
	
	private void addDistinctDesc(List<ClassDesc> result, ClassDesc desc){
		boolean exsit = false;
		for (ClassDesc d : result) {
			if (d.getClassLoader() != null &&
					d.getClassLoaderIdentifyHashCode() == desc.getClassLoaderIdentifyHashCode()) {
				exsit = true;
				break;
			}
		}
		if (!exsit) {
			result.add(desc);
		}
	}

	/**
	 * A web module is keyed by its servlet loader's identity hash, but the stored value is its JSP
	 * loader, so findClass(name, clId) called with a WebClassLoaderInfo's sysIdentify searches
	 * from the JSP loader.
	 */
	private Map<Integer, ClassLoader> getApplicationClassLoaders() {
		Map<Integer, ClassLoader> ls = new HashMap<Integer, ClassLoader>();

		J2EEDeployer deployer = (J2EEDeployer) com.fensalor.server.Config
				.getService(J2EEDeployer.OBJECT_NAME);
		if (deployer != null) {
			for (J2EEApplication app : deployer.getUserApplications()) {
				DynamicClassLoader ucpo = app.getClassLoader();
				if (ucpo == null)
					continue;
				ls.put(System.identityHashCode(ucpo), ucpo);
				for (J2EEModule j2eeModule : app.getModuleList()) {
					if (j2eeModule instanceof WebModule) {
						WebModule wm = (WebModule) j2eeModule;
						ServletClassLoader scl = wm.getClassLoader();
						doMap(scl);
						ls.put(System.identityHashCode(scl), scl
								.getJspClassLoader());
					}
				}
			}
		}

		// The system loader is added even when no deployer service is registered.
		ClassLoader scl = ClassLoader.getSystemClassLoader();
		ls.put(System.identityHashCode(scl), scl);
		return ls;
	}
	
	private synchronized void doMap(ServletClassLoader scl){
		ClassLoader jspcl = scl.getJspClassLoader();
		while(jspcl instanceof ReloadableClassLoader) {
			identifyMap.put(System.identityHashCode(jspcl), System.identityHashCode(scl));
			jspcl = jspcl.getParent();
		}
	}

	public ClassDesc findClass(String clazzName, ClassLoader classLoader) {
		return fixClassDesc(ClassLoaderUtil.findClass(clazzName, classLoader));
	}

	/**
	 * An unknown id gives a null loader; the lookup then returns null.
	 */
	public ClassDesc findClass(String clazzName, Integer clId) {
		ClassLoader cl = getApplicationClassLoaders().get(clId);
		return findClass(clazzName, cl);
	}

	public List<ClassLoaderInfo> getClassLoaders() {
		List<ClassLoaderInfo> result = Utils.newList();
		J2EEDeployer deployer = (J2EEDeployer) com.fensalor.server.Config.getService(J2EEDeployer.OBJECT_NAME);
		if (deployer != null) {
			for (J2EEApplication app : deployer.getUserApplications()) {
				DynamicClassLoader ucpo = app.getClassLoader();
				if (ucpo == null)
					continue;
				AppClassLoaderInfo acli = genAppClassLoaderInfo(app, ucpo);
				for (J2EEModule j2eeModule : app.getModuleList()) {
					if (j2eeModule instanceof WebModule) {
						WebModule wm = (WebModule) j2eeModule;
						meetWebModule(wm, acli, ucpo);
					}
				}
				result.add(acli);
			}
		}
		return result;
	}
	
	private void meetWebModule(WebModule wm, AppClassLoaderInfo acli, DynamicClassLoader ucpo){
		ServletClassLoader scl = wm.getClassLoader();
		ClassLoader jsccl = scl.getJspClassLoader();
		List<URL> list = Utils.newList();
		// Collects URLs from the JSP loader up through its reloadable parents and stops at the
		// application loader, whose URLs already appear on the application node.
		while(jsccl instanceof ReloadableClassLoader && jsccl != ucpo){
			list.addAll(Arrays.asList(((ReloadableClassLoader)jsccl).getURLs()));
			jsccl = jsccl.getParent();
		}
		acli.addWebModuleChild(genWebClassLoaderInfo(wm, scl, list));
	}
	
	private WebClassLoaderInfo genWebClassLoaderInfo(J2EEModule wm, ServletClassLoader scl, List<URL> list) {
		WebClassLoaderInfo wcli = new WebClassLoaderInfo();
		wcli.setAppName(wm.getApplication().getName());
		wcli.setClassName(scl.getClass().getName());
		wcli.setContextRoot(scl.getContextRoot());
		wcli.setLoadRange(list.toArray(new URL[list.size()]));
		// Uses the servlet loader's identity hash, the same key getApplicationClassLoaders uses
		// for this module.
		wcli.setSysIdentify(System.identityHashCode(scl));
		return wcli;
	}
	
	private AppClassLoaderInfo genAppClassLoaderInfo(J2EEApplication app, DynamicClassLoader ucpo) {
		AppClassLoaderInfo acli = new AppClassLoaderInfo();
		acli.setAppName(app.getName());
		acli.setClassName(ucpo.getClass().getName());
		acli.setLoadRange(ucpo.getURLs());
		acli.setSysIdentify(System.identityHashCode(ucpo));
		return acli;
	}

	public ClassLoaderInfo getSystemClassLoader() {
		ClassLoader scl = ClassLoader.getSystemClassLoader();
		
		ClassLoaderInfo cli = new ClassLoaderInfo();
		cli.setClassName(scl.getClass().getName());
		
		String ps = System.getProperty("java.class.path");
		String split = System.getProperty("path.separator");
		
		StringTokenizer st = new StringTokenizer(ps, split);
		List<URL> list = Utils.newList();
		while(st.hasMoreTokens()) {
			String lp = st.nextToken();
			// Entries containing '*' are skipped; all others get "file:" prepended as written, so
			// a relative entry gives a relative file URL.
			if (lp.indexOf('*') < 0)
				try {
					list.add(new URL("file:" + lp));
				} catch (MalformedURLException e) {
					log.debug(e.getMessage(), e);
				}
		}
		cli.setLoadRange(list.toArray(new URL[list.size()]));
		cli.setSysIdentify(System.identityHashCode(scl));
		return cli;
	}
}
