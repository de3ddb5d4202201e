/*
 * Provides static helpers for reading deployment descriptors: building SAX readers, pulling
 * trimmed text out of DOM nodes, and mapping DTD public ids to classpath resource paths.
 * newXMLReader sets up each reader from a validation flag that is read once at class load. It
 * attaches one shared error handler that ignores warnings and turns errors and fatal errors into
 * exceptions. getDefaultResolver lazily builds one shared Resolver whose catalog pairs every
 * PUBLIC_ID constant with its LOCAL_ID path and this class's loader. The DOM helpers search no
 * deeper than a node's direct children, and getNodeText normalizes elements, so it changes the
 * tree it reads.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.xml.parser.Resolver;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Holds only static members; the private constructor below keeps callers from creating instances.
 */
public final class XmlUtil {
	/**
	 * Set once in the static block, so changing the system property after this class loads has no
	 * effect on readers made later.
	 */
	private static final boolean validation;
	/**
	 * The handler keeps no state, so this one instance is attached to every reader that
	 * newXMLReader returns, including readers used on different threads.
	 */
	private static final ErrorHandler defaultErrorHandler = new DefaultErrorHandler();

	/** Public id and system id of HTML 4.01 strict DTD. */
	public static final String STRICT_PUBLIC_ID = "-//W3C//DTD HTML 4.01//EN";
	public static final String STRICT_SYSTEM_ID = "http://www.w3.org/TR/html4/strict.dtd";
	/**
	 * Each LOCAL_ID is a resource path with no leading slash; createDefaultResolver passes it
	 * together with this class's loader rather than treating it as a file or URL.
	 */
	public static final String STRICT_LOCAL_ID = "com/fensalor/deploy/dtds/strict.dtd";

	/** Public id and system id of server DTD. */
	public static final String SERVER_PUBLIC_ID = "-//Fensalor//DTD Fensalor Server Application 1.1//EN";
	public static final String SERVER_SYSTEM_ID = "http://www.appserver.example/dtds/server_1_1.dtd";
	public static final String SERVER_LOCAL_ID = "com/fensalor/deploy/dtds/server_1_1.dtd";

	/** Public id and system id of application 1.3 DTD. */
	public static final String APP_PUBLIC_ID = "-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN";
	public static final String APP_SYSTEM_ID = "http://java.sun.com/dtd/application_1_3.dtd";
	public static final String APP_LOCAL_ID = "com/fensalor/deploy/dtds/application_1_3.dtd";

	/** Public id and system id of application 1.2 DTD. */
	public static final String APP_1_2_PUBLIC_ID = "-//Sun Microsystems, Inc.//DTD J2EE Application 1.2//EN";
	public static final String APP_1_2_SYSTEM_ID = "http://java.sun.com/j2ee/dtds/application_1_2.dtd";
	public static final String APP_1_2_LOCAL_ID = "com/fensalor/deploy/dtds/application_1_2.dtd";

	/** Public id and system id of application-client 1.3 DTD. */
	public static final String APP_CLIENT_PUBLIC_ID = "-//Sun Microsystems, Inc.//DTD J2EE Application Client 1.3//EN";
	public static final String APP_CLIENT_SYSTEM_ID = "http://java.sun.com/dtd/application-client_1_3.dtd";
	public static final String APP_CLIENT_LOCAL_ID = "com/fensalor/deploy/dtds/application-client_1_3.dtd";

	/** Public id and system id of application-client 1.2 DTD. */
	public static final String APP_CLIENT_1_2_PUBLIC_ID = "-//Sun Microsystems, Inc.//DTD J2EE Application Client 1.2//EN";
	public static final String APP_CLIENT_1_2_SYSTEM_ID = "http://java.sun.com/j2ee/dtds/application-client_1_2.dtd";
	public static final String APP_CLIENT_1_2_LOCAL_ID = "com/fensalor/deploy/dtds/application-client_1_2.dtd";

