/*
 * Runs the server's security service. On start it sets up the JAAS login configuration and the
 * JACC policy provider, exports a master security controller through its own CORBA POA, and
 * registers itself with the connection muxer for the "auth" protocol. It then loads realm
 * definitions from security.xml, keeps each realm by name and registers it as an MBean, and starts
 * every SecurityRealm MBean it finds. startService must finish before localLogin or
 * handleConnection is used, because both rely on the controller it creates. On stop, any modified
 * realm causes the configuration to be written back.
 */
package com.fensalor.security;

import com.fensalor.corba.ORBManager;
import com.fensalor.corba.ORBService;
import com.fensalor.net.MuxProtocolHandler;
import com.fensalor.net.Muxer;
import com.fensalor.security.config.RealmConfig;
import com.fensalor.security.config.SecurityConfig;
import com.fensalor.security.jacc.PolicyContextHandlerImpl;
import com.fensalor.security.realm.PasswordCredential2;
import com.fensalor.security.realm.SecurityRealm;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;
import java.util.concurrent.ConcurrentMap;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Policy;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.rmi.CORBA.Util;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextHandler;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantRetentionPolicyValue;

/**
 * 提供服务器安全支持的系统服务.
 */
public class SecurityService extends Service
    implements SecurityServiceMBean, MuxProtocolHandler {
  /**
   * 安全服务的名称.
   */
  public static final String SERVICE_NAME = "Security";

  /**
   * Fixed JMX name built once from the service name; getObjectName returns it whatever name the
   * registration proposed.
   */
  public static final ObjectName OBJECT_NAME =
      createServiceName(SERVICE_NAME);

  /**
   * Created in initializeSecurityController and null until then; localLogin, handleConnection and
   * the SecurityController all use this single instance.
   */
  private MasterSecurityControllerImpl msc = null;
  private String clientRootCA = null;
  private boolean krb5Enabled = false;
  private String krb5Principal = null;
  private String krb5Password = null;
  private SecurityConfig config;
  /**
   * Realms loaded by loadConfig, keyed by realm name; a second realm with the same name overwrites
   * the map entry.
   */
  private ConcurrentMap<String, SecurityRealm> contexts = Utils.concurrentMap();

  private static final String LOGIN_CONFIG_PROP = "java.security.auth.login.config";
  private static final String POLICY_PROVIDER_PROP = "javax.security.jacc.policy.provider";
  private static final String POLICY_CONF_FACTORY_PROP = "javax.security.jacc.PolicyConfigurationFactory.provider";

  /**
   * Configuration is written to this file first and then moved over security.xml, so a failed
   * write leaves the old file intact.
   */
  private static final String SECURITY_CONFIG_FILE = "config/security.xml";
  private static final String TMP_CONFIG_FILE = "config/security.tmp";

  private static StringManager sm = StringManager.getManager();

  /**
   * 构造一个新的安全服务.
   */
  public SecurityService() {
    super(SERVICE_NAME);
  }

  protected ObjectName getObjectName(MBeanServer server, ObjectName name) {
    return OBJECT_NAME;
  }

  public String getClientRootCA() {
    return clientRootCA;
  }

  public void setClientRootCA(String clientRootCA) {
    String oldClientRootCA = this.clientRootCA;
    this.clientRootCA = clientRootCA;

    // Listeners receive both the previous and the new value.
    sendAttributeChangeNotification("ClientRootCA",
        "java.lang.String", oldClientRootCA, clientRootCA);
  }

  public boolean isKrb5Enabled() {
    return krb5Enabled;
  }

  public void setKrb5Enabled(boolean krb5Enabled) {
    boolean oldKrb5Enabled = this.krb5Enabled;
    this.krb5Enabled = krb5Enabled;

    // The primitive values are boxed because the notification carries objects.
    sendAttributeChangeNotification("Krb5Enabled",
        "java.lang.Boolean",
        new Boolean(oldKrb5Enabled), new Boolean(krb5Enabled));
  }

  public String getKrb5Principal() {
    return krb5Principal;
  }

  public void setKrb5Principal(String krb5Principal) {
    String oldKrb5Principal = this.krb5Principal;
    this.krb5Principal = krb5Principal;

    sendAttributeChangeNotification("Krb5Principal",
        "java.lang.String", oldKrb5Principal, krb5Principal);
  }

  public String getKrb5Password() {
    return krb5Password;
  }

  public void setKrb5Password(String krb5Password) {
    this.krb5Password = krb5Password;
    // The notification has null old and new values, so the password text is never carried in it.
    sendAttributeChangeNotification("Krb5Password",
        "java.lang.String", null, null);
  }

  public void refresh() {
    // Reloads whichever Policy is installed JVM-wide, normally the one set by
    // initializePolicyConfigurationProvider.
    Policy.getPolicy().refresh();
  }

  /* (non-Javadoc)
   * @see com.fensalor.service.Service#initService()
   */
  @Override
  protected void initService() throws Exception {
    // "L" is used only when no priority was configured.
    if (servicePriority == null)
      servicePriority = "L";
  }

  /* (non-Javadoc)
   * @see com.fensalor.service.Service#startService()
   */
  @Override
  protected void startService() throws Exception {
    // 初始化登录配置
    initializeLoginConfig();
    // 初始化策略配置
    initializePolicyConfigurationProvider();
    // 初始化安全控制器
    initializeSecurityController();

    // 加载安全域配置.
    loadConfig();

    // 逐个启动安全域.
    MBeanServer mbs = getMBeanServer();
    // Realms are started through the MBean server, so every MBean matching the SecurityRealm query
    // is started, not only those created by loadConfig.
    for (ObjectName realm : getSecurityRealms()) {
      try {
        mbs.invoke(realm, "start", new Object[0], new String[0]);
      } catch (MBeanException e) {
        // Each catch logs the underlying cause carried by the JMX wrapper where there is one, and
        // the loop moves on, so one failing realm does not stop the others.
        log.error(sm.get("START_SECURITY_REALM_FAILED", realm),
            e.getTargetException());
      } catch (RuntimeMBeanException e) {
        log.error(sm.get("START_SECURITY_REALM_FAILED", realm),
            e.getTargetException());
      } catch (RuntimeErrorException e) {
        log.error(sm.get("START_SECURITY_REALM_FAILED", realm),
            e.getTargetError());
      } catch (Exception e) {
        log.error(sm.get("START_SECURITY_REALM_FAILED", realm), e);
      }
    }
  }

  private ObjectName[] getSecurityRealms() {
    // Query in the j2ee domain for objects whose j2eeType is SecurityRealm.
    return findObjectNames("j2ee", "j2eeType=SecurityRealm");
  }

  public SecurityRealm getSecurityRealm(String name) {
    return contexts.get(name);
  }

  private void loadConfig() throws Exception {
    File configFile = Config.getFile(SECURITY_CONFIG_FILE);
    // A missing security.xml, or a path that is not a regular file, yields a default
    // SecurityConfig instead of an error.
    if (configFile.exists() && configFile.isFile()) {
      config = new SecurityConfig(configFile);
    } else {
      config = new SecurityConfig();
    }

    for (RealmConfig realmConfig : config.getRealmConfigs()) {
      SecurityRealm realm = new SecurityRealm(this, realmConfig);
      // The realm goes into the map before MBean registration; with a null ObjectName the realm
      // must supply its own name, and a registration failure aborts loadConfig and with it
      // startService.
      contexts.put(realm.getRealmName(), realm);
      getMBeanServer().registerMBean(realm, null);
    }
  }

  private void saveConfig() throws IOException {
    File tmpFile = Config.getFile(TMP_CONFIG_FILE);

    XmlWriter xmlWriter = null;
    try {
      xmlWriter = new XmlWriter(
          new OutputStreamWriter(new FileOutputStream(tmpFile), "UTF-8")); 
      xmlWriter.writeXmlDeclaration("UTF-8");
      config.writeXml(xmlWriter);
      xmlWriter.close();
    } catch (IOException e) {
      // After a failed write, the partly written temp file is closed and deleted before the
      // exception is rethrown; if the writer was never created, nothing is removed.
      if (xmlWriter != null) {
        xmlWriter.close();
        tmpFile.delete();
      }

      throw e;
    }

    File configFile = Config.getFile(SECURITY_CONFIG_FILE);
    // REPLACE_EXISTING lets the move overwrite the current security.xml.
    Files.move(tmpFile.toPath(), configFile.toPath(),
        StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * 初始化登录配置.
   */
  private void initializeLoginConfig() {
    String loginConfig = System.getProperty(LOGIN_CONFIG_PROP);

    // An explicitly set property wins; otherwise config/auth.cfg is used only if it exists, and if
    // it does not, the property stays unset.
    if (loginConfig == null) {
      File file = Config.getFile("config/auth.cfg");
      if (file.exists())
        System.setProperty(LOGIN_CONFIG_PROP, file.getPath());
    }
  }

  /**
   * 初始化策略配置提供者.
   */
  private void initializePolicyConfigurationProvider() throws Exception {
    String policyProvider = System.getProperty(POLICY_PROVIDER_PROP);

    if (policyProvider == null) {
      policyProvider = "com.fensalor.security.jacc.ServerPolicy";
    }

    // The class named by the property, or ServerPolicy by default, is created through its no-arg
    // constructor; a missing class or a non-Policy class makes startService fail.
    Class<?> clazz = Class.forName(policyProvider);
    Policy policy = (Policy)clazz.newInstance();
    Policy.setPolicy(policy);
    policy.refresh();

    String policyConfigFactory =
        System.getProperty(POLICY_CONF_FACTORY_PROP);

    // Only the system property is defaulted here; the factory class itself is not loaded by this
    // method.
    if (policyConfigFactory == null) {
      System.setProperty(POLICY_CONF_FACTORY_PROP,
          "com.fensalor.security.jacc.PolicyConfigurationFactoryImpl");
    }

    // The same handler serves all five context keys, and the true flag replaces any handler
    // already registered for a key.
    PolicyContextHandler handler = PolicyContextHandlerImpl.getInstance();

    PolicyContext.registerHandler("javax.security.auth.Subject.container",
        handler, true);

    PolicyContext.registerHandler("javax.xml.soap.SOAPMessage",
        handler, true);

    PolicyContext.registerHandler("javax.servlet.http.HttpServletRequest",
        handler, true);

    PolicyContext.registerHandler("javax.ejb.EnterpriseBean",
        handler, true);

    PolicyContext.registerHandler("javax.ejb.arguments",
        handler, true);
  }

  /**
   * 初始化安全控制器.
   */
  private void initializeSecurityController() throws Exception {

    //确定IIOP允许提供的服务方.
    Muxer muxer = Muxer.getMuxer();
    String host = muxer.getHost();
    int port = muxer.getPort();

    //创建安全服务的CORBA的POA.
    ORB orb = ORBManager.getORB();
    POA rootPOA = (POA)orb.resolve_initial_references("RootPOA");

    // Transient lifespan, system-assigned ids and retained servants, so references to the
    // controller stay valid only for this ORB run.
    org.omg.CORBA.Policy[] policies = new org.omg.CORBA.Policy[] {
        rootPOA.create_lifespan_policy(LifespanPolicyValue.TRANSIENT),
        rootPOA.create_id_assignment_policy(IdAssignmentPolicyValue.SYSTEM_ID),
        rootPOA.create_servant_retention_policy(ServantRetentionPolicyValue.RETAIN)
    };

    POA poa = rootPOA.create_POA("SecurityService", null, policies);
    // The POA manager is activated so that the object activated below can serve requests.
    poa.the_POAManager().activate();

    msc = new MasterSecurityControllerImpl(this, host, port);

    // The controller is activated through its RMI-IIOP tie, and the resulting reference is
    // published as the initial service "SecurityService".
    org.omg.CORBA.Object securityController =
        poa.id_to_reference(poa.activate_object((Servant)Util.getTie(msc)));

    ORBService.getInstance().registerInitialService("SecurityService",
        securityController);

    //设置安全控制器

    SecurityControllerImpl sc =
        (SecurityControllerImpl)orb.resolve_initial_references("SecurityController");
    // The ORB's SecurityController reference is cast to the local implementation and handed the
    // master controller.
    sc.postInit(msc);

    // Registered last, so "auth" connections reach handleConnection only after msc exists.
    muxer.registerProtocolHandler("auth", this);
  }

  protected void stopService() throws Exception {
    // Realm changes made through the realm MBeans are written back to security.xml.
    for (SecurityRealm realm : contexts.values()) {
      // saveConfig writes the whole configuration, so one modified realm is enough and the loop
      // stops after the first save.
      if (realm.isModified()) {
        saveConfig();
        break;
      }
    }
  }

  /**
   * 从本地发起登录认证.
   * 
   * <p>
   * 
   * 该方法为系统服务提供登录认证服务的接口.
   * 
   * @param realm 认证域(null表示默认域)
   * @param user 用户id
   * @param password 密码
   * @return 安全上下文对象
   * @exception AccountDisabledException 账号被停用
   * @exception CredentialExpiredException 凭证过期
   * @exception FailedAuthenticationException 认证失败
   */
  public Object localLogin (
      String realm, String user, String password)
      throws AuthenticationException {
    // A null realm falls back to the default realm from Security.
    if (realm == null)
        realm = Security.getDefaultRealm();
    
    PrincipalImpl userPrincipal = new PrincipalImpl (user, realm);
    // The lookup goes through SecurityRealm.getRealm, not through this service's contexts map.
    Object o = SecurityRealm.getRealm(realm).findUser(user);
    
    if (o == null) {
        log.notice(user + ": FAILED LOGON");
        throw new FailedAuthenticationException ();
    }
    
    // A realm whose lookup returns something other than a User cannot be checked here, so the
    // login is rejected.
    if (! (o instanceof User)) {
        log.notice("Not supported authentication "
                + "provider.Realm[" + realm + "]");
        throw new FailedAuthenticationException ();
    }
    
    User principal = (User)o;
    
    if (principal.isDisabled()) {
        log.notice(user + ": LOGON DISABLED");
        throw new AccountDisabledException();
    }
    
    Password passwordObj = new Password(password);
    // The stored password is compared with a Password built from the supplied text.
    if (!principal.getPassword().equals(passwordObj))
        throw new FailedAuthenticationException();
    
    //检测凭证是否过期
    if(principal.getPassword().isExpired(Long.MAX_VALUE)) {
	    log.notice(user + ": Credential expired");
	    // An expired credential blocks login for every account except the administrator, whose
	    // login continues after the notice is logged.
	    if(!principal.getUserid().equals(Security.ADMIN.getName()))
	    	throw new CredentialExpiredException();
    }
    
    log.notice(user + "[realm:" + realm + "] : LOGON FROM LOCAL");
    // The context pairs an access token from msc for this principal with a credential holding the
    // stored userid and the supplied password characters.
    return new SecurityContext (
            msc.createAccessToken(user, userPrincipal, ""),
            new PasswordCredential2 (principal.getUserid(),
                    password.toCharArray()));
  }

  /**
   * 处理来自客户端的验证模块.
   * 
   * @param protocol 协议
   * @param socket 相应的连接
   */
  public void handleConnection (String protocol, Socket socket) {
    try {
        // Each connection is served synchronously by a new ServerAuthenticator; any exception is
        // logged, and the finally block closes the socket in every case.
        new ServerAuthenticator(msc, log, socket).service();
    } catch (Exception ex) {
        log.error("Error processing authentication request", ex);
    } finally {
        try {
            socket.close();
        } catch (Exception ex) {
            // ignore exception
        }
    }
  }

  public String getDefaultRealm() {
    // Reads the loaded configuration, so it is valid only after loadConfig has run.
    return config.getDefaultRealm();
  }
}
