/*
 * Management interface for a web module, exposing its context roots, servlet and filter names, and
 * a readable and writable session timeout.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.management.StatisticsProvider;

public interface WebModuleMBean extends J2EEModuleMBean, StatisticsProvider {
    public String getContextRoot();
    public String getRealContextRoot();

    public String[] getServlets();
    public String[] getFilters();

    public int getSessionTimeout();
    public void setSessionTimeout(int sessionTimeout);

}