	/** Public id and system id of specific application 4.0 DTD. */
	public static final String SPECIFIC_APP_PUBLIC_ID = "-//Fensalor//DTD Fensalor Application 4.0//EN";
	public static final String SPECIFIC_APP_SYSTEM_ID = "http://www.appserver.example/dtds/appserver-application_4_0.dtd";
	public static final String SPECIFIC_APP_LOCAL_ID = "com/fensalor/deploy/dtds/fensalor-application_4_0.dtd";

	/** Public id and system id of specific application 4.0.2 DTD. */
	public static final String SPECIFIC_APP_4_0_2_PUBLIC_ID = "-//Fensalor//DTD Fensalor Application 4.0.2//EN";
	public static final String SPECIFIC_APP_4_0_2_SYSTEM_ID = "http://www.appserver.example/dtds/appserver-application_4_0_2.dtd";
	public static final String SPECIFIC_APP_4_0_2_LOCAL_ID = "com/fensalor/deploy/dtds/fensalor-application_4_0_2.dtd";

	/** Public id and system id of specific application 3.0 DTD. */
	public static final String SPECIFIC_APP_3_0_PUBLIC_ID = "-//Fensalor//DTD Fensalor Application 3.0//EN";
	public static final String SPECIFIC_APP_3_0_SYSTEM_ID = "http://www.appserver.example/dtds/appserver-application_3_0.dtd";
	public static final String SPECIFIC_APP_3_0_LOCAL_ID = "com/fensalor/deploy/dtds/fensalor-application_3_0.dtd";

	/** Public id and system id of specific application 2.0 DTD. */
	public static final String SPECIFIC_APP_2_0_PUBLIC_ID = "-//Fensalor//DTD Fensalor Application 2.0//EN";
	public static final String SPECIFIC_APP_2_0_SYSTEM_ID = "http://www.appserver.example/dtds/appserver-application_2_0.dtd";
	public static final String SPECIFIC_APP_2_0_LOCAL_ID = "com/fensalor/deploy/dtds/fensalor-application_2_0.dtd";

	/** Public id and system id of specific application 1.2 DTD. */
	public static final String SPECIFIC_APP_1_2_PUBLIC_ID = "-//Fensalor//DTD Fensalor Application 1.2//EN";
	public static final String SPECIFIC_APP_1_2_SYSTEM_ID = "http://www.appserver.example/dtds/appserver-application_1_2.dtd";
	public static final String SPECIFIC_APP_1_2_LOCAL_ID = "com/fensalor/deploy/dtds/fensalor-application_1_2.dtd";

	/** Public id and system id of specific application 1.0 DTD. */
	public static final String SPECIFIC_APP_1_0_PUBLIC_ID = "-//Fensalor//DTD Fensalor Application 1.0//EN";
	public static final String SPECIFIC_APP_1_0_SYSTEM_ID = "http://www.appserver.example/dtds/appserver-application_1_0.dtd";
	public static final String SPECIFIC_APP_1_0_LOCAL_ID = "com/fensalor/deploy/dtds/fensalor-application_1_0.dtd";

	/** Public id and system id of EJB 2.0 DTD. */
	public static final String EJB_PUBLIC_ID = "-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN";
	public static final String EJB_SYSTEM_ID = "http://java.sun.com/dtd/ejb-jar_2_0.dtd";
	public static final String EJB_LOCAL_ID = "com/fensalor/deploy/dtds/ejb-jar_2_0.dtd";

	/** Public id and system id of EJB 1.1 DTD. */
	public static final String EJB_1_1_PUBLIC_ID = "-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN";
	public static final String EJB_1_1_SYSTEM_ID = "http://java.sun.com/j2ee/dtds/ejb-jar_1_1.dtd";
	public static final String EJB_1_1_LOCAL_ID = "com/fensalor/deploy/dtds/ejb-jar_1_1.dtd";

	/** Public id and system id of servlet 2.3 DTD. */
	public static final String WEB_PUBLIC_ID = "-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN";
	public static final String WEB_SYSTEM_ID = "http://java.sun.com/dtd/web-app_2_3.dtd";
	public static final String WEB_LOCAL_ID = "com/fensalor/deploy/dtds/web-app_2_3.dtd";

