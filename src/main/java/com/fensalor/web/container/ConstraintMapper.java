/*
 * Translates a web module's security constraints and servlet role references into a JACC policy
 * configuration, then answers request-time permission checks by asking the installed Policy. The
 * constructor derives the context id that both populate() and every check use. populate() must run
 * before checks can succeed, and destroy() deletes the configuration. Each check temporarily
 * switches the thread's policy context to this module and restores the previous one afterwards.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.SecurityConstraint;
import com.fensalor.deploy.runtime.ServletModel;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.deploy.runtime.WebResource;
import com.fensalor.security.Role;
import com.fensalor.security.Security;
import com.fensalor.util.SimpleCache;

import java.security.AccessController;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyConfigurationFactory;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextException;
import javax.security.jacc.WebResourcePermission;
import javax.security.jacc.WebRoleRefPermission;
import javax.security.jacc.WebUserDataPermission;
import javax.servlet.http.HttpServletRequest;

public final class ConstraintMapper {
  private WebContainer container;
  private Policy policy;
  private String contextId;
  private PolicyConfiguration pc;
  /**
   * Protection domains are reused per principal; requests with no user share the entry stored
   * under a null key.
   */
  private SimpleCache<Principal, ProtectionDomain> protectionDomainCache = SimpleCache.make(500);
  /**
   * One shared CodeSource with no location and no certificates, so the cached domains differ only
   * in their principals.
   */
  private static CodeSource codesource = new CodeSource(null, (Certificate[]) null);

  ConstraintMapper(WebContainer container) {
    this.container = container;
    this.policy = Policy.getPolicy();
    WebModule wm = container.getWebModule();
    String appName = wm.getApplication().getName();
    String ctxt = wm.getContextRoot();
    // For an application named "shop" with context root "/store", the id is "shop#/store".
    contextId = appName + "#" + ctxt;
  }

  public void populate() throws PolicyContextException, ClassNotFoundException {
    // Passing true asks the factory to drop any statements already recorded under this id, so each
    // populate starts from an empty configuration.
    pc = PolicyConfigurationFactory.getPolicyConfigurationFactory().getPolicyConfiguration(contextId, true);
    // Linking to the application's configuration lets this module share its principal-to-role
    // mapping.
    pc.linkConfiguration(container.getWebModule().getApplication().getPolicyConfiguration());
    convertConstraints(pc);
    convertRoleReferences(pc);
    // Commit comes last; statements added before it do not take effect until the configuration is
    // committed.
    pc.commit();
  }

  public void destroy() {
    if (pc != null) {
      try {
        // Failures while deleting are ignored, and pc is cleared so a second destroy does nothing.
        pc.delete();
      } catch (Exception ignored) {}
      pc = null;
    }
  }

  private void convertConstraints(PolicyConfiguration pc) throws PolicyContextException {
    Map<String, URLPattern> patternMap = parseConstraints();
    Permissions excluded = new Permissions();
    Permissions unchecked = new Permissions();
    Map<String, Permissions> rolePerms = new HashMap<String, Permissions>();
    for (URLPattern pattern : patternMap.values()) {
      if (pattern.irrelevant) {
        continue;
      }
      String spec = pattern.patternSpec.toString();
      String actions;
      // Add excluded patterns.
      actions = pattern.getExcludedActions();
      if (actions != null) {
        excluded.add(new WebResourcePermission(spec, actions));
        excluded.add(new WebUserDataPermission(spec, actions));
      }
      // Transport requirements go into the same unchecked collection as the unchecked resource
      // permissions below.
      pattern.fillPermissionsForTransport(unchecked);
      // Add unchecked patterns.
      actions = pattern.getUncheckedActions();
      if (actions != null) {
        unchecked.add(new WebResourcePermission(spec, actions));
      }
      // Add roles.
      for (Map.Entry<String, String> entry : pattern.getRoleActions().entrySet()) {
        String roleName = entry.getKey();
        actions = entry.getValue();
        // One collection per role is built up across all patterns, so each role gets a single
        // addToRole call below.
        Permissions perms = rolePerms.get(roleName);
        if (perms == null) {
          perms = new Permissions();
          rolePerms.put(roleName, perms);
        }
        perms.add(new WebResourcePermission(spec, actions));
      }
    }
    // The excluded and unchecked sets are submitted even when empty.
    pc.addToExcludedPolicy(excluded);
    pc.addToUncheckedPolicy(unchecked);
    for (String roleName : rolePerms.keySet()) {
      pc.addToRole(roleName, (PermissionCollection) rolePerms.get(roleName));
    }
  }

  private Map<String, URLPattern> parseConstraints() {
    WebModule wm = container.getWebModule();
    Map<String, URLPattern> patternMap = new HashMap<String, URLPattern>();
    // Add the default path '/'.
    patternMap.put("/", new URLPattern("/"));
    for (SecurityConstraint sc : wm.getSecurityConstraints()) {
      for (WebResource wr : sc.getWebResources()) {
        for (String patternSpec : wr.getUrlPatterns()) {
          // A pattern such as "admin/x" becomes "/admin/x", while "*.jsp" is left as it is.
          if (!patternSpec.startsWith("/") && !patternSpec.startsWith("*")) {
            patternSpec = "/" + patternSpec;
          }
          URLPattern urlPattern = patternMap.get(patternSpec);
          if (urlPattern == null) {
            urlPattern = new URLPattern(patternSpec);
            patternMap.put(patternSpec, urlPattern);
          }
          // The one-element array is an out-parameter: getResultHttpMethods sets it to say whether
          // the returned methods are omitted rather than listed.
          boolean[] isOmit = new boolean[1];
          String[] methods = wr.getResultHttpMethods(isOmit);
          String[] roles = sc.getAllowedRoles();
          if (sc.needAuth()) {
            // An auth constraint naming no roles excludes the methods entirely; one with roles
            // grants them to those roles. Without an auth constraint only transport is recorded.
            if (roles == null || roles.length == 0) {
              urlPattern.addExcludedMethods(methods, isOmit[0]);
            } else {
              urlPattern.addRoleForMethods(wm.getSecurityRoles(), roles, methods, isOmit[0]);
            }
          }
          urlPattern.setTransportTypeForMethods(sc.getTransportGuarantee(), methods, isOmit[0]);
        }
      }
    }
    // Qualify each pattern by the other patterns that take precedence over it.
    for (String patternSpec1 : patternMap.keySet()) {
      URLPattern pattern1 = patternMap.get(patternSpec1);
      for (String patternSpec2 : patternMap.keySet()) {
        if (patternSpec1.equals(patternSpec2)) {
          continue;
        }
        URLPattern pattern2 = patternMap.get(patternSpec2);
        int type2 = pattern2.patternType;
        switch (pattern1.patternType) {
          case URLPattern.PREFIX:
            if ((type2 == URLPattern.PREFIX || type2 == URLPattern.EXACT) && URLPattern.matches(patternSpec1, patternSpec2)) {
              pattern1.addQualifier(patternSpec2);
            }
            break;
          case URLPattern.EXTENSION:
            if (type2 == URLPattern.PREFIX || (type2 == URLPattern.EXACT && URLPattern.matches(patternSpec1, patternSpec2))) {
              pattern1.addQualifier(patternSpec2);
            }
            break;
          case URLPattern.DEFAULT:
            if (type2 != URLPattern.DEFAULT) {
              pattern1.addQualifier(patternSpec2);
            }
            break;
        }
      }
    }
    return patternMap;
  }

  private void convertRoleReferences(PolicyConfiguration pc) throws PolicyContextException {
    WebModule wm = container.getWebModule();
    // <servlet-name>.<role-name>
    for (ServletModel sd : wm.getServletList()) {
      String servletName = sd.getName();
      for (String roleRef : sd.getRoleReferences().keySet()) {
        String roleLink = sd.getRoleLink(roleRef);
        pc.addToRole(roleLink, new WebRoleRefPermission(servletName, roleRef));
      }
      // Every security role also acts as a reference to itself within each servlet.
      for (Role role : wm.getSecurityRoles()) {
        String roleName = role.getName();
        pc.addToRole(roleName, new WebRoleRefPermission(servletName, roleName));
      }
    }
    // Permissions with an empty servlet name cover checks made outside any servlet;
    // checkRoleRefPermission maps a null name to "" to reach them.
    for (Role role : wm.getSecurityRoles()) {
      String roleName = role.getName();
      pc.addToRole(roleName, new WebRoleRefPermission("", roleName));
    }
  }

  public boolean checkUserDataPermission(HttpServletRequest req) {
    // No principal is passed, so this check depends only on the request and not on who is logged
    // in.
    return checkPermission(new WebUserDataPermission(req), null);
  }

  public boolean checkResourcePermission(HttpServletRequest req) {
    return checkPermission(new WebResourcePermission(req), Security.getCurrentUser());
  }

  public boolean checkRoleRefPermission(String servletName, String roleName, Principal user) {
    // Null is turned into "" to line up with the empty-name permissions granted in
    // convertRoleReferences.
    if (servletName == null) {
      servletName = "";
    }
    return checkPermission(new WebRoleRefPermission(servletName, roleName), user);
  }

  /**
   * Any Throwable leaves result false, so a failed check denies access. The policy context is
   * reset to orig after the try block.
   */
  private boolean checkPermission(Permission perm, Principal user) {
    boolean result = false;
    String orig = null;
    try {
      ProtectionDomain protectionDomain = getCachedProtectionDomain(user);
      orig = setPolicyContext(contextId);
      result = policy.implies(protectionDomain, perm);
    } catch (Throwable ignored) {}
    setPolicyContext(orig);
    return result;
  }

  private ProtectionDomain getCachedProtectionDomain(Principal user) {
    ProtectionDomain pd = protectionDomainCache.get(user);
    if (pd == null) {
      if (user == null) {
        pd = new ProtectionDomain(codesource, null);
      } else {
        // Only an authenticated user's domain carries a principal, which the policy matches
        // against role grants.
        pd = new ProtectionDomain(codesource, null, null, new Principal[] { user });
      }
      protectionDomainCache.put(user, pd);
    }
    return pd;
  }

  /**
   * Returns the previous context id so the caller can put it back. Under a security manager the
   * change runs in a privileged block, so it is checked against this class's permissions rather
   * than its callers'.
   */
  private static String setPolicyContext(final String newContext) {
    String orig = PolicyContext.getContextID();
    if (System.getSecurityManager() == null) {
      PolicyContext.setContextID(newContext);
    } else {
      AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
          PolicyContext.setContextID(newContext);
          return null;
        }
      });
    }
    return orig;
  }
}
