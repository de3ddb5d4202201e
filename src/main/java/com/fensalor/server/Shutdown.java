/*
 * Command-line tool that stops running servers over JMX. It builds a JNDI environment from the
 * given principal and credentials. The provider URL is either the third argument or an IIOP URL on
 * localhost built from the port in a properties file. It then looks up a JMX connector, connects
 * with the same credentials, and invokes shutdown on every MBean whose name has
 * j2eeType=J2EEServer.
 */
package com.fensalor.server;

import com.fensalor.util.StringManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.naming.Context;
import javax.naming.InitialContext;

public class Shutdown {
    private static StringManager sm = StringManager.getManager();

	/**
	 * Arguments are the principal, the credentials and an optional provider URL. Without a URL,
	 * the port is read from bin/port.fensalor under the domain home directory.
	 */
	public static void main(String[] args) throws Exception {
		// Fewer than two arguments prints the usage text and exits with status 1.
		if (args.length < 2) {
			System.err.println(sm.get("shutdown.usage"));
			System.exit(1);
		}

		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.fensalor.naming.jndi.CNContextFactory");
		env.put(Context.SECURITY_PRINCIPAL, args[0]);
		env.put(Context.SECURITY_CREDENTIALS, args[1]);
		if (args.length > 2) {
			env.put(Context.PROVIDER_URL, args[2]);
		} else {
			InputStream in = null;
			try {
				String  domainHome = System.getProperty("com.fensalor.domain.home", "");
				File file = new File(domainHome,"bin/port.fensalor");
				in = new FileInputStream(file);
				Properties prop = new Properties();
				prop.load(in);
				env.put(Context.PROVIDER_URL, "iiop://localhost:" + prop.getProperty("port"));
				
			}catch(Exception e){}
			finally{
				if (in != null){
					try{ in.close();}catch(Exception ee){};
				}
			}
		}
		InitialContext initCtx = new InitialContext(env);
		JMXConnector jc = (JMXConnector)initCtx.lookup("jmx/rmi/RMIConnector");
		jc.connect(Collections.singletonMap(JMXConnector.CREDENTIALS, new String[] {args[0], args[1]}));
		MBeanServerConnection server = jc.getMBeanServerConnection();
		try {
			// The pattern matches any domain and any other key properties, so several servers may
			// be stopped, each through a no-argument shutdown.
			ObjectName pattern = new ObjectName("*:j2eeType=J2EEServer,*");
			Set<ObjectName> servers = server.queryNames(pattern, null);
			for (ObjectName name : servers) {
				server.invoke(name, "shutdown", new Object[0], new String[0]);
			}
		} finally {
			jc.close();
		}
	}
}
