package com.fensalor.tools.domain;

/**
 * The ports of a new domain's server: the Muxer port, and the SSL port when SSL is on.
 */
public class ServerConfig
{
    private int port;
    private boolean enabledSSL;
    private int sslPort;

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public boolean isEnabledSSL()
    {
        return enabledSSL;
    }

    public void setEnabledSSL(boolean enabledSSL)
    {
        this.enabledSSL = enabledSSL;
    }

    public int getSSLPort()
    {
        return sslPort;
    }

    public void setSSLPort(int sslPort)
    {
        this.sslPort = sslPort;
    }
}
