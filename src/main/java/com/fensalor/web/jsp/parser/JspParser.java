package com.fensalor.web.jsp.parser;

import com.fensalor.util.FileUtil;
import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.web.jsp.util.Log;
import com.fensalor.web.resources.Resources;

import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class JspParser {

	protected JspCompilationContext context;

	public static JspParser getJspParser(JspCompilationContext cmplCtx) {
		return new JspParser(cmplCtx);
	}

	protected JspParser(JspCompilationContext cmplCtx) {
		this.context = cmplCtx;
	}

	/**
	 * Parses a JSP/JSX/Tag File, and returns the root node of the
	 * resulting tree.
	 */

	public Node.Root parse(URL jspSrc, String source)
		throws IOException {

		// Tag files get a TagFileRoot and tag-directive handling; everything else is treated as a
		// page.
		TreeMaker maker;
		if (context.isTagFile()) {
			maker = new TagFileTreeMaker(context);
		} else {
			maker = new JspPageTreeMaker(context);
		}

		JspParserImpl parser;
		// The xmlFormed flag set here stays in effect for the page; parseInclude changes it only
		// for the length of an include.
		if (isXml(context.getSyntax(), jspSrc, source)) {
			parser = new JspDocumentParser(context, maker);
			context.setXmlFormed(true);
		} else {
			parser = new JspPageParser(context, maker);
			context.setXmlFormed(false);
		}

		// Preludes, the page and codas all append to this one root, so their order here is the
		// order of the nodes in the tree.
		Node.Root rootNode = maker.getRootNode();
		Log log = context.getLog();

		// Parse the files that are to be included at the beginning of
		// each translation unit processed by this JspCompilationContext
		parseIncludes(maker, rootNode, context.getIncludePreludeList());
		// Parse the jsp page
		parser.parse(jspSrc, source);
		// Parse the files that are to be included at the end of this
		// each translation unit processed by this JspCompilationContext
		parseIncludes(maker, rootNode, context.getIncludeCodaList());

		// Validation is skipped once errors exist, since the tree may be incomplete. It can log
		// errors itself, hence the second check.
		if (log.nerrors() == 0) {
			maker.validateTree();
		}

		// Any error logged by parsing or validation becomes a single ParseException carrying the
		// logged text.
		if (log.nerrors() != 0) {
			throw new ParseException(Resources._T("ERR_COMPILE_ERROR"),
									 log.getLoggedMessages());
		}

		return rootNode;
	}

	/**
	 * Reads from the given file and generates the nodes.
	 */

	public void parseInclude(TreeMaker maker, Node parent, URL jspSrc,
							 String source) throws IOException {
		// The included file may use the other syntax; the page's flag is saved here and restored
		// after the include.
		boolean xmlFormed = context.isXmlFormed();
		JspParserImpl parser;
		// "guess" matches neither "xml" nor "jsp", so detection falls through to the extension and
		// the top element.
		if (isXml("guess", jspSrc, source)) {
			parser = new JspDocumentParser(context, maker);
			context.setXmlFormed(true);
		} else {
			parser = new JspPageParser(context, maker);
			context.setXmlFormed(false);
		}

		// pushInclude and popInclude bracket the include so its nodes end up under parent.
		maker.pushInclude();
		parser.parseInclude(jspSrc, source, parent);
		maker.popInclude(parent);
		context.setXmlFormed(xmlFormed);
	}

	/*
	 * Parses the list of files that are to be included either at the
	 * beginning (prelude) or at the end (coda) of the current translation
	 * unit.
	 */
	private void parseIncludes(TreeMaker maker, Node parent, String[] list)
		throws IOException {
		// A null list means no preludes or codas. Blank entries are skipped, and relative paths
		// are made root-relative before normalizing.
		if (list == null)
			return;

		for (int i = 0; i < list.length; i++) {
			String resourcePath = list[i];
			if (resourcePath.trim().length() == 0)
				continue;
			if (!resourcePath.startsWith("/"))
				resourcePath = "/" + resourcePath;

			resourcePath = FileUtil.normalize(resourcePath);
			URL jspSrc = context.getResource(resourcePath);
			// A missing include is logged without a location and the remaining entries are still
			// processed.
			if (jspSrc == null) {
				context.getLog().error(null,
					   			"JSP_INCLUDE_FILE_NOT_FOUND", resourcePath);
			} else {
				getJspParser(context).parseInclude(
			            maker, parent, jspSrc, resourcePath);
				context.addDependency(resourcePath);
			}
		}
	}

	/**
	 * Determine if the given syntax and/or jsp page is a JSP Document (XML).
	 */
	private boolean isXml(String syntax, URL jspSrc, String source) {
		// For tag files only the extension decides; the syntax argument is ignored.
		if (context.isTagFile()) {
			return (source.endsWith(".tagx") ? true : false);
		}
		// check with the syntax (jsp:syntax attribute)
		if ("xml".equals(syntax)) {
			return true;
		} else if ("jsp".equals(syntax)) {
			return false;
		}
		// guess
		// check with the extension
		if (context.getWebModule().isVersion(2, 4) && source.endsWith(".jspx"))
			return true;

		// check whether the top element is jsp:root
		SimpleHandler handler = new SimpleHandler();
		// Namespace awareness is needed so startElement receives the namespace URI. The resolver
		// returns an empty source, so external entities and DTDs are not fetched.
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			parser.getXMLReader().setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId,
					String systemId) throws SAXException, IOException {
					// here we resolve nothing.
					return new InputSource();
				}
			});
			parser.parse(jspSrc.toString(), handler);
		} catch (Exception e) {
			// ignore it.
		}
		return handler.isJspDocument();
	}

	private static class SimpleHandler extends DefaultHandler {
		String topElementURI;
		String topElementName;

		public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
			topElementURI = uri;
			topElementName = localName;
			// Throwing ends parsing after the first element, since only the top element decides.
			throw new SAXException("stop");
		}

		public boolean isJspDocument() {
			// Both stay null when parsing failed before any element was seen.
			if (topElementURI == null || topElementName == null) {
				return false;
			}

			return topElementURI.equals("http://java.sun.com/JSP/Page") &&
				   topElementName.equals("root");
		}
	}
}
