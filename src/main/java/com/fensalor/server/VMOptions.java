/*
 * Central accessors for server switches, each read from a JVM system property under a fixed key.
 * Most boolean getters use Boolean.getBoolean, so they are true only when the property equals true
 * in any letter case. Others keep a static default that a property value can latch the other way
 * for the rest of the JVM run. Integer settings come from Integer.getInteger with a default.
 * getAllVMOptions reports the raw text of the listed keys, and setRouteName is the one method that
 * writes a property.
 */
package com.fensalor.server;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class VMOptions {
	//严格检查HTML规范配置
	private static String STRICT = "fensalor.strict";
	
	private static String isLogClientIP = "fensalor.log.clientIP";
	
	private static String redirectProxy = "fensalor.redirect.proxy";
	
	private static String fixScheme = "fensalor.fixscheme";
	
	//集群实例名称
	private static String jvmRoute = "com.fensalor.jvm.route";
	
	//JSP参数为null为字符串"null"配置
	private static String jspParam = "fensalor.jsp.param.null.as.string";
	
	//可以在WEB-INF/lib中定义一个与容器同名的类
	private static String preferWar = "fensalor.prefer.war.classes";
	
	//打开域名解析
	private static String enableLookups = "fensalor.enableLookups";
	
	//使用jboss ejb3的JNDI规则
	private static String usingJbossEjb3JndiRule = "fensalor.usingJbossEjb3JndiRule";
	
	//扩展模块描述文件读取时需要用到的字符集
	private static String moduleDiscoveryCharset = "fensalor.moduleDiscovery.charset";
	
	//通过系统参数控制请求http header的最大行数
	private static String httpRequestMaxHeaderLine = "fensalor.http.request.maxHeaderLine";
	
	//是否允许http解析类为非hashMap的Map属性
	private static String modifiedMap = "fensalor.http.request.modifiedMap";
	
	//用于配置 JDT 编译器 source 属性的 VM 参数
	private static String compilerSourceVM = "fensalor.jdt.compilerSourceVM";
	
	//定义AJP13协议的编码
	private static String ajpEncoding = "fensalor.ajp.encoding";
	
	//用于配置 JDT 编译器 target 属性的 VM 参数
	private static String compilerTargetVM = "fensalor.jdt.compilerTargetVM";
	
	//用于删除 HttpResponse 中所有的 Set-Cookie header
	private static String disabledCookie = "fensalor.cookie.disabled";
	
	//用于屏蔽 sessionId 的重复输出
	private static String disabledRepeatedSessionID = "fensalor.cookie.disabledRepeatedSessionID";
		
	//用于配置server是否在任何时前都能直接连接EIS
	private static boolean connectAnyTime = true;
	
	/**
	 * Starts true; dependOnHeader() latches it to false for good once its property holds any value
	 * other than true.
	 */
	private static boolean dependOnHeader = true;
	
	//用于配置Cookie是否强制使用context root的值作为path
	private static boolean useContextRoot = true;
	
	//用于配置log文件输出时是否使用阻塞队列，为true使用
	private static boolean blockingQueue = true;
	
	//用于 persistence.xml 是否 load/  默认情况下为"　true"加载
	  private static boolean persistenceLoad = true;
	
	//用于为  corba orb addr 设置  hostname值
	private static String corbaUseHostName = "fensalor.corba.useHostName";
	
	//用于禁用Axis配置
	private static String webServiceDisabled = "fensalor.disable.webservice";
	
	//用于强制使用URLEncoder
	private static String forcedEncodeURL = "fensalor.cookie.forcedEncodeURL";
	
	//用于强制解析单SSL认证端口
	private static String useMutualAuthPort = "fensalor.transportGuarantee.useMutualAuthPort";
	
	//用于将 *.jsp 或 *.xxx 被禁止时返回 404
	private static String forbiddenToNotFound = "fensalor.http.status.forbiddenToNotFound";
	
	//用于设置listener动态重新加载
	private static String reloadListener = "fensalor.http.reloadListener";
	
	//强制容器完成 http chuncked 输出
	private static String doChunkedItself = "fensalor.http.doChunkedItself";
	
	//用于disabled http response中的chunked功能
	private static String noChunked = "fensalor.http.noChuncked";
	
	//存放不支持的请求方法列表
	private static List disabledMethodsList = null;
	
	//用于设置 httpWriter 为使用默认　http　字符编码
	private static boolean useDefaultEncoding = false;
	
	//<p> 用于修改 org.apache.jasper.servlet.JasperLoader Classes 加载方式</p>
	//默认为 true 为 delegate(parent) architecture
	private static boolean classesloaderDelegate = true;
	
	//用于设置http request 内容使用header的字符编码
	private static String dependOnHeader_p = "fensalor.request.charset.dependonheader";
	
	//控制容器对cookie path的设置
	private static String useContextRoot_p = "cookie.useContextRoot";
	
	//用于设置启动时，等待其它node是否连接数据库
	private static String connectAnyTime_p = "fensalor.connect.anytime";
	
	//用于log的输出是否阻塞队列
	private static String blockingQueue_p = "fensalor.log.blocking.queue";
	
	/**
	 * Read by isPersistenceLoad, where only the value false, in any case, turns loading off.
	 */
	private static String persistenceLoad_p = "com.fensalor.persistence.load";
	
	//用于设置是否使用默认的输出方式
	private static String useDefaultEncoding_p = "fensalor.httpwriter.useDefaultEncoding";
	
	//<p> 用于修改 jasper Classes 加载方式</p>
	//默认为 true 为 delegate(parent) architecture
	private static String classesloaderDelegate_p = "fensalor.classesloader.useDelegate";
	
	//用于配置将会被container屏蔽的http协议请求方法列表
	private static String disabledMethodsList_p = "fensalor.http.disabledMethods";
	
	//是否UseDefaultEncoding
	private static String isDefaultEncoding_p = "fensalor.httpwriter.useDefaultEncoding";
	
	//用于配置是否需要远程继承上下文行为
	private static String isInheritContext = "com.fensalor.invocation.InheritContext";
	
	//为 ModuleDeployer 配置使用外部的 ModuleHandler 实现
	private static String moduleHandler = "com.fensalor.web.moduleHandler";
	
	//为 PersistenceProvider 配置使用外部的 PersistenceProvider 实现
	private static String persistenceProvider = "javax.persistence.spi.PersistenceProvider";
	
	//为定时线程池配置核心线程数
	private static String timePoolSize = "com.fensalor.timerpool.size";
	
	//用于控制是否使用　bio 　连接器
	private static String useBio = "com.fensalor.net.bio";
	
	//用于配置java.naming.factory.initial的具体类
	private static String namingFactoryInit = "java.naming.factory.initial";
	
	//用于SPI配置中是否允许local transaction jvm模式下类同时注册
	private static String isSameRMOverrideValue = "com.fensalor.transaction.isSameRMOverrideValue";
	/**
	 * Boolean.getBoolean returns true only when the property exists and equals true ignoring case;
	 * an unset key, yes or 1 all give false.
	 */
	public static boolean strict(){
		return Boolean.getBoolean(STRICT);
	}
	
	public static boolean jspNullParam(){
		return Boolean.getBoolean(jspParam);
	}
	
	/**
	 * Any set value other than true, ignoring case, clears the shared default and nothing sets it
	 * back, so once a call has seen, say, no, later calls return false even after the property
	 * becomes true or is removed.
	 */
	public static boolean connectAnyTime(){
		String needed = System.getProperty(connectAnyTime_p);
		if (needed != null && !needed.equalsIgnoreCase("true")) {
			connectAnyTime = false;
		}
		return VMOptions.connectAnyTime;
	}
	
	public static boolean isLogClientIP(){
		return Boolean.getBoolean(isLogClientIP);
	}
	
	/**
	 * Same one-way latch as connectAnyTime: unset or true keeps true, any other value makes this
	 * and every later call false.
	 */
	public static boolean dependOnHeader(){
		String needed = null;
		needed = System.getProperty(dependOnHeader_p);
		if (needed != null && !needed.equalsIgnoreCase("true")) {
			dependOnHeader = false;
		}
		return VMOptions.dependOnHeader;
	}
	
	public static boolean redirectProxy(){
		return Boolean.getBoolean(redirectProxy);
	}
	
	public static boolean fixScheme(){
		return Boolean.getBoolean(fixScheme);
	}
	
	public static boolean enableLookups(){
		return Boolean.getBoolean(enableLookups);
	}
	
	public static boolean isDisabledRepeatedSessionID(){
		return Boolean.getBoolean(disabledRepeatedSessionID);
	}
	
	/**
	 * Unlike its neighbours this is an instance method and three-valued: null when the property is
	 * unset, else Boolean.valueOf, which is true only for true in any case.
	 */
	public Boolean isSameRMOverrideValue(){
		String value = System.getProperty(isSameRMOverrideValue);
		if (value != null) {
			return Boolean.valueOf(value);
		}else{
			return null;
		}
	}
	
	public static String getNamingFactoryInit(){
		return System.getProperty(namingFactoryInit);
	}
	
	/**
	 * Behaves like Boolean.getBoolean on this key: only true, ignoring case, enables it.
	 */
	public static boolean useBio(){
		String value = System.getProperty(useBio);
		if (value != null && value.equalsIgnoreCase("true")) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Integer.getInteger decodes decimal, 0x hex or leading-zero octal, and falls back to 5 when
	 * the property is unset or does not parse; for example 0x8 gives 8 and abc gives 5.
	 */
	public static int getTimePoolSize(){
		return Integer.getInteger(timePoolSize, 5);
	}
	
	public static String getPersistenceProvider(){
		return System.getProperty(persistenceProvider);
	}
	
	public static String getModuleHandler(){
		return System.getProperty(moduleHandler);
	}
	
	public static boolean isInheritContext(){
		String value = System.getProperty(isInheritContext);
		if (value != null && value.equalsIgnoreCase("true")) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Same one-way latch to false as connectAnyTime, keyed on cookie.useContextRoot.
	 */
	public static boolean useContextRoot(){
		String value = System.getProperty(useContextRoot_p);
		if (value != null && !value.equalsIgnoreCase("true")) {
			useContextRoot = false;
		}
		return VMOptions.useContextRoot;
	}
	public static String getRouteName(){
		return System.getProperty(jvmRoute);
	}
	
	/**
	 * A null route removes the property, so getRouteName returns null afterwards.
	 */
	public static void setRouteName(String route){
		if(route==null)
			System.clearProperty(jvmRoute);
		else
			System.setProperty(jvmRoute,route);
	}
	
	public static boolean preferWar(){
		return Boolean.getBoolean(preferWar);
	}
	
	/**
	 * Same one-way latch to false as connectAnyTime.
	 */
	public static boolean blockingQueue(){
		String needed = System.getProperty(blockingQueue_p);
		if (needed != null && !needed.equalsIgnoreCase("true")) {
			blockingQueue = false;
		}
		return VMOptions.blockingQueue;
	}
	
	public static boolean usingJbossEjb3JndiRule(){
		return Boolean.getBoolean(usingJbossEjb3JndiRule);
	}
	
	public static String getModuleDiscoveryCharset(){
		return System.getProperty(moduleDiscoveryCharset);
	}
	
	/**
	 * Returns null, not a default, when the property is unset or not a parsable integer, so
	 * callers must check for null.
	 */
	public static Integer getRequestHttpMaxHeaderLine(){
		return Integer.getInteger(httpRequestMaxHeaderLine);
	}
	
	/**
	 * Only false, ignoring case, flips the shared flag, and it never flips back; other values such
	 * as no or 0 leave loading on.
	 */
	public static boolean isPersistenceLoad() {
		String needed = System.getProperty(persistenceLoad_p);
		if (needed != null) {
			if (needed.equalsIgnoreCase("false")) {
				persistenceLoad = false;
			}
		}
		return VMOptions.persistenceLoad;
	}

	public static String getCompilerSourceVM() {
		return System.getProperty(compilerSourceVM);
	}

	public static String getCompilerTargetVM() {
		return System.getProperty(compilerTargetVM);
	}
	
	/**
	 * This latch runs the other way: the flag starts false, and the first call that sees true in
	 * any case makes it true for the rest of the run. Its key is the same string as
	 * useDefaultEncoding_p.
	 */
	public static boolean isUseDefaultEncoding() {
		String isDefault = System.getProperty(isDefaultEncoding_p);
		if (isDefault != null && isDefault.toLowerCase().equals("true")) {
			useDefaultEncoding = true;
		}
		return VMOptions.useDefaultEncoding;
	}
	
	/**
	 * Starts true; a value of false in any case turns delegation off for good, and other values
	 * are ignored.
	 */
	public static boolean isUseDelegateClassesLoader() {
		String needed = System.getProperty(classesloaderDelegate_p);
		if (needed != null && needed.toLowerCase().equals("false")) {
			classesloaderDelegate = false;
		}
		return VMOptions.classesloaderDelegate;
	}
	
	/**
	 * The list is split on commas without trimming and compared case-sensitively. With PUT,DELETE
	 * the method DELETE matches, but with PUT, DELETE it does not, because the entry is a space
	 * followed by DELETE. The parsed list stays in a static field, so after the property is
	 * removed the last list still applies.
	 */
	public static boolean httpMethodIsDisabled(String method) {
		String disabledMethods = System.getProperty(disabledMethodsList_p);
		if (disabledMethods != null) {
			disabledMethodsList = Arrays.asList(disabledMethods.split(","));
		}
		
		if (disabledMethodsList != null) {
			return disabledMethodsList.contains(method);
		} else {
			return false;
		}
	}
	
	/**
	 * Boxed result of Boolean.getBoolean, so it is never null.
	 */
	public static Boolean isDisabledCookie(){
		return Boolean.getBoolean(disabledCookie);
	}
	
	//返会AJP13协议的编码
	public static String getAjpEncoding(){
		return System.getProperty(ajpEncoding);
	}
	
	public static boolean isModifiedMap(){
		return Boolean.getBoolean(modifiedMap);
	}
	//用于为  corba orb addr 设置  hostname值
	public static boolean isCorbaUseHostName(){
		return Boolean.getBoolean(corbaUseHostName);
	}
	
	public static boolean isWebServiceDisabled() {
		return Boolean.getBoolean(webServiceDisabled);
	}
	
	public static boolean isForcedEncodeURL(){
		return Boolean.getBoolean(forcedEncodeURL);
	}
	
	public static boolean isForbiddenToNotFound(){
		return Boolean.getBoolean(forbiddenToNotFound);
	}
	//用于设置listener动态重新加载
	public static boolean isReloadListener(){
		return Boolean.getBoolean(reloadListener);
	}
    //强制容器完成 http chuncked 输出
	public static boolean isDoChunkedItself() {
		return Boolean.getBoolean(doChunkedItself);
	}
	//用于disabled http response中的chunked功能
    public static boolean isNoChunked() {
		return Boolean.getBoolean(noChunked);
	}
    //用于SSL双端认证下，强制使用单端认证端口
    public static boolean isUseMutualAuthPort() {
		return Boolean.getBoolean(useMutualAuthPort);
	}
    
    //安全参数
	//Lockout禁用帐号
    private static String isLockOutEnable = "fensalor.security.LockoutEnable";
    //安全优化，口令复杂度检查
    private static String isCheckPasswordComplexity = "fensalor.security.CheckPasswordComplexity";
    //安全优化，口令复杂度检查
    private static String minLengthOfPassword = "fensalor.security.MinLengthOfPassword";
    
	public static final String LOGIN_SUCCESSFUL_STATUS = "Successful_Login";
	public static final String LOGIN_FAIL_STATUS = "Failed_Login";
	public static final String LOGIN_OUT_STATUS = "Loginout";
	
    private static String lockoutThreshold = "fensalor.security.LockoutThreshold";
    
    //帐号锁定时间
    private static String lockoutDuration = "fensalor.security.LockoutDuration";
    
    //多次登录失败后复位时间
    private static String lockoutResetDuration = "fensalor.security.LockoutResetDuration";
    
    public static boolean isLockoutEnable() {
    	return Boolean.getBoolean(isLockOutEnable);	
	}
    
    public static boolean isCheckPasswordComplexity() {
    	return Boolean.getBoolean(isCheckPasswordComplexity);	
	}
    
    /**
     * Unset or unparsable values give the default of 5, as with every Integer.getInteger setting
     * here.
     */
    public static int minLengthOfPassword() {
    	return Integer.getInteger(minLengthOfPassword,5);		
	}
    
    public static int lockoutThreshold() {
    	return Integer.getInteger(lockoutThreshold,5);		
	}
    
    /**
     * Defaults to 30, the only lockout setting whose default is not 5.
     */
    public static int lockoutDuration() {
    	return Integer.getInteger(lockoutDuration,30);	
	}
    
    public static int lockoutResetDuration() {
    	return Integer.getInteger(lockoutResetDuration,5);	
	}
    
    /**
     * A fixed relative path, not driven by any property.
     */
    public static String getLoginAuditFileName() {
		return "logs/LoginAudit.log";
	}
    
    /**
     * Maps an unset property to the empty string because Properties.setProperty passes the value
     * to Hashtable.put, which throws NullPointerException on null.
     */
    private static String getSystemPro(String key){
    	return System.getProperty(key) == null ? "" :
    		              System.getProperty(key);
    }
    
    /**
     * Builds a fresh snapshot of raw property text on each call; unset and set-to-empty both
     * appear as the empty string.
     */
    public static Properties getAllVMOptions(){
    	Properties options = new Properties();
    	options.setProperty(STRICT, getSystemPro(STRICT));
    	options.setProperty(isLogClientIP, getSystemPro(isLogClientIP));
    	options.setProperty(redirectProxy, getSystemPro(redirectProxy));
    	options.setProperty(fixScheme, getSystemPro(fixScheme));
    	options.setProperty(jvmRoute, getSystemPro(jvmRoute));
    	options.setProperty(jspParam, getSystemPro(jspParam));
    	options.setProperty(preferWar, getSystemPro(preferWar));
    	options.setProperty(enableLookups, getSystemPro(enableLookups));
    	options.setProperty(usingJbossEjb3JndiRule, getSystemPro(usingJbossEjb3JndiRule));
    	options.setProperty(moduleDiscoveryCharset, getSystemPro(moduleDiscoveryCharset));
    	options.setProperty(httpRequestMaxHeaderLine, getSystemPro(httpRequestMaxHeaderLine));
    	options.setProperty(modifiedMap, getSystemPro(modifiedMap));
    	options.setProperty(compilerSourceVM, getSystemPro(compilerSourceVM));
    	options.setProperty(ajpEncoding, getSystemPro(ajpEncoding));
    	options.setProperty(compilerTargetVM, getSystemPro(compilerTargetVM));
    	options.setProperty(disabledCookie, getSystemPro(disabledCookie));
    	options.setProperty(disabledRepeatedSessionID, getSystemPro(disabledRepeatedSessionID));
    	options.setProperty(forcedEncodeURL, getSystemPro(forcedEncodeURL));
    	options.setProperty(corbaUseHostName, getSystemPro(corbaUseHostName));
    	options.setProperty(webServiceDisabled, getSystemPro(webServiceDisabled));
    	options.setProperty(useMutualAuthPort, getSystemPro(useMutualAuthPort));
    	options.setProperty(forbiddenToNotFound, getSystemPro(forbiddenToNotFound));
    	options.setProperty(reloadListener, getSystemPro(reloadListener));
    	options.setProperty(doChunkedItself, getSystemPro(doChunkedItself));
    	// These rows report the raw property text, not what the latching getters currently return.
    	options.setProperty(dependOnHeader_p, getSystemPro(dependOnHeader_p));
    	options.setProperty(useContextRoot_p, getSystemPro(useContextRoot_p));
    	options.setProperty(connectAnyTime_p, getSystemPro(connectAnyTime_p));
    	options.setProperty(blockingQueue_p, getSystemPro(blockingQueue_p));
    	options.setProperty(persistenceLoad_p, getSystemPro(persistenceLoad_p));
    	options.setProperty(useDefaultEncoding_p, getSystemPro(useDefaultEncoding_p));
    	options.setProperty(classesloaderDelegate_p, getSystemPro(classesloaderDelegate_p));
    	options.setProperty(disabledMethodsList_p, getSystemPro(disabledMethodsList_p));
    	options.setProperty(isLockOutEnable, getSystemPro(isLockOutEnable));
    	options.setProperty(isCheckPasswordComplexity, getSystemPro(isCheckPasswordComplexity));
    	options.setProperty(minLengthOfPassword, getSystemPro(minLengthOfPassword));
    	options.setProperty(lockoutThreshold, getSystemPro(lockoutThreshold));
    	options.setProperty(lockoutDuration, getSystemPro(lockoutDuration));
    	options.setProperty(lockoutResetDuration, getSystemPro(lockoutResetDuration));
    	options.setProperty(isInheritContext, getSystemPro(isInheritContext));
    	options.setProperty(moduleHandler, getSystemPro(moduleHandler));
    	options.setProperty(persistenceProvider, getSystemPro(persistenceProvider));
    	options.setProperty(timePoolSize, getSystemPro(timePoolSize));
    	options.setProperty(useBio, getSystemPro(useBio));
    	options.setProperty(namingFactoryInit, getSystemPro(namingFactoryInit));
    	return options;
    }
}