	/** Public id and system id of servlet 2.2 DTD. */
	public static final String WEB_2_2_PUBLIC_ID = "-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN";
	public static final String WEB_2_2_SYSTEM_ID = "http://java.sun.com/j2ee/dtds/web-app_2_2.dtd";
	public static final String WEB_2_2_LOCAL_ID = "com/fensalor/deploy/dtds/web-app_2_2.dtd";

	/** Public id and system id of JSP 1.2 TLD DTD. */
	public static final String TLD_PUBLIC_ID = "-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.2//EN";
	public static final String TLD_SYSTEM_ID = "http://java.sun.com/dtd/web-jsptaglibrary_1_2.dtd";
	public static final String TLD_LOCAL_ID = "com/fensalor/deploy/dtds/web-jsptaglibrary_1_2.dtd";

	/** Public id and system id of JSP 1.1 TLD DTD. */
	public static final String TLD_1_1_PUBLIC_ID = "-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.1//EN";
	public static final String TLD_1_1_SYSTEM_ID = "http://java.sun.com/j2ee/dtds/web-jsptaglibrary_1_1.dtd";
	public static final String TLD_1_1_LOCAL_ID = "com/fensalor/deploy/dtds/web-jsptaglibrary_1_1.dtd";

	/** Public id and system id of JSF 1.0 config DTD. */
	public static final String FACES_CONFIG_1_0_PUBLIC_ID = "-//Sun Microsystems, Inc.//DTD JavaServer Faces Config 1.0//EN";
	public static final String FACES_CONFIG_1_0_SYSTEM_ID = "http://java.sun.com/dtd/web-facesconfig_1_0.dtd";
	public static final String FACES_CONFIG_1_0_LOCAL_ID = "com/fensalor/deploy/dtds/web-facesconfig_1_0.dtd";

	/** Public id and system id of JSF 1.1 config DTD. */
	public static final String FACES_CONFIG_1_1_PUBLIC_ID = "-//Sun Microsystems, Inc.//DTD JavaServer Faces Config 1.1//EN";
	public static final String FACES_CONFIG_1_1_SYSTEM_ID = "http://java.sun.com/dtd/web-facesconfig_1_1.dtd";
	public static final String FACES_CONFIG_1_1_LOCAL_ID = "com/fensalor/deploy/dtds/web-facesconfig_1_1.dtd";

	/** Public id and system id of connector 1.0 DTD. */
	public static final String RAR_PUBLIC_ID = "-//Sun Microsystems, Inc.//DTD Connector 1.0//EN";
	public static final String RAR_SYSTEM_ID = "http://java.sun.com/dtd/connector_1_0.dtd";
	public static final String RAR_LOCAL_ID = "com/fensalor/deploy/dtds/connector_1_0.dtd";

	/**
	 * The resolver used for resolving the known public IDs to local
	 * resource IDs
	 */
	private static volatile Resolver defaultResolver = null;

	static {
		// Boolean.valueOf yields true only for the text "true" in any letter case, so "yes", "1"
		// or "on" turn validation off; when the property is not set, the default "true" turns it
		// on.
		validation = Boolean.valueOf(System.getProperty("javax.xml.parsers.validation", "true")).booleanValue();
	}

	/**
	 * Left empty on purpose so the class cannot be instantiated.
	 */
	private XmlUtil() {
	}

	/** Create a XML reader. */
	public final static XMLReader newXMLReader() throws SAXException {
		try {
			// A new factory is created on each call, so every returned reader has its own
			// configuration and its own parser.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(validation);
			// Stops the parser from loading external general entities; a failure to recognize this
			// feature is a SAXException, and it passes straight to the caller.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// External parameter entities are turned off in the same way and for the same reason.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// Without this handler, recoverable validation errors would not stop parsing; with it
			// they are thrown, as DefaultErrorHandler shows.
			reader.setErrorHandler(defaultErrorHandler);
			return reader;
		} catch (ParserConfigurationException e) {
			// Only configuration failures are wrapped here; SAXExceptions from setFeature or
			// newSAXParser are not caught and reach the caller unchanged.
			throw new SAXException("Could not create XML parser");
		}
	}

