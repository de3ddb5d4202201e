/*
 * Hands HTTP request processing to a provider class named in configuration. startService builds
 * the provider by reflection and a HitRate from hitRate. Callers use isActive to decide whether to
 * route a request here. beforeProcess, process and afterProcess then forward to the provider. With
 * notModify set, accepted requests get a 304 status instead of provider output. The flags are
 * plain MBean attributes read and written through the setters.
 */
package com.fensalor.web.http.delegate;

import com.fensalor.logging.Logger;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.web.http.HttpProtocol;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.http.HttpServletResponse;

/**
 * 将 HTTP 请求的处理委托给配置的 DelegateProvider
 */
public class ConnectionDelegate extends Service implements ConnectionDelegateMBean
{

    private boolean enable = false;

    /**
     * Hits per ten calls, passed to HitRate only when the service starts, so a later change does
     * not affect isActive until the service starts again.
     */
    private int hitRate;

    private String providerClass;

    private boolean discovery = true;

    private boolean notModify = false;

    private boolean useGZIP = false;

    private boolean forceGZIP = false;

    /**
     * Stays null when the provider class cannot be loaded or instantiated, which turns the
     * forwarding methods into no-ops.
     */
    private DelegateProvider delegate;

    private HitRate randomHitRate;

    private Logger logger = Logger.getLogger("ConnectionDelegate");

    public static final String SERVICE_NAME = "ConnectionDelegate";

    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    public ConnectionDelegate()
    {
        super(SERVICE_NAME);
    }

    /**
     * Ignores the proposed name so the service always registers under OBJECT_NAME, the name
     * getInstance uses to look it up.
     */
    protected ObjectName getObjectName(MBeanServer serverMBean, ObjectName name)
    {
        return OBJECT_NAME;
    }

    public static ConnectionDelegate getInstance()
    {
        return (ConnectionDelegate) Config.getService(OBJECT_NAME);
    }

    protected void startService() throws Exception
    {
        try
        {
            // Needs a public no-argument constructor; a null or unknown providerClass lands in the
            // catch below instead of failing startup.
            delegate = (DelegateProvider) Class.forName(providerClass).newInstance();
            logger.debug("delegate provider initialed, used provider:" + providerClass);
        }
        catch (Throwable e)
        {
            logger.error("could not initial delegate provider", e);
        }
        randomHitRate = new HitRate(hitRate);
    }

    public void beforeProcess(HttpProtocol protocol)
    {
        if (delegate != null)
        {
            if (delegate.accept(protocol))
            {
                delegate.beforeProcess(protocol);
            }
        }
    }

    public boolean process(HttpProtocol protocol)
    {
        // The 304 path takes precedence: an accepted request never reaches the provider's process,
        // and a rejected one returns false without trying it.
        if (isNotModify() && (delegate != null))
        {
            if (delegate.accept(protocol))
            {
                send304(protocol);
                log.debug("use not modify");
                return true;
            }
            else
            {
                return false;
            }

        }

        if (delegate != null)
        {
            return delegate.process(protocol);
        }

        return false;
    }

    public void afterProcess(HttpProtocol protocol)
    {
        if (delegate != null)
        {
            delegate.afterProcess(protocol);
        }
    }

    /**
     * Relies on randomHitRate from startService; each call uses up one of the ten slots of the
     * current round, and with hitRate 0 it is never true.
     */
    public boolean isActive()
    {
        return isEnable() && randomHitRate.isHit();
    }

    public int getHitRate()
    {
        return hitRate;
    }

    public String getProviderClass()
    {
        return providerClass;
    }

    public boolean isDiscovery()
    {
        return discovery;
    }

    public boolean isEnable()
    {
        return enable;
    }

    public boolean isForceGZIP()
    {
        return forceGZIP;
    }

    public boolean isNotModify()
    {
        return notModify;
    }

    public boolean isUseGZIP()
    {
        return useGZIP;
    }

    private void send304(HttpProtocol protocol)
    {
        protocol.setResponseStatus(HttpServletResponse.SC_NOT_MODIFIED);
    }

    public void setDiscovery(boolean discovery)
    {
        this.discovery = discovery;
    }

    public void setEnable(boolean enable)
    {
        this.enable = enable;
    }

    public void setForceGZIP(boolean forceGZIP)
    {
        this.forceGZIP = forceGZIP;
    }

    public void setHitRate(int hitRate)
    {
        this.hitRate = hitRate;
    }

    public void setNotModify(boolean notModify)
    {
        this.notModify = notModify;
    }

    public void setProviderClass(String providerClass)
    {
        this.providerClass = providerClass;
    }

    public void setUseGZIP(boolean useGZIP)
    {
        this.useGZIP = useGZIP;
    }

}
