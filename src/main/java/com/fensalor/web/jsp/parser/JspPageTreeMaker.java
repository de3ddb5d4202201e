/*
 * Builds the tree for a JSP page rather than a tag file: it supplies a plain Node.Root and folds
 * page directive attributes into the inherited inner and root nodes, logging conflicting or
 * unknown attributes instead of throwing.
 */
package com.fensalor.web.jsp.parser;

import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.web.jsp.util.Location;

import java.util.Iterator;
import java.util.Map;

public class JspPageTreeMaker extends TreeMaker {

	public JspPageTreeMaker(JspCompilationContext context) {
		super(context);
	}

	public Node.Root createRootNode() {
		return new Node.Root();
	}

	protected void processPageDirective(Map<String, String> attrs, Location loc) {
		Iterator i = attrs.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry)i.next();
			processRootAttribute((String)entry.getKey(), (String)entry.getValue(), loc);
		}
	}

	private void processRootAttribute(String name, String value, Location loc) {
		// Interning lets the == tests below compare against the interned string literals; name
		// must not be null.
		name = name.intern();
		if (name == "extends" ||
			name == "session" ||
			name == "buffer" ||
			name == "autoFlush" ||
			name == "isThreadSafe" ||
			name == "info" ||
			name == "errorPage" ||
			name == "isErrorPage" ||
			name == "language" ||
			name == "contentType") {

			String v = inner.getAttribute(name);
			// The first value wins: a later directive repeating the same value is accepted, while
			// a different value logs a duplicate error.
			if (v == null)
				inner.setAttribute(name, value);
			else if (!v.equals(value)) {
				log.error(loc, "JSP_DUP_DIRECTIVE_ATTRIBUTE", name);
			}
		} else if (name == "pageEncoding" ||
				   name == "isELIgnored" ||
				   name == "deferredSyntaxAllowedAsLiteral" ||
				   name == "trimDirectiveWhitespaces" ||
				   name == "eliteKeywordsAllow") {
			String v = inner.getAttribute(name);
			if (v == null)
				inner.setAttribute(name, value);
			else if (!v.equals(value)) {
				log.error(loc, "JSP_DUP_DIRECTIVE_ATTRIBUTE", name);
			}
		} else if (name == "import") {
			// Imports accumulate on root instead, e.g. import="java.util.*" then
			// import="java.io.*" yields "java.util.*,java.io.*".
			String iv = root.getAttribute("import");
			iv = (iv == null ? value : iv + "," + value);
			root.setAttribute("import", iv);
		} else {
			log.error(loc, "JSP_UNKNOWN_PAGE_DIRECTIVE_ATTRIBUTE", name);
		}
	}
}