	/** Return the node text. */
	public final static String getNodeText(Node node) {
		// Also covers CDATA sections, because CDATASection extends Text in DOM.
		if (node instanceof Text)
			return node.getNodeValue().trim();
		if (node instanceof Element) {
			((Element) node).normalize();
			Node child = node.getFirstChild();
			// Only the first child is read, so <a><!--c-->x</a> yields "" and <a> x <b/>y</a>
			// yields "x".
			if (child != null && child instanceof Text)
				return child.getNodeValue().trim();
			// An element with no children, or whose first child is not text, yields an empty
			// string rather than null.
			return "";
		}
		// Returns null for every node that is neither text nor an element, such as comments,
		// attributes or documents.
		return null;
	}

	/** Return the text of the element. */
	public static String getTextFor(Node node, String nodeName) {
		// Checks the node itself first, so passing the wanted element directly returns its own
		// text, not the text of a child that has the same name.
		if (nodeName.equals(node.getNodeName()))
			return getNodeText(node);
		// Only direct children are checked, and the first match in document order wins;
		// grandchildren with the same name are never found.
		for (Node child = node.getFirstChild();child != null;child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && nodeName.equals(child.getNodeName()))
				return getNodeText(child);
		}
		// Returns null when nothing matches, while a match with no text returns "", so callers can
		// tell a missing element from an empty one.
		return null;
	}

	/** Find the first named child node. */
	public static Node getChildFor(Node node, String nodeName) {
		// Works like the child search in getTextFor but does not test the node itself, so
		// getChildFor(x, x.getNodeName()) looks only among x's children.
		for (Node child = node.getFirstChild();child != null;child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && nodeName.equals(child.getNodeName()))
				return child;
		}
		// Returns null when no direct child element has that name, and also when node has no
		// children.
		return null;

	}

	// Test if a string is a valid java identifier
	public static boolean isJavaIdentifier(String name) {
		// A null or empty name is rejected before charAt so no exception can occur.
		if (name == null || name.length() == 0)
			return false;
		// "_a1" and "$x" pass this test, while "1a" fails here because a digit may not start an
		// identifier.
		if (Character.isJavaIdentifierStart(name.charAt(0)) == false)
			return false;
		// Only character classes are checked, so reserved words such as "class" are accepted.
		for (int i = 1; i < name.length(); i++) {
			if (Character.isJavaIdentifierPart(name.charAt(i)) == false)
				return false;
		}
		return true;
	}

	/** Get a default resolver which resolves J2EE dtd ids into local resource ids. */
	public final static Resolver getDefaultResolver() {
		// The fast path reads the volatile field without locking; only the first callers, which
		// may still see null, go on to the synchronized method.
		if (defaultResolver == null)
			return createDefaultResolver();
		return defaultResolver;
	}
	
	/** Create the default resolver. */
	private synchronized static Resolver createDefaultResolver() {
		// The null check is repeated under the class lock, so threads that raced past the first
		// check reuse the instance built by the thread that won.
		if (defaultResolver == null) {
			// Every entry is registered with this class's loader, so the LOCAL_ID paths are looked
			// up among the resources that this class can see.
			ClassLoader loader = XmlUtil.class.getClassLoader();
			Resolver resolver = new Resolver();
			resolver.registerCatalogEntry(STRICT_PUBLIC_ID, STRICT_LOCAL_ID, loader);
			resolver.registerCatalogEntry(SERVER_PUBLIC_ID, SERVER_LOCAL_ID, loader);
			resolver.registerCatalogEntry(APP_PUBLIC_ID, APP_LOCAL_ID, loader);
			resolver.registerCatalogEntry(APP_1_2_PUBLIC_ID, APP_1_2_LOCAL_ID, loader);
			resolver.registerCatalogEntry(APP_CLIENT_PUBLIC_ID, APP_CLIENT_LOCAL_ID, loader);
			resolver.registerCatalogEntry(APP_CLIENT_1_2_PUBLIC_ID, APP_CLIENT_1_2_LOCAL_ID, loader);
			// The 4.0.2 entry is registered before the 4.0 entry; since Resolver's code is not
			// shown here, keep this order when you add or move entries.
			resolver.registerCatalogEntry(SPECIFIC_APP_4_0_2_PUBLIC_ID, SPECIFIC_APP_4_0_2_LOCAL_ID, loader);
			resolver.registerCatalogEntry(SPECIFIC_APP_PUBLIC_ID, SPECIFIC_APP_LOCAL_ID, loader);
			resolver.registerCatalogEntry(SPECIFIC_APP_3_0_PUBLIC_ID, SPECIFIC_APP_3_0_LOCAL_ID, loader);
			resolver.registerCatalogEntry(SPECIFIC_APP_2_0_PUBLIC_ID, SPECIFIC_APP_2_0_LOCAL_ID, loader);
			resolver.registerCatalogEntry(SPECIFIC_APP_1_2_PUBLIC_ID, SPECIFIC_APP_1_2_LOCAL_ID, loader);
			resolver.registerCatalogEntry(SPECIFIC_APP_1_0_PUBLIC_ID, SPECIFIC_APP_1_0_LOCAL_ID, loader);
			resolver.registerCatalogEntry(EJB_PUBLIC_ID, EJB_LOCAL_ID, loader);
			resolver.registerCatalogEntry(EJB_1_1_PUBLIC_ID, EJB_1_1_LOCAL_ID, loader);
			resolver.registerCatalogEntry(WEB_PUBLIC_ID, WEB_LOCAL_ID, loader);
			resolver.registerCatalogEntry(WEB_2_2_PUBLIC_ID, WEB_2_2_LOCAL_ID, loader);
			resolver.registerCatalogEntry(TLD_PUBLIC_ID, TLD_LOCAL_ID, loader);
			resolver.registerCatalogEntry(TLD_1_1_PUBLIC_ID, TLD_1_1_LOCAL_ID, loader);
			resolver.registerCatalogEntry(FACES_CONFIG_1_0_PUBLIC_ID, FACES_CONFIG_1_0_LOCAL_ID, loader);
			resolver.registerCatalogEntry(FACES_CONFIG_1_1_PUBLIC_ID, FACES_CONFIG_1_1_LOCAL_ID, loader);
			resolver.registerCatalogEntry(RAR_PUBLIC_ID, RAR_LOCAL_ID, loader);
			// Assigned only after all entries are registered, so a thread that reads the volatile
			// field never sees a catalog that is only partly filled.
			defaultResolver = resolver;
		}
		return defaultResolver;
	}

	/** Default implementation of <code>ErrorHandler</code> interface. */
	private static class DefaultErrorHandler implements ErrorHandler {
		/**
		 * Warnings are dropped without logging, so parsing goes on.
		 */
		public void warning(SAXParseException exception) throws SAXException {
		}

		/**
		 * Throwing here turns a recoverable error, such as a DTD validation failure, into one that
		 * ends the parse.
		 */
		public void error(SAXParseException exception) throws SAXException {
			// Builds a message such as "ERROR: file:/app.xml:12: text", using the system id and
			// line number of the failing document.
			String message = "ERROR: " + exception.getSystemId() + ":" + exception.getLineNumber() + ": "
					+ exception.getMessage();
			// The new exception keeps the public id, system id, line and column, so callers can
			// still find the position in the document.
			throw new SAXParseException(message, exception.getPublicId(), exception.getSystemId(), exception
					.getLineNumber(), exception.getColumnNumber());
		}

		/**
		 * Uses the same format as error, with a "FATAL" prefix so callers can tell the two kinds
		 * apart in the message.
		 */
		public void fatalError(SAXParseException exception) throws SAXException {
			String message = "FATAL: " + exception.getSystemId() + ":" + exception.getLineNumber() + ": "
					+ exception.getMessage();
			// Rethrown as a new SAXParseException with the same location fields, so the parse
			// stops with the prefixed message.
			throw new SAXParseException(message, exception.getPublicId(), exception.getSystemId(), exception
					.getLineNumber(), exception.getColumnNumber());
		}
	}
}
