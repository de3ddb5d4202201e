/*
 * Serializes a JSP node tree into a UTF-8 XML document held as a byte array and exposed as
 * PageData; getPageData renders the tree once, and each getInputStream call returns a new stream
 * over those same bytes.
 */
package com.fensalor.web.jsp.parser;

import com.fensalor.web.jsp.tree.JspDocumentCreator;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.xml.writer.XmlWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.servlet.jsp.tagext.PageData;

public class PageDataImpl extends PageData {

	/**
	 * Setting the system property com.fensalor.web.jsp.PageData.debug to true prints the generated
	 * XML to standard output.
	 */
	private static final boolean debug = Boolean.getBoolean(
					"com.fensalor.web.jsp.PageData.debug");

	private static final String ENCODING = "UTF-8";

	private byte[] data;

	private PageDataImpl(byte[] data) {
		this.data = data;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(data);
	}

	public static PageData getPageData(Node root) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeJspDocument(out, root);
		byte[] data = out.toByteArray();
		if (debug)
			System.out.println(new String(data, ENCODING));
		return new PageDataImpl(data);
	}

	public static void writeJspDocument(OutputStream out, Node root)
		throws IOException {

		XmlWriter xf = new XmlWriter(new OutputStreamWriter(out, ENCODING), 0);
		JspDocumentCreator creator = new JspDocumentCreator(xf);
		xf.writeXmlDeclaration(ENCODING);
		creator.writeXml(root);
		// Flushing pushes characters buffered in the OutputStreamWriter into out before
		// getPageData reads its bytes.
		xf.flush();
	}
}
