/*
 * Named security realm run as a managed service: it loads its authentication and authorization
 * providers by class name from a RealmConfig and forwards lookups to them. The setters write
 * through to the shared config, raise isModified and send an attribute change notification;
 * startService clears the flag once the providers are built. Lookups depend on startService having
 * run, since the provider fields are assigned only there.
 */
package com.fensalor.security.realm;

import com.fensalor.logging.Logger;
import com.fensalor.security.Security;
import com.fensalor.security.SecurityService;
import com.fensalor.security.config.RealmConfig;
import com.fensalor.server.Config;
import com.fensalor.service.Service;

import java.security.acl.Group;
import java.util.Properties;

import javax.management.ObjectName;

public class SecurityRealm extends Service implements SecurityRealmMBeaen {

    private SecurityService service;
    private AuthenticationProvider authentication;
    private AuthorizationProvider authorization;
    private RealmConfig config;
    /**
     * Raised by each config setter and cleared by startService, so it shows whether the config
     * changed since the providers were last built.
     */
    private boolean isModified;
    
    public SecurityRealm(SecurityService service,RealmConfig config) {
        this.service = service;
        this.config  = config;
        // Each realm logs under its own name, e.g. realm name "corp" gives the logger
        // "realm.corp".
        setLogger(Logger.getLogger("realm."+config.getRealmName()));
    }
    
    public String getJ2eeType() {
      return "SecurityRealm";
    }

    public String getName() {
        return config.getRealmName();
    }

    public ObjectName getParent() {
        return service.objectName();
    }

    public String getRealmName() {
      return config.getRealmName();
    }

    /**
     * A null, empty or blank name falls back to the default realm, which is then fetched from the
     * registered security service.
     */
    public static SecurityRealm getRealm(String realmName) {
      if (realmName == null || realmName.trim().length() == 0) {
          realmName = Security.getDefaultRealm();
      }
      return ((SecurityService)Config.getService(SecurityService.OBJECT_NAME)).getSecurityRealm(realmName);
    }

    public boolean isModified() {
        return isModified;
    }

    public void setModified(boolean modified) {
        isModified = modified;
    }

    public String getProviderClass() {
        return config.getAuthenticationProvider();
    }

    public String getProviderType() {
        return config.getProviderType();
    }

    public void setProviderClass(String providerClass){
        String oldProviderClass = config.getAuthenticationProvider();
        config.setAuthenticationProvider(providerClass);
        isModified = true;
        sendAttributeChangeNotification("ProviderClass","java.lang.String",oldProviderClass,providerClass);
    }

    public void setProviderType(String providerType){
        String oldProviderType = config.getProviderType();
        config.setProviderType(providerType);
        isModified = true;
        sendAttributeChangeNotification("ProviderType","java.lang.String",oldProviderType,providerType);
    }

    public void setRealmName(String realmName){
        String oldRealmName = config.getRealmName();
        config.setRealmName(realmName);
        isModified = true;
        sendAttributeChangeNotification("RealmName","java.lang.String",oldRealmName,realmName);
    }

    public void setProviderProperty(String name,String value) {
        config.setProviderProperty(name,value);
        isModified = true;
        // Property changes send no old or new value, only notice that the property set changed.
        sendAttributeChangeNotification("ProviderProperties","java.util.Properties",null,null);
    }

    public String getProviderProperty(String name) {
        return config.getProviderProperty(name);
    }

    public Properties getProviderProperties() {
        return config.getProviderProperties();
    }

    /**
     * Creates both providers by reflection through their no-argument constructors and initialises
     * each with this realm's config; any failure propagates and leaves isModified as it was.
     */
    protected synchronized void startService() throws Exception {
        String authenticationProvider = config.getAuthenticationProvider();
        String authorizationProvider  = config.getAuthorizationProvider();

        authentication = (AuthenticationProvider)Class.forName(authenticationProvider).newInstance();
        authentication.init(config);

        authorization  = (AuthorizationProvider)Class.forName(authorizationProvider).newInstance();
        authorization.init(config);

        // The providers now reflect the config, so the pending-edit flag is reset.
        isModified = false;
    }

    protected void stopService() throws Exception {
    }

    public Object findUser(String user) {
        return authentication.findUser(user);
    }

    /**
     * Uses the two-argument provider check, so no salt is passed.
     */
    public boolean authenticate(String user,Object credential) {
        return authentication.authenticate(user,credential);
    }

    public Group getGroup(String name) {
      return authorization.getGroup(name);
    }
}
