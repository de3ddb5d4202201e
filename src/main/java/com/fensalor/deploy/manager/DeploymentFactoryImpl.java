/*
 * Provides deployment managers for URIs that begin with "deployer:fensalor:", and registers an
 * instance of itself with the DeploymentFactoryManager once the class is loaded. Both handlesURI
 * and getDeploymentManager go through parseURI, which strips the scheme, query and path and splits
 * the rest into user info, host and port. Connected managers are cached per instance under a
 * normalized URI built from host, port and credentials, while disconnected managers are cached
 * under the raw URI string.
 */
package com.fensalor.deploy.manager;

import com.fensalor.server.Version;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.enterprise.deploy.shared.factories.DeploymentFactoryManager;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.exceptions.DeploymentManagerCreationException;
import javax.enterprise.deploy.spi.factories.DeploymentFactory;

public class DeploymentFactoryImpl implements DeploymentFactory {

    private static final String URI_SCHEME = "deployer:fensalor:";
    private static final String DISPLAY_NAME = "Fensalor Deployment Factory";
    private static final String VERSION = Version.VERSION;

    /**
     * getDeploymentManager also locks on this map, so the lookup and insert happen as one step and
     * a key never gets two managers.
     */
    private Map<String, DeploymentManagerImpl> connectedDM = Collections .synchronizedMap(new HashMap<String, DeploymentManagerImpl>());
    private Map<String, DeploymentManagerImpl> disconnectedDM = Collections .synchronizedMap(new HashMap<String, DeploymentManagerImpl>());

    public DeploymentFactoryImpl() {
    }

    static {
	// Registers a separate instance, so its caches are not shared with instances built through the
	// public constructor.
	DeploymentFactoryManager dfm = DeploymentFactoryManager.getInstance();
	dfm.registerDeploymentFactory(new DeploymentFactoryImpl());
    }

    /**
     * 判断URI是否为当前所支持的类型
     */
    public boolean handlesURI(String uri) {
	try {
	    parseURI(uri);
	    return true;
	} catch (URISyntaxException e) {
	    return false;
	}
    }
    /**
     * URI: deployer:fensalor://[username[:password]@]host[:port]
     */
    private URI parseURI(String uri) throws URISyntaxException {
	
	if (!uri.startsWith(URI_SCHEME)) {
	    throw new URISyntaxException(uri, "Invalid URI");
	}
	String tmp = uri.substring(URI_SCHEME.length());
	if (tmp.startsWith("//")) {
	    tmp = tmp.substring(2);
	}
	int pos = tmp.indexOf('?');
	if (pos != -1) {
	    tmp = tmp.substring(0, pos);
	}
	pos = tmp.indexOf('/');
	if (pos != -1) {
	    tmp = tmp.substring(0, pos);
	}
	String hostport = tmp;
	String userinfo = null;
	String host = null;
	int port = -1;

	pos = hostport.indexOf('@');
	if (pos != -1) {
	    userinfo = hostport.substring(0, pos);
	    hostport = hostport.substring(pos + 1);
	}

	// A port that is not a number leaves port at -1, but the host is still cut at the colon, so
	// "host1:abc" yields host "host1" and no port.
	pos = hostport.indexOf(':');
	if (pos >= 0) {
	    try {
		port = Integer.parseInt(hostport.substring(pos + 1));
	    } catch (NumberFormatException e) {
		// ignore
	    }
	    host = hostport.substring(0, pos);
	} else {
	    host = hostport;
	}
	return new URI(null, userinfo, host, port, null, null, null);
    }

    /**
     * Create a DeploymentManager on the specified URI, username and password.
     * The user can also pass these info as the user info part of the URI. In
     * this case, if no username is specified, the username and password in
     * the URI will be used.
     */
    public DeploymentManager getDeploymentManager(String uri, String username,
	    String password) throws DeploymentManagerCreationException {

	String uriUser = null;
	String uriPassword = null;
	String uriHost = null;
	int uriPort = -1;
	try {
	    URI theURI = parseURI(uri);
	    uriHost = theURI.getHost();
	    uriPort = theURI.getPort();
	    // URI credentials are used only when no username is passed, and then they replace the
	    // password argument too: "admin:pw" gives user "admin" and password "pw", while "admin"
	    // alone gives a null password.
	    if (username == null) {
		String userinfo = theURI.getUserInfo();
		if (userinfo != null) {
		    int first = userinfo.indexOf(':');
		    if (first != -1) {
			uriUser = userinfo.substring(0, first);
			uriPassword = userinfo.substring(first + 1);
		    } else {
			uriUser = userinfo;
		    }
		}
		username = uriUser;
		password = uriPassword;
	    }
	    String userinfo = null;
	    if (username != null) {
		userinfo = username;
		if (password != null) {
		    userinfo = userinfo + ":" + password;
		}
	    }
	    // The cache key, such as "//admin:pw@host1:4848", includes the credentials, so the same
	    // host with different users maps to different managers.
	    URI normURI = new URI(null, userinfo, uriHost, uriPort, null, null,
		    null);
	    uri = normURI.toString();
	} catch (URISyntaxException e) {
	    throw new DeploymentManagerCreationException("Invalid URI");
	}
	DeploymentManagerImpl dm;
	synchronized (connectedDM) {
	    dm = connectedDM.get(uri);
	    if (dm == null) {
		dm = new DeploymentManagerImpl(uriHost, uriPort, username, password);
		connectedDM.put(uri, dm);
	    }
	}
	if (!dm.isConnected()) {
	    dm.setConnected();
	}
	return dm;
    }

    /**
     * Create a DeploymentManager on the specified URI without connect.
     */
    public DeploymentManager getDisconnectedDeploymentManager(String uri)
	    throws DeploymentManagerCreationException {

	if (!handlesURI(uri)) {
	    throw new DeploymentManagerCreationException("Invalid URI");
	}
	DeploymentManagerImpl dm = disconnectedDM
		.get(uri);
	if (dm == null) {
	    dm = new DeploymentManagerImpl();
	    disconnectedDM.put(uri, dm);
	}
	// A cached manager that reports itself connected is released first, so the caller always gets
	// it disconnected.
	if (dm.isConnected()) {
	    dm.release();
	}
	return dm;
    }

    public String getDisplayName() {
	return DISPLAY_NAME;
    }

    public String getProductVersion() {
	return VERSION;
    }

}
