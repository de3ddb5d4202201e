/*
 * Runs the JMX RMI connector server over this service's MBeanServer. startService builds it on the
 * configured port, with SecurityAuthenticator checking every login, and starts it. Only after that
 * start does it bind a client connector and a Reference holding the serialized server stub in
 * JNDI; RMIServerObjectFactory turns that Reference back into the stub. stopService unbinds both
 * names and then stops the server. While jmxcServer is null, the status getters report inactive,
 * no connections and no address.
 */
package com.fensalor.jmx.adaptors.rmi;

import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.security.AuthenticationException;
import com.fensalor.security.Security;
import com.fensalor.security.auth.login.PasswordCredential;
import com.fensalor.service.Service;
import com.fensalor.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Map;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.management.remote.rmi.RMIJRMPServerImpl;
import javax.management.remote.rmi.RMIServer;
import javax.naming.BinaryRefAddr;
import javax.naming.InitialContext;
import javax.naming.Reference;
import javax.security.auth.Subject;

/**
 * The JDK's JMX RMI connector server for the server's MBeanServer. The client connector is bound at
 * jmx/rmi/RMIConnector, the server's stub (the target of service:jmx:rmi:///jndi/... URLs) at
 * jmx/rmi/RMIConnectorServer; logins are checked by the security controller.
 */
public class RmiAdaptorService extends Service implements RmiAdaptorServiceMBean {
    /** Logger */
    private static Logger logger = Logger.getLogger(RmiAdaptorService.class.getName());

    public static final String CONNECTOR_JNDI_NAME = "jmx/rmi/RMIConnector";
    public static final String CONNECTOR_SERVER_JNDI_NAME = "jmx/rmi/RMIConnectorServer";

    /**
     * Shared empty result, so getConnectionIds returns an array rather than null while no server
     * exists.
     */
    private static final String[] EMPTY_STRINGS = new String[0];

    private RMIConnectorServer jmxcServer;

    /**
     * Port 0 lets RMI export on any free port.
     */
    private int port;

    public RmiAdaptorService() {
        super("RMIConnector");
    }

    @Override
    protected void initService() throws Exception {
        // Sets a default priority only when none is configured.
        if (servicePriority == null)
            servicePriority = "B";
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    @Override
    protected void startService() throws Exception {
        JMXServiceURL url = new JMXServiceURL("rmi", null, port);
        Map<String,Object> env = Utils.newMap();
        // Under the standard key, each new client connection's credentials go through
        // SecurityAuthenticator.
        env.put(RMIConnectorServer.AUTHENTICATOR, new SecurityAuthenticator());
        // The same environment, with the authenticator, goes to the RMI server object; the null
        // socket factories mean default sockets.
        RMIJRMPServerImpl rmiServer = new RMIJRMPServerImpl(port, null, null, env);
        // getMBeanServer is set only when this service is registered, and the connector server
        // needs an MBean server to start.
        jmxcServer = new RMIConnectorServer(url, env, rmiServer, getMBeanServer());
        jmxcServer.start();
        // The guard skips building the message when INFO is off.
        if (logger.isLoggable(Level2.INFO)) {
            logger.info(String.format("starting rmi connector server with service url: %s", jmxcServer.getAddress()));
        }
        // The client connector and the server stub are bound only after start succeeds.
        InitialContext context = new InitialContext();
        // rebind replaces any binding left under the name, so a restart does not fail on an
        // existing name.
        context.rebind(CONNECTOR_JNDI_NAME, jmxcServer.toJMXConnector(null));
        // The stub is wrapped in a Reference because the naming service may keep a JRMP stub only
        // as a value.
        context.rebind(CONNECTOR_SERVER_JNDI_NAME, toReference(rmiServer.toStub()));
    }

    private static Reference toReference(Remote stub) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Serializes the stub into bytes under the "stub" address type that RMIServerObjectFactory
        // reads. With a null factory location, the factory class is loaded from the local
        // classpath.
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(stub);
        out.close();
        return new Reference(RMIServer.class.getName(),
                new BinaryRefAddr(RMIServerObjectFactory.STUB_ADDR_TYPE, bytes.toByteArray()),
                RMIServerObjectFactory.class.getName(), null);
    }

    @Override
    protected void stopService() throws Exception {
        // A single try covers both unbinds, so a failure on the first skips the second. The error
        // is only logged at debug level, and the server is still stopped below.
        try {
            InitialContext context = new InitialContext();
            context.unbind(CONNECTOR_JNDI_NAME);
            context.unbind(CONNECTOR_SERVER_JNDI_NAME);
        } catch (Exception e) {
            logger.debug("stop service failed", e);
        }

        // The null check covers a stop after a failed start or a second stop. Clearing the field
        // makes isActive, getConnectionIds and getAddress report the stopped state.
        if (jmxcServer != null) {
            jmxcServer.stop();
            jmxcServer = null;
        }
    }

    @Override
    public boolean isActive() {
        return jmxcServer == null ? false : jmxcServer.isActive();
    }

    @Override
    public String[] getConnectionIds() {
        return jmxcServer == null ? EMPTY_STRINGS : jmxcServer.getConnectionIds();
    }

    @Override
    public String getAddress() {
        JMXServiceURL address = jmxcServer == null ? null : jmxcServer.getAddress();
        return address == null ? null : address.toString();
    }

    /**
     * Logs the user of the credentials (String[] {user, password}, or the PasswordCredential of a
     * client's login) on with the security controller.
     */
    static class SecurityAuthenticator implements JMXAuthenticator {
        @Override
        public Subject authenticate(Object credentials) {
            String userid;
            Object credential;
            // Only a two-element String[] is accepted. A null password becomes an empty char
            // array, and the user name is passed through as is.
            if (credentials instanceof String[] && ((String[]) credentials).length == 2) {
                String[] pair = (String[]) credentials;
                userid = pair[0];
                credential = pair[1] == null ? new char[0] : pair[1].toCharArray();
            } else if (credentials instanceof PasswordCredential) {
                userid = ((PasswordCredential) credentials).getUserName();
                credential = ((PasswordCredential) credentials).getPassword();
            } else {
                // Any other credentials, including null, are rejected. JMX turns this
                // SecurityException into a failed connection for the client.
                throw new SecurityException("Credentials should be String[] {username, password}");
            }
            try {
                Principal user = Security.getSecurityController().logonUser(userid, credential).getUserPrincipal();
                Subject subject = new Subject();
                subject.getPrincipals().add(user);
                // The subject is made read-only, so its principals cannot be changed after it is
                // handed to the connection.
                subject.setReadOnly();
                return subject;
            } catch (RemoteException re) {
                // Remote and authentication failures produce the same message, so the client
                // cannot tell which one occurred.
                throw new SecurityException("Authentication FAILED! Invalid username/password!", re);
            } catch (AuthenticationException ae) {
                throw new SecurityException("Authentication FAILED! Invalid username/password!", ae);
            }
        }
    }
}
