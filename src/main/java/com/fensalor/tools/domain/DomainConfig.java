/*
 * Mutable holder for one domain's settings: root path, name, template path, an integer type,
 * server settings, and lists of data sources and applications. Callers fill it in step by step
 * through the setters and add methods and then pass the same instance on. The two lists start
 * empty, so the add methods and getters work without any setup.
 */
package com.fensalor.tools.domain;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.jdbc.DataSourceConfig;
import com.fensalor.util.Utils;

import java.util.List;

public final class DomainConfig
{
    private String root = null;
    private String name = null;
    private String template = null;
    private int type;
    private ServerConfig server = null;

    /**
     * Starts as an empty list, so getDatasources on a fresh config returns a zero-length array
     * rather than null.
     */
    private List<DataSourceConfig> datasources = Utils.newList();

    private List<J2EEApplication> applications = Utils.newList();

    public List<J2EEApplication> getApplications()
    {
        return this.applications;
    }

    /**
     * Replaces the stored list with the caller's list itself, so later additions through
     * addApplication or addJ2EEApplication also go into the caller's list.
     */
    public void setApplications(List<J2EEApplication> applications)
    {
        this.applications = applications;
    }

    public void addApplication(J2EEApplication app)
    {
        applications.add(app);
    }

    /**
     * Copies the list into a new array in insertion order on each call. Callers can therefore loop
     * over the result while data sources are being added, because the array is a snapshot.
     */
    public DataSourceConfig[] getDatasources()
    {
        DataSourceConfig[] ds = new DataSourceConfig[datasources.size()];

        int i = 0;
        for (DataSourceConfig config : datasources) {
            ds[i++] = config;
        }
        return ds;
    }

    /**
     * Appends each element to the existing list rather than replacing it: setting two arrays of
     * two entries each leaves four data sources. A null array throws NullPointerException in the
     * loop.
     */
    public void setDatasources(DataSourceConfig[] datasources)
    {
        for (DataSourceConfig ds : datasources) {
            this.datasources.add(ds);
        }
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getRoot()
    {
        return root;
    }

    public void setRoot(String root)
    {
        this.root = root;
    }

    public String getTemplate()
    {
        return template;
    }

    public void setTemplate(String templateFile)
    {
        this.template = templateFile;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void addDataSource(DataSourceConfig ds)
    {
        datasources.add(ds);
    }

    /**
     * Appends to the same list that addApplication uses, so the two methods have the same effect.
     */
    public void addJ2EEApplication(J2EEApplication app)
    {
        applications.add(app);
    }

    public ServerConfig getServer()
    {
        return server;
    }

    public void setServer(ServerConfig server)
    {
        this.server = server;
    }
}
