/*
 * Static helpers that build qualified names and xmlns attribute names and split qualified names at
 * the colon.
 */
package com.fensalor.xml.stream;

public class XMLUtil {
    public static String makeQName(String namespaceURI,
				   String localName,
				   String prefix) {
	// Without a namespace the prefix is dropped even when given.
	if (namespaceURI == null || namespaceURI.length() == 0) {
	    return localName;
	}
	if (prefix == null || prefix.length() == 0) {
	    return localName;
	}
	return prefix + ':' + localName;
    }

    public static String makeXMLNS(String prefix) {
	if (prefix == null || prefix.length() == 0) {
	    return "xmlns";
	}
	return "xmlns:" + prefix;
    }

    public static String prefixOf(String qName) {
	// The first colon splits the name, so "a:b" gives prefix "a" and local part "b", and with no
	// colon the prefix is "" and the whole name is local.
	int c = qName.indexOf(':');
	return (c == -1) ? "" : qName.substring(0, c);
    }

    public static String localPartOf(String qName) {
	int c = qName.indexOf(':');
	return (c == -1) ? qName : qName.substring(c+1);
    }
}
