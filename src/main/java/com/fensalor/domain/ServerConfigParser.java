/*
 * Reads a CONFIG XML document from a URL into lists of ServerConfig and ClusterConfig objects. The
 * document must hold SERVERS before CLUSTERS. Each SERVER or CLUSTER takes its name from its NAME
 * attribute, and each ATTRIBUTE child adds one name and value pair. The lists are created once in
 * the constructor and never cleared, so repeated parse calls add to the same lists, which callers
 * read through the getters.
 */
package com.fensalor.domain;

import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.xml.sax.InputSource;

public class ServerConfigParser {
    private List<ServerConfig>   serverList;
    private List<ClusterConfig> clusterList;
    
    public ServerConfigParser() {
        serverList = Utils.newList();
        clusterList = Utils.newList();
    }

    public void parse(URL url) throws ScanException, IOException {
        ServerConfig serverEntity = null;
        ClusterConfig clusterEntity = null;
        XmlReader xmlReader = XmlReader.open(new InputSource(url.toString()));
        // The reader is closed even when a ScanException or IOException stops parsing partway.
        // Entries added before the failure stay in the lists.
        try {
        xmlReader.takeStart("CONFIG");
{
        xmlReader.takeStart("SERVERS");

        // A SERVERS element with no SERVER children leaves the server list unchanged.
        while (xmlReader.atStart("SERVER")) {
            xmlReader.takeStart("SERVER");

            serverEntity = new ServerConfig();
            // read server name
            serverEntity.setName(xmlReader.takeAttribute("NAME"));

            // read attributes of server
            while (xmlReader.atStart("ATTRIBUTE")) {
                // atStart has already checked that the tag is ATTRIBUTE, so it is taken without a
                // name. A repeated NAME overwrites the earlier value because attributes are stored
                // in a map.
                xmlReader.takeStart();
                serverEntity.addAttribute(xmlReader.takeAttribute("NAME"), xmlReader.takeAttribute("VALUE"));
                xmlReader.takeEnd();
            }
            serverList.add(serverEntity);
            serverEntity = null;
            xmlReader.takeEnd("SERVER");
        }

        xmlReader.takeEnd("SERVERS");
}
{
        xmlReader.takeStart("CLUSTERS");

        while (xmlReader.atStart("CLUSTER")) {
            xmlReader.takeStart("CLUSTER");

            // A new ClusterConfig starts with its constructor defaults. Attributes read here
            // override them, and any that are missing keep them: a cluster with no GroupPort
            // ATTRIBUTE still reports "1500".
            clusterEntity = new ClusterConfig();
            // read cluster name
            clusterEntity.setName(xmlReader.takeAttribute("NAME"));

            // read attributes of cluster
            while (xmlReader.atStart("ATTRIBUTE")) {
                xmlReader.takeStart();
                clusterEntity.addAttribute(xmlReader.takeAttribute("NAME"), xmlReader.takeAttribute("VALUE"));
                xmlReader.takeEnd();
            }
            clusterList.add(clusterEntity);
            clusterEntity= null;
            xmlReader.takeEnd("CLUSTER");
        }

        xmlReader.takeEnd("CLUSTERS");
}
        xmlReader.takeEnd("CONFIG");
        } finally {
            xmlReader.close();
        }
    }
    
    
    /**
     * Returns the parser's own list rather than a copy, so changes made by the caller also change
     * what later getters return.
     */
    public List<ClusterConfig> getClusterList() {
		return clusterList;
	}

	public List<ServerConfig> getServerList() {
		return serverList;
	}
}
