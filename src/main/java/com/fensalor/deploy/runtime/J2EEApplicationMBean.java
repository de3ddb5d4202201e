package com.fensalor.deploy.runtime;

import com.fensalor.security.Role;
import com.fensalor.service.ServiceMBean;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * J2EE 应用的 MBean 接口。
 */
public interface J2EEApplicationMBean extends ServiceMBean {
  /**
   * 返回应用名称。
   */
  String getName();

  /**
   * 返回应用路径。
   */
  String getPath();

  /**
   * 返回应用配置路径。
   */
  String getConfigPath();

  /**
   * 返回应用模块类型。
   */
  ModuleType getModuleType();

  /**
   * 返回应用显示名。
   */
  String getDisplayName();

  /**
   * 返回应用描述。
   */
  String getDescription();

  /**
   * 返回应用启动类型。
   */
  String getStartType();

  /**
   * 返回指定资源的URL。
   */
  URL getResource(String path) throws MalformedURLException;

  /**
   * 返回部署描述符名。<br>
   */
  String getDeploymentDescriptor();

  /**
   * 返回部署配置工具类名。
   */
  String getDeploymentConfigurator();

  /**
   * 返回部署服务器名。
   */
  String getServer();

  /**
   * 返回应用所有子模块的文件名。
   */
  String[] getModules();

  /**
   * 返回应用里所有安全角色。
   * @return 安全角色数组。
   */
  Role[] getSecurityRoles();

  /**
   * 分配或更新安全角色。
   * @param roleName 安全角色名。
   * @param users 用户数组。
   * @param groups 用户组数组。
   */
  void assignRole(String roleName, String[] users, String[] groups);

  /**
   * 移除指定安全角色。
   * @param roleName 安全角色名。
   */
  void unassignRole(String roleName);

  /**
   * 返回指定安全角色的用户。
   * @param roleName 安全角色名。
   * @return 用户数组。
   */
  String[] getAssignedUsers(String roleName);

  /**
   * 返回指定安全角色的用户组。
   * @param roleName 安全角色名。
   * @return 用户组数组。
   */
  String[] getAssignedGroups(String roleName);
}
