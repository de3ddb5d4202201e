package com.fensalor.web.session;

import com.fensalor.service.ServiceMBean;

/**
 * Session Service MBean specifies the administrative interface
 * for the MBean that represents an Session Service.
 * 
 */


public interface SessionServiceMBean extends ServiceMBean {
    /**
     * Gets the maximum default interval of inactivity between client
     * requests before session invalidation, in seconds.
     */
    public int getDefaultSessionTimeout();

    /**
     * Sets the maximum default interval of inactivity between client
     * requests before session invalidation and closure, in seconds.
     */
    public void setDefaultSessionTimeout(int seconds);

    public int getMaxSessionsInCache();
    public void setMaxSessionsInCache(int num);

    public int getSessionInvalidateCheckInterval();
    public void setSessionInvalidateCheckInterval(int seconds);

    public int getSessionSwapCheckInterval();
    public void setSessionSwapCheckInterval(int seconds);

    public int getPassivateSessionTime();
    public void setPassivateSessionTime(int time);

    public boolean getDistributable();
    public void setDistributable(boolean b);

    public boolean getReplicable();
    public void setReplicable(boolean b);

    public boolean getSessionStick();
    public void setSessionStick(boolean stick);
  
    /**
     * Whether sessions are persisted.
     */
    public boolean getPersisteSession();
    public void setPersisteSession(boolean b);

    /**
     * Whether sessions are destroyed when the application stops.
     */
    public boolean getDestorySessionOnApplicationStop();
    public void setDestorySessionOnApplicationStop(boolean b);
}
