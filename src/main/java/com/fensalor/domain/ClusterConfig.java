package com.fensalor.domain;

import com.fensalor.util.Utils;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

/**
 *
 * <p><PRE>
 *  ClusterConfig stores the generic attributes of cluster.
 * </PRE></p>
 *
 * @see java.io.Serializable
 */
public class ClusterConfig implements Serializable {

	/** Default serial version UID for Serializable interface. */
	private static final long serialVersionUID = -5601141973059600136L;

	/** The unique name of cluster, used to identify a cluster. */
	private String name = null;

	/** The attributes of cluster. */
	private Map<String, String> attributes = Utils.newMap();

	/** constant value: attributes of cluster. */
	public static final String CLUSTER = "Cluster";
	/** constant value: cluster name. */
	public static final String CLUSTER_NAME = "ClusterName";
	/** constant value: cluster load weight. */
	public static final String CLUSTER_LOADWEIGHT = "LoadWeigth";
	/** constant value: session object is distributable. */
	public static final String SESSION_DISTRIBUTABLE = "Distributable";
	/** constant value: session object is replicable. */
	public static final String SESSION_REPLICABLE = "Replicable";
	/** constant value: use JNDI */
	public static final String JNDI_CLUSTER ="JNDI.Cluster";
	/** constant value: cluster will use discovery cluster method to realize RMI load-balance*/
	public static final String JNDI_DISCOVERY="JNDI.Discovery.Cluster";
	/** constant value: discovery cluster IP Address */
	public static final String JNDI_DISCOVERY_ADDRESS="GroupAddress";
	/** constant value: discovery cluster port */
	public static final String JNDI_DISCOVERY_PORT="GroupPort";
	/** Cluster member management */
	public static final String CLUSTER_MEMBERS="Members";

	 /**
     * Constructor
     */
    public ClusterConfig() {
    	// Members starts as an empty string rather than absent, so addMember and getClusterMembers
    	// can read it on a fresh instance. Every other key also gets a default, and a parsed
    	// cluster keeps any default the file does not override.
    	addAttribute(CLUSTER_MEMBERS, "");
    	addAttribute(CLUSTER,"false");
    	addAttribute(CLUSTER_NAME, "FensalorCluster");
    	addAttribute(CLUSTER_LOADWEIGHT, "100");
    	addAttribute(SESSION_DISTRIBUTABLE, "false");
    	addAttribute(SESSION_REPLICABLE, "false");
    	addAttribute(JNDI_CLUSTER, "false");
    	addAttribute(JNDI_DISCOVERY,"false");
    	addAttribute(JNDI_DISCOVERY_ADDRESS,"233.0.0.2");
    	addAttribute(JNDI_DISCOVERY_PORT,"1500");
    }

    /**
     * Get cluster name, which is unique in domain.
     *
     * @return the cluster name, unique in domain.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name, which is unique in domain, for a new cluster.
     *
     * @param name the cluster name, which is unique in domain.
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
        attributes.put(key, value);
    }

    /**
     * Get the attribute value by the specified key.
     *
     * @param key the key of attribute.
     * @return the attribute value.
     */
    public String getAttribute(String key) {
    	// Returns null when the key is absent, or when setAttributes installed a null map.
    	String value = null;
    	if (attributes != null) {
    		value = attributes.get(key);
    	}
        return value;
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
     * Add one member to this cluster
     * @param host 	IP address of one member
     */
    public void addMember(String host) {
    	// Members are stored as one string joined by '&': adding "a" to "" gives "a", then adding
    	// "b" gives "a&b". The Members attribute must be present. Duplicates are not checked, so
    	// the same host can be stored twice.
    	String clusterMembers = getAttribute(CLUSTER_MEMBERS);
    	String tmp = null;
    	if (clusterMembers.length() >0) {
    		tmp = clusterMembers + "&" + host;
    	} else {
    		tmp = host;
    	}
    	addAttribute(CLUSTER_MEMBERS, tmp);
    }

    /**
     * Remove one member of this cluster
     * @param member	IP address of one member
     */
    public void removeMember(String member) {
    	// Rebuilds the list without any entry equal to member, so every occurrence is removed:
    	// "a&b&a" minus "a" gives "b". Removing the only member leaves "".
    	StringBuffer tmp = new StringBuffer();
    	for(String s : getClusterMembers()) {
    		if(!s.equals(member)) {
    			tmp.append(s);
    			tmp.append("&");
    		}
    	}
    	// Only the single trailing separator left by the loop is dropped.
    	if((tmp.length() > 0) &&(tmp.charAt(tmp.length()-1) =='&')) {
        	tmp.delete(tmp.length()-1 , tmp.length());
        }
    	addAttribute(CLUSTER_MEMBERS, tmp.toString());
    }

    /**
     * Contain one member of this cluster?
     * @param member	IP address of one member
     * @return	true if the member is contained, false else
     */
    public boolean containMember(String member) {
    	boolean b = false;
    	// Exact, case-sensitive string comparison with each stored entry.
    	for(String s : getClusterMembers()) {
    		if(s.equals(member)) {
    			b = true;
    			break;
    		}
    	}
    	return b;
    }

    /**
     * @return	cluster member list
     */
    public String[] getClusterMembers() {
    	// An empty Members value splits into one empty string, not an empty array, so callers see
    	// a length of 1 for a cluster with no members.
    	return getAttribute(CLUSTER_MEMBERS).split("&");
    }

    /**
     * Write this cluster config to xml.
     *
     * @param writer the XmlWriter.
     */
    public void writeXml(XmlWriter writer) throws IOException {
        // The CLUSTER, ATTRIBUTE, NAME and VALUE names here are the ones ServerConfigParser reads
        // back.
        writer.writeStartTag("CLUSTER");

        // Write cluster name
        writer.writeAttribute("NAME", name);

        // Write cluster attributes
        Iterator i = attributes.keySet().iterator();
        // Keys and values are paired by position, so this relies on the map's key and value views
        // iterating in the same order.
        Iterator j = attributes.values().iterator();
        while (i.hasNext() && j.hasNext()) {
            writer.writeStartTag("ATTRIBUTE");
            writer.writeAttribute("NAME", (String) (i.next()));
            writer.writeAttribute("VALUE", (String) (j.next()));
            writer.writeEndTag("ATTRIBUTE");
        }

        writer.writeEndTag("CLUSTER");

    }

}
