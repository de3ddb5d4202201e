/*
 * Read-only management view of the attributes that LInfo stores; it declares only getters.
 */
package com.fensalor.server;

import java.util.Date;

public interface LInfoMBean
{
    int getVersion();
    String getSerialNumber();
    String getCdkey();
    String getProductName();
    String getEdition();
    String getEditionAlias();
    String getProductVersion();
    String getLicensee();
    String getIp();
    int getConnections();
    Date getDatefrom();
    int getDurationDays();
    int getCPUs();
    String getExtraAttrs();
}
