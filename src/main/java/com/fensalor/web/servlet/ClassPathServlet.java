/*
 * Serves resources found on a class path to HTTP clients, using the request's extra path as the
 * resource name. init picks the class loader once, either one shared through a servlet context
 * attribute or a new loader over a configured class path or the JVM's, and doGet resolves names
 * through it before sendResource writes headers and, for GET, the bytes.
 */
package com.fensalor.web.servlet;

import com.fensalor.util.ByteBufferManager;
import com.fensalor.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * Serve files from classpath entries
 */
public class ClassPathServlet extends HttpServlet
{
    private ClassLoader loader;

    public static final String CLASSLOADER =
	"com.fensalor.classpath_servlet.classloader";

    @Override
    public void init(ServletConfig config) throws ServletException {
	super.init(config);
	loader = (ClassLoader) getServletContext().getAttribute(CLASSLOADER);
	if (loader == null) {
	    String classpath = config.getInitParameter("classpath");
	    if (classpath == null) {
		classpath = System.getProperty("java.class.path");
	    }
	    URL[] paths = FileUtil.getClassPath(classpath);
	    // A null parent keeps lookups from reaching the application class loader, so only the
	    // listed entries and the bootstrap loader are searched.
	    loader = new URLClassLoader(paths, null);
	}
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException{

	URL url = null;
	String name = request.getPathInfo();
	if (name != null) {
	    // Class loader names are relative, so /img/a.png is looked up as img/a.png; an empty name
	    // gives a 404.
	    if (name.startsWith("/")) {
		name = name.substring(1);
	    }
	    if (name.length() != 0) {
		url = loader.getResource(name);
	    }
	}
	if (url == null) {
	    response.sendError(HttpServletResponse.SC_NOT_FOUND);
	} else {
	    sendResource(url, request, response);
	}
    }

    /** Sends the resource's contents to the client. */
    private void sendResource(URL url, HttpServletRequest req,
			      HttpServletResponse resp) throws IOException
    {
	URLConnection conn = url.openConnection();
	conn.connect();
	int size = conn.getContentLength();
	String type = getServletContext().getMimeType(url.getFile());
	if (type == null) {
	    type = "application/octet-stream";
	}
	// Headers are set for every method; HEAD requests, routed here by the default doHead, get only
	// these, and the stream is closed unread.
	resp.setContentLength(size);
	resp.setContentType(type);

	// send the file for GET request
	if ("GET".equals(req.getMethod())) {
	    InputStream istr = conn.getInputStream();
	    ByteBufferManager bm = ByteBufferManager.getManager();
	    byte[] buf = bm.allocBuffer();
	    try {
		OutputStream ostr = resp.getOutputStream();
		int rlen;
		while ((rlen = istr.read(buf)) != -1) {
		    ostr.write(buf, 0, rlen);
		}
	    } finally {
		bm.freeBuffer(buf);
		istr.close();
	    }
	} else {
	    conn.getInputStream().close();
	}
    }
}
