/*
 * Holds the deployment settings of one servlet in a web module and exposes its runtime statistics
 * for management. Load-on-startup, JSP file, enabled state, run-as role, role references and
 * multipart configuration are plain fields. The servlet and endpoint class are stored through the
 * superclass. The statistics getters read counters and timings from the one ServletStats instance
 * created with the model.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.util.Collections;
import java.util.Map;

import javax.management.j2ee.statistics.Stats;
import javax.servlet.Servlet;

/**
 * The model of a servlet.
 *
 */
public class ServletModel extends WebComponentModel<Servlet> implements ServletModelMBean
{
    private Integer loadOnStartup;

    private String jspFile;

    // 支持 enable 和 disable 操作
    private Boolean enabled;

    // 定义 run-as 信息
    private String runAsRole;

    // 将 rolename-in-servlet 映射到 rolename-in-server.
    private Map<String,String> roleRefs;

    // Servlet 文件上传配置
    private MultipartConfig multipartConfig;

    private ServletStats stats = new ServletStats();

    public ServletModel(WebModule owner) {
        super(owner);
    }

    /**
     * Copies load-on-startup, JSP file, run-as role and the role reference map from copy. The map
     * is shared rather than duplicated, so once it exists setRoleLink on either model changes
     * both. Enabled state, multipart configuration and statistics are not taken over.
     */
    public ServletModel(WebModule owner, ServletModel copy) {
        super(owner, copy);
        this.loadOnStartup = copy.loadOnStartup;
        this.jspFile = copy.jspFile;
        this.runAsRole = copy.runAsRole;
        this.roleRefs = copy.roleRefs;
    }

    public ServletModel(WebModule owner, String name, String servletClass) {
        super(owner, name, servletClass);
    }

    public ServletModel(WebModule owner, String name, String servletClass, String endpointImpl) {
        super(owner, name, servletClass);
        setEndpointImpl(endpointImpl);
    }

    /**
     * Returns the j2ee type of this object.
     *
     * @inheritDoc
     */
    public String getJ2eeType() {
        return "Servlet";
    }

    public String getServletClass() {
        return getComponentClass();
    }

    public void setServletClass(String className) {
        setComponentClass(className);
    }

    //
    // for JAX-WS
    //

    public String getWSEndpointImpl() {
        return getEndpointImpl();
    }

    public void setWSEndpointImpl(String className) {
        setEndpointImpl(className);
    }

    public String getJspFile() {
        return jspFile;
    }

    public void setJspFile(String jspFile) {
        this.jspFile = jspFile;
    }

    public Integer getLoadOnStartup() {
        return loadOnStartup;
    }

    public void setLoadOnStartup(Integer loadOnStartup) {
        this.loadOnStartup = loadOnStartup;
    }

    /**
     * A null enabled counts as enabled, so a servlet is disabled only by explicitly setting false.
     */
    public boolean isEnabled() {
        return enabled == null || enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getRunAsRole() {
        return runAsRole;
    }

    public void setRunAsRole(String runAsRole) {
        this.runAsRole = runAsRole;
    }

    /**
     * Never returns null: an empty map stands in when no role link has been set.
     */
    public Map<String,String> getRoleReferences() {
        return roleRefs == null ? Collections.EMPTY_MAP : roleRefs;
    }

    public String getRoleLink(String roleName) {
        return roleRefs == null ? null : roleRefs.get(roleName);
    }

    /**
     * The map is created on the first link; a later link for the same role name replaces the
     * earlier one.
     */
    public void setRoleLink(String roleName, String roleLink) {
        if (roleRefs == null) {
            roleRefs = Utils.newMap();
        }
        roleRefs.put(roleName, roleLink);
    }

    public MultipartConfig getMultipartConfig() {
        return multipartConfig;
    }

    public void setMultipartConfig(MultipartConfig multipartConfig) {
        this.multipartConfig = multipartConfig;
    }
    
    // ServletModelMBean methods.
    public Stats getStats() {
        return stats;
    }

    public long getCreateCount() {
        return stats.getCreateCount().getCount();
    }

    public long getDestroyCount() {
        return stats.getDestroyCount().getCount();
    }

    /**
     * Taken from the count of the service-time statistic, not from a separate counter.
     */
    public long getServiceCount() {
        return stats.getServiceTime().getCount();
    }

    public long getMinServiceTime() {
        return stats.getServiceTime().getMinTime();
    }

    public long getMaxServiceTime() {
        return stats.getServiceTime().getMaxTime();
    }

    public long getTotalServiceTime() {
        return stats.getServiceTime().getTotalTime();
    }

    /**
     * Integer division of total time by count, with zero when nothing has been recorded; for
     * example, 3 calls totalling 10 give 3.
     */
    public long getAverageServiceTime() {
        long count = stats.getServiceTime().getCount();
        long totalTime = stats.getServiceTime().getTotalTime();
        return count == 0 ? 0 : totalTime/count;
    }
}
