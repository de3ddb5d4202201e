/*
 * Loads a catalog of keyed messages from an XML resource named after the runtime class (with a
 * .xml suffix) into a map that answers ResourceBundle lookups. The main method is a separate
 * source generator: it copies a template file byte by byte and expands each #$ marker into one
 * String constant per message key in the same XML catalog.
 */
package com.fensalor.web.resources;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class Messages extends ResourceBundle
{
    private Map<String, String> messages = new HashMap<String, String>();

    public Messages() {
	try {
	    String path = getClass().getName().replace('.', '/') + ".xml";
	    URL url = getClass().getClassLoader().getResource(path);
	    assert url != null;
	    XmlReader in = XmlReader.open(url, null);
	    in.takeStart("catalog");
	    while (in.atStart("message")) {
		in.takeStart("message");
		String key = in.takeAttribute("key");
		String trim = in.peekAttribute("trim");
		// A trim attribute that is present with any value other than true selects takeChars(2); an
		// absent attribute or the value true selects takeChars(0).
		String value = (trim != null && !trim.equals("true"))
		    ? in.takeChars(2)
		    : in.takeChars(0);
		messages.put(key, value);
		in.takeEnd("message");
	    }
	    in.takeEnd("catalog");
	    in.close();
	}
	catch (Exception ex) {
	    ex.printStackTrace();
	}
    }
    
    @Override
    public Object handleGetObject(String key) {
	return messages.get(key);
    }
    
    @Override
    public Enumeration<String> getKeys() {
	return Collections.enumeration(messages.keySet());
    }

    public static void main(String[] args) throws Exception {
	File in = new File("Resources.in");
	File out = new File("Resources.java");
	File xml = new File("Messages.xml");
	if (!in.exists() || !xml.exists()) {
	    System.out.println("Please go to source directory to execute this class.");
	    return;
	}
	if (out.exists() && out.lastModified() > in.lastModified() &&
		out.lastModified() > xml.lastModified()) {
	    System.out.println("up-to-date");
	    return;
	}
	FileInputStream ifp = new FileInputStream(in);
	FileOutputStream ofp = new FileOutputStream(out);
	int ch;
	while ((ch = ifp.read()) != -1) {
	    if (ch == '#') {
		// Only the two-byte sequence #$ is expanded; any other byte after # is written back
		// together with the #.
		if ((ch = ifp.read()) == '$') {
		    writeMessageKeys(ofp, xml);
		    continue;
		}
		else {
		    ofp.write('#');
		    ofp.write(ch);
		}
	    } else {
		ofp.write(ch);
	    }
	}
	ifp.close();
	ofp.close();
    }
    
    private static void writeMessageKeys(OutputStream out, File xml)
	throws IOException, ScanException
    {
	XmlReader in = XmlReader.open(xml, null);
	in.takeStart("catalog");
	while (in.atStart("message")) {
	    in.takeStart("message");
	    String key = in.takeAttribute("key");
	    in.takeChars(0);
	    in.takeEnd("message");
	    // For key X this emits public static final String X = "X"; so each constant's value is the
	    // key itself.
	    out.write(("    public static final String "
			+ key + " = \"" + key + "\";\n").getBytes());
	}
	in.takeEnd("catalog");
	in.close();
    }
}
