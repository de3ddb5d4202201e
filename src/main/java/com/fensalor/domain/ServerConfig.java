package com.fensalor.domain;

import com.fensalor.util.Utils;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

/**
 * Stores the generic attributes of server.
 */
public final class ServerConfig implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after class changes, as long as
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = -4201141979041100122L;

	/** The unique name of server, used to identify a server in domain. */
	private String name;
	
	/** The start up status of server, used to mark a server is started. */
	private boolean started=false;
	
	/** The identification to mark if the server is the Admin Server of domain. */
	private boolean adminRole=false;

	/** The attributes of server. */
	private Map<String, String> attributes;
	
	/** Constant value: attribute of server name. */
	public static final String NAME    = "Name";
	/** Constant value: attribute of server ip address*/
	public static final String ADDRESS = "Address";
	/** Constant value: attribute of server port*/
	public static final String PORT    = "Port";
	/** Constant value: attribute of server login user name */
	public static final String USER    = "User";
	/** Constant value: attribute of server login password */
	public static final String PASSWORD= "Password";
	
	

	/**
     * Get server name, which is unique in domain.
     *
     * @return the server name, unique in domain.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name, which is unique in domain, for a new server.
     *
     * @param name the server name, which is unique in domain.
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Add attribute to the attributes map by same key.
     *
     * @param key the key of attribute.
     * @param value the value of attribute.
     */
    public void addAttribute(String key, String value) {
    	// Unlike ClusterConfig, the map is created lazily on the first addAttribute call; until
    	// then getAttribute returns null for every key.
    	if (attributes == null) {
    		attributes = Utils.newMap();
    	}
        attributes.put(key, value);
    }
    
    /**
     * Get the attribute value by the specified key.
     *
     * @param key the key of attribute.
     * @return the attribute value.
     */
    public String getAttribute(String key) {
    	String value = null;
    	if (attributes != null) {
    		value = attributes.get(key);
    	}
        return value;
    }
    
    /**
     * Get the JMX Service URL to create a JMX Connector Service.
     * @return JMX Service URL .
     */
    public String getJMXServiceURL() {
    	// Requires both Address and Port to be set. A missing or non-numeric Port makes
    	// Integer.valueOf throw NumberFormatException.
    	return getJMXServiceURL(getAttribute(ADDRESS),
    			Integer.valueOf(getAttribute(PORT)).intValue());
    }

    /**
     * Get the flag which indicates if this server is a domain admin server.
     *
     * @return if this server is the domain admin server.
     */
    public boolean isAdminRole() {
        return adminRole;
    }

    /**
     * Set the flag for domain admin server.
     *
     * @param admin the flag.
     */
    public void setAdminRole(boolean admin) {
        this.adminRole=admin;
    }
    
    /**
     * Get the attributes map.
     *
     * @return the attributes map.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Set the attributes map.
     *
     * @param attributes a Map to replace the current attributes Map.
     */
    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    /**
     * Write this server config to xml.
     * 
     * @param writer the XmlWriter.
     */
    public void writeXml(XmlWriter writer) throws IOException {
        // The admin server is never written, so it does not appear in a file later read by
        // ServerConfigParser.
        if (adminRole) return;

        writer.writeStartTag("SERVER");

        // Write server name
        writer.writeAttribute("NAME", name);

        // Write server attributes
        Iterator i = attributes.keySet().iterator();
        // attributes must be non-null here, set by addAttribute or setAttributes. Keys and values
        // are paired by position, so the map's key and value views must iterate in the same order.
        Iterator j = attributes.values().iterator();
        while (i.hasNext() && j.hasNext()) {
            writer.writeStartTag("ATTRIBUTE");
            writer.writeAttribute("NAME", (String)(i.next()));
            writer.writeAttribute("VALUE", (String)(j.next()));
            writer.writeEndTag("ATTRIBUTE");
        }

        writer.writeEndTag("SERVER");

    }
    
    /**
     * Get JMX Service URL.
     * @param address server address
     * @param jmxRMIPort jmx rmi port
     * @return JMX Service URL
     */
    public static String getJMXServiceURL(String address,int jmxRMIPort) {
        StringBuffer url = new StringBuffer();
        url.append("service:jmx");
        url.append(":");
        url.append("rmi");
        url.append(":");
        url.append("///jndi/corbaname::1.2");
        url.append("@");
        url.append(address);
        url.append(":");
        url.append(jmxRMIPort);
        url.append("#");
        url.append("jmx/rmi/RMIConnectorServer");
        return url.toString();
    }

    /**
     * This flag and adminRole are not written by writeXml, so they are not kept across a save and
     * reload.
     */
    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }
}
