/*
 * Management bean holding a fixed set of product, edition and licensee attributes, exposed
 * read-only through LInfoMBean. Setters are package-private, so only code in com.fensalor.server
 * can fill it, except setExtraAttrs, which is public. Fields keep Java defaults (0 or null) until
 * set. Nothing is checked or converted, and each getter returns exactly what its setter stored.
 */
package com.fensalor.server;

import com.fensalor.jmx.DynamicMBeanSupport;

import java.util.Date;

public class LInfo extends DynamicMBeanSupport implements LInfoMBean
{

    private int version;
    private String sn;
    private String cdkey;
    private String productName;
    private String edition;
    private String editionAlias;
    private String productVersion;
    private String licensee;
    private String ip;
    private int connections;
    /**
     * Stored and returned by reference, so a caller changing the Date object changes what
     * getDatefrom reports.
     */
    private Date datefrom;
    private int durationDays;
    private int CPUs;
    private String extraAttrs;
    
    /**
     * Package-private, so instances are created only within com.fensalor.server.
     */
    LInfo()
    {
    }
    
    public int getVersion() { return version; }
    /**
     * Package-private like most setters here; LInfoMBean declares only getters, so management
     * clients see these values read-only.
     */
    void setVersion(int version)
    {
        this.version = version;
    }

    public String getSerialNumber() { return sn; }

    void setSerialNumber(String sn)
    {
        this.sn = sn;
    }

    public String getCdkey() { return cdkey; }

    void setCdkey(String cdk)
    {
        cdkey = cdk;
    }

    public String getProductName() { return productName; }

    void setProductName(String productName)
    {
        this.productName = productName;
    }

    public String getEdition() { return edition; }

    void setEdition(String edition)
    {
        this.edition = edition;
    }

    public String getEditionAlias() { return editionAlias; }

    void setEditionAlias(String editionAlias)
    {
        this.editionAlias = editionAlias;
    }

    public String getProductVersion() { return productVersion; }

    void setProductVersion(String productVersion)
    {
        this.productVersion = productVersion;
    }

    public String getLicensee() { return licensee; }

    void setLicensee(String licensee)
    {
        this.licensee = licensee;
    }

    public String getIp() { return ip; }

    void setIp(String ip)
    {
        this.ip = ip;
    }

    public int getConnections() { return connections; }

    void setConnections(int connections)
    {
        this.connections = connections;
    }

    public Date getDatefrom() { return datefrom; }

    void setDatefrom(Date datefrom)
    {
        this.datefrom = datefrom;
    }

    public int getDurationDays() { return durationDays; }

    void setDurationDays(int days)
    {
        durationDays = days;
    }

    public int getCPUs() { return CPUs; }

    void setCPUs(int cpu)
    {
        CPUs = cpu;
    }
    
    public String getExtraAttrs() { return extraAttrs; }

    /**
     * Public, unlike the other setters, though LInfoMBean declares only getExtraAttrs.
     */
    public void setExtraAttrs(String extraAttrs) {
        this.extraAttrs = extraAttrs;
    }
    
}
