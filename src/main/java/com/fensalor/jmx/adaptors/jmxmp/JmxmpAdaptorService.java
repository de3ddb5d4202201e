package com.fensalor.jmx.adaptors.jmxmp;

import com.fensalor.jmx.remote.jmxmp.auth.plain.server.SaslServerSecurityProvider;
import com.fensalor.jmx.remote.jmxmp.mux.MuxSocketMessageConnectionServer;
import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.net.Muxer;
import com.fensalor.service.Service;
import com.fensalor.util.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.InitialContext;

/**
 * JMXMP接口。
 */
public class JmxmpAdaptorService extends Service implements JmxmpAdaptorServiceMBean {
    /** Logger */
    private static Logger logger = Logger.getLogger(JmxmpAdaptorService.class.getName());

    /** 服务名 */
    public static final String SERVICE_OBJECT_NAME = "Adaptor:type=jmxmp";

    /** 实际的服务 */
    private JMXConnectorServer jmxcServer;

    /* 空String[] */
    private static final String[] EMPTY_STRINGS = new String[0];

    /**
     * 创建服务。
     */
    public JmxmpAdaptorService() {
        super("JMXMPConnector");
    }

    @Override
    protected ObjectName getObjectName(MBeanServer server, ObjectName name) throws Exception {
        // The fixed name is used when registration supplies no name.
        if (name == null)
            name = new ObjectName(SERVICE_OBJECT_NAME);

        return name;
    }

    @Override
    protected void initService() throws Exception {
        // Priority defaults to "B" only when none was configured.
        if (servicePriority == null)
            servicePriority = "B";
    }

    private int getServerPort() {
        return Muxer.getMuxer().getPort() ;
    }

    /**
     * Returns null when the Muxer host cannot be read, and logs the cause at debug level.
     */
    private String getServerBindingAddress(){
        try {
            return Muxer.getMuxer().getHost();
        } catch (Exception ex) {
            if (logger.isLoggable(Level2.DEBUG))
                logger.debug(ex.getMessage(), ex);
        }
        return null ;
    }

    private void installProvider(){
        SaslServerSecurityProvider.install();
    }

    private Map<String,Object> setupEnv(JMXServiceURL url) throws IOException{
        Map<String,Object> env = Utils.newMap();
        // The wildcard entry is put before the message connection server is built with this same
        // map.
        env.put("jmx.remote.server.address.wildcard", String.valueOf(true));
        env.put("jmx.remote.message.connection.server", new MuxSocketMessageConnectionServer(url,env));
        env.put("jmx.remote.profiles", "SASL/PLAIN");
        return env;
    }

    /**
     * Returns the service's MBeanServer as it is, without wrapping.
     */
    private MBeanServer wrapMBeanServer() throws IOException{
        return getMBeanServer();
    }

    @Override
    protected void startService() throws Exception {
        // If the Muxer host lookup fails, the host is null and JMXServiceURL falls back to the
        // local host name. The port is the Muxer's port, so JMXMP shares the server's listening
        // port.
        JMXServiceURL url = new JMXServiceURL("jmxmp", getServerBindingAddress(), getServerPort(), null);
        Map<String,Object> env = setupEnv(url);
        // The SASL provider is installed before the connector server is created with the
        // "SASL/PLAIN" profile.
        installProvider();
        jmxcServer = JMXConnectorServerFactory.newJMXConnectorServer(url,env,wrapMBeanServer());
        if(logger.isLoggable(Level2.INFO)){
            logger.info(String.format("starting jmxmp connector server with service url: %s",url));
        }
        // The connector is bound in JNDI only after start succeeds. rebind replaces a binding left
        // by an earlier start.
        jmxcServer.start();
        JMXConnector connector = jmxcServer.toJMXConnector(null);
        InitialContext context = new InitialContext();
        context.rebind(JmxmpConnectorConstants.CONNECTOR_JNDI_NAME,connector);
    }

    @Override
    protected void stopService() throws Exception {
        // An unbind failure is only logged, so the connector server below is still stopped.
        try {
            InitialContext context = new InitialContext();
            context.unbind(JmxmpConnectorConstants.CONNECTOR_JNDI_NAME);
        } catch (Exception e) {
            logger.debug("stop service failed", e);
        }

        if (jmxcServer != null) {
            jmxcServer.stop();
            // Clearing the field makes isActive, getConnectionIds, getAddress and getAttributes
            // report the stopped state.
            jmxcServer = null;
        }
    }

    /**
     * Tells whether or not this connector server is active.
     */
    @Override
    public boolean isActive(){
        return jmxcServer==null ? false : jmxcServer.isActive();
    }

    /**
     * Returns the list of JMXConnectorIds of the client connections currently opened on this connector server. Each call
     * to this method might return different values, depending on the connections that are currently opened.
     */
    @Override
    public String[] getConnectionIds(){
        if(jmxcServer==null){
            // The shared array has zero length, so callers cannot change it.
            return EMPTY_STRINGS;
        }else{
            return jmxcServer.getConnectionIds();
        }
    }

    /**
     * Return the Address of this server. If this JMXConnectorServer is active, this method returns an address
     * that clients can use to connect to it.
     */
    @Override
    public String getAddress(){
        JMXServiceURL address = null;
        if(jmxcServer != null){
            address = jmxcServer.getAddress();
        }
        return (address == null ? null : address.toString());
    }

    /**
     * Returns the attributes contained in this connector server. If no attribute was specified at creation time, returns an empty map.
     */
    @Override
    public Map<String, ?> getAttributes(){
        if(jmxcServer == null){
            return Collections.emptyMap();
        }else{
            return jmxcServer.getAttributes();
        }
    }

    /**
     * Return a client stub for this connector server. If this connector server has not been created,
     * this method returns null.
     */
    @Override
    public JMXConnector toJMXConnector(Map<String,?> env) throws IOException{
        JMXConnector connector = null;
        if(jmxcServer != null){
            connector = jmxcServer.toJMXConnector(env);
        }
        return connector;
    }
}
