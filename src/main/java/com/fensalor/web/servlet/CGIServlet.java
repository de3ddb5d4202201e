/*
 * Runs a CGI program found under the web application's directories for GET, POST, PUT and DELETE
 * requests. doService maps the request path to a script file, builds the command line and the CGI
 * environment, and starts the process. processCGIRequest feeds the request body to the process
 * while OutputRumper turns the process output into response headers and body and ErrorRumper logs
 * its error stream. The process is destroyed once the exchange ends.
 */
package com.fensalor.web.servlet;

import com.fensalor.util.ByteBufferManager;
import com.fensalor.util.Utils;
import com.fensalor.web.resources.Resources;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CGIServlet extends HttpServlet
{
    /**
     * Init parameter command; a $1 in it is replaced by the script's real path, and without it the
     * script is run directly.
     */
    private String commandArg = null;

    @Override
    public void init(ServletConfig conf) throws ServletException{
	super.init(conf);
	commandArg = conf.getInitParameter("command");
    }

    @Override
    protected void doGet(HttpServletRequest req,
			 HttpServletResponse resp) throws ServletException, IOException{
	doService(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req,
			  HttpServletResponse resp) throws ServletException, IOException{
	doService(req, resp);
    }

    @Override
    protected void doPut(HttpServletRequest req,
			 HttpServletResponse resp) throws ServletException, IOException{
	doService(req, resp);
    }

    @Override
    protected void doDelete(HttpServletRequest req,
			    HttpServletResponse resp) throws ServletException, IOException{
	doService(req, resp);
    }

    protected void doService(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException
    {
	String servletPath = req.getServletPath();
	if (req.getPathInfo() != null) {
	    servletPath += req.getPathInfo();
	}

	// determines name of CGI executable
	String cgiPath = servletPath;
	String realPath;
	// Drops one trailing path segment per pass until the mapped path is a regular file: for
	// /cgi-bin/t.pl/a/b, the paths /cgi-bin/t.pl/a/b and /cgi-bin/t.pl/a are tried first, then
	// /cgi-bin/t.pl.
	while ((realPath = getServletContext().getRealPath(cgiPath)) != null) {
	    if (new File(realPath).isFile()) {
		// found CGI executable at 'cgiPath'
		break;
	    }
	    // goes up one path
	    int slash = cgiPath.lastIndexOf('/');
	    if (slash == -1) {
		// CGI executable not found
		resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	    }
	    cgiPath = cgiPath.substring(0, slash);
	}

	if (realPath == null) {
	    // CGI executable not found
	    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
	    return;
	}
	// The part past the script becomes PATH_INFO; in the example above it is /a/b.
	String pathInfo = servletPath.substring(cgiPath.length());

	// command line to execute CGI shell
	String command = commandArg;
	if (command == null) {
	    command = realPath;
	} else {
	    // Only the first $1 is replaced; for command perl $1 and real path /w/t.pl the line
	    // becomes perl /w/t.pl.
	    int i = command.indexOf("$1");
	    if (i >= 0) {
		command = command.substring(0, i) + realPath + command.substring(i+2);
	    }
	}

	Process proc;
	try {
	    String[] cgiEnv = getCGIEnv(req, realPath, cgiPath, pathInfo);
	    proc = Runtime.getRuntime().exec(command, cgiEnv);
	} catch (IOException ex) {
	    String message = Resources._T("CGI_ERROR", cgiPath);
	    getServletContext().log(message, ex);
	    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
	    return;
	}
	try {
	    processCGIRequest(proc, req, resp);
	} finally {
	    proc.destroy();
	}
    }

    /** Communicate with the CGI script. */
    private void processCGIRequest(Process proc, HttpServletRequest req,
				   HttpServletResponse resp) throws IOException {
	OutputStream ostr = proc.getOutputStream();
	DataInputStream istr = new DataInputStream(proc.getInputStream());
	InputStream estr = proc.getErrorStream();

	// Output and error streams are drained on their own threads while the body is written, so a
	// script that writes much before reading all its input cannot stall the exchange.
	OutputRumper output = new OutputRumper(istr, resp);
	ErrorRumper error = new ErrorRumper(estr);
	output.start();
	error.start();

	try {
	    if ("POST".equals(req.getMethod()) || "PUT".equals(req.getMethod())) {
		// transfer the content of the HTTP request to the CGI process
		InputStream in = req.getInputStream();
		int r;
		while ((r = in.read()) != -1) {
		    ostr.write(r);
		}
	    }
	} finally {
	    // Closing the process input always, even for methods without a body, gives the script end
	    // of file on its standard input.
	    ostr.close();
	}

	// Only the output thread is waited for; the error thread ends when its stream reaches its end
	// or is closed below.
	try {
	    // wait for the output thread to finish 
	    output.join();
	} catch (InterruptedException ie) {
	} finally {
	    // make sure the streams are closed so that if the redirector
	    // threads are still running, they will terminate
	    istr.close();
	    estr.close();
	}

	// A header error found by OutputRumper becomes a 500; a Location header, which makes
	// OutputRumper stop before copying any body, becomes a redirect.
	if (output.error != null) {
	    getServletContext().log(output.error);
	    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, output.error);
	} else if (output.location != null) {
	    // the CGI script specifies an redirection location
	    resp.sendRedirect(output.location);
	}
    }

    private String[] getCGIEnv(HttpServletRequest req,
			       String scriptFilename, String scriptPath, String pathInfo) {
	List<String> env = Utils.newList();
	addEnv(env, "PATH=", System.getProperty("java.library.path"));
	addEnv(env, "SERVER_SOFTWARE=", getServletContext().getServerInfo());
	addEnv(env, "SERVER_NAME=", req.getServerName());
	addEnv(env, "GATEWAY_INTERFACE=", "CGI/1.1");
	addEnv(env, "SERVER_PROTOCOL=", req.getProtocol());
	addEnv(env, "SERVER_PORT=", req.getServerPort());
	addEnv(env, "REQUEST_URI=", Utils.urlDecode(req.getRequestURI()));
	addEnv(env, "REQUEST_METHOD=", req.getMethod());
	if (pathInfo != null && pathInfo.length() != 0) {
	    addEnv(env, "PATH_INFO=", pathInfo);
	    addEnv(env, "PATH_TRANSLATED=", getServletContext().getRealPath(pathInfo));
	}
	addEnv(env, "SCRIPT_NAME=", scriptPath);
	addEnv(env, "SCRIPT_FILENAME=", scriptFilename);
	addEnv(env, "DOCUMENT_ROOT=", getServletContext().getRealPath("/"));
	addEnv(env, "QUERY_STRING=", req.getQueryString());
	addEnv(env, "REMOTE_HOST=", req.getRemoteHost());
	addEnv(env, "REMOTE_ADDR=", req.getRemoteAddr());
	addEnv(env, "REMOTE_USER=", req.getRemoteUser());
	addEnv(env, "AUTH_TYPE=", req.getAuthType());
	addEnv(env, "CONTENT_TYPE=", req.getHeader("Content-Type"));
	addEnv(env, "CONTENT_LENGTH=", req.getContentLength());
	// Every request header is also passed as HTTP_ plus its upper-cased name with dashes turned to
	// underscores, so Accept-Language becomes HTTP_ACCEPT_LANGUAGE; Proxy, and Authorization once
	// the container has authenticated the request, are left out.
	for (Enumeration<?> enm = req.getHeaderNames(); enm.hasMoreElements();) {
	    String head = (String) enm.nextElement();
	    String value = req.getHeader(head);
	    if (head.equalsIgnoreCase("Proxy") || (head.equalsIgnoreCase("Authorization") && req.getAuthType() != null)) {
		continue;
	    }
	    head = head.toUpperCase();
	    head = head.replace('-', '_');
	    addEnv(env, "HTTP_" + head + "=", value);
	}
	String[] str = new String[env.size()];
	env.toArray(str);
	return str;
    }

    private static void addEnv(List<String> list, String name, String value) {
	if (value != null) {
	    list.add(name + value);
	}
    }
    
    /**
     * The int form skips -1, which getContentLength returns when the length is unknown, so
     * CONTENT_LENGTH is then absent.
     */
    private static void addEnv(List<String> list, String name, int value) {
	if (value != -1) {
	    list.add(name + value);
	}
    }

    class OutputRumper extends Thread
    {
	DataInputStream in;
	OutputStream out;
	HttpServletResponse response;
	String error = null;
	String location = null;

	OutputRumper(DataInputStream in, HttpServletResponse response) throws IOException {
	    this.in = in;
	    this.out = response.getOutputStream();
	    this.response = response;
	}

	@Override
	public void run() {
	    try {
		String line = in.readLine();

		// process Non-Parsed-Headers, see CGI/1.1 spec
		if (line != null && line.startsWith("HTTP/")) {
		    int status;
		    try {
			// A first line such as HTTP/1.1 302 Found marks a non-parsed-header response: its
			// second token, 302, becomes the status and header parsing resumes on the next line.
			StringTokenizer tok = new StringTokenizer(line);
			tok.nextToken();
			status = Integer.parseInt(tok.nextToken());
			response.setStatus(status);
		    } catch (Exception ex) {
			error = Resources._T("CGI_BAD_NPH_RESPONSE", line);
			return;
		    }
		    line = in.readLine();
		}

		// process CGI response headers
		while (line != null && line.length() != 0 &&
			!line.equals("\n") &&
			!line.equals("\r") &&
			!line.equals("\r\n")) {
		    int i = line.indexOf(":");
		    if (i == -1) {
			error = Resources._T("CGI_BAD_RESPONSE", line);
			return;
		    }

		    String name = line.substring(0, i).trim();
		    String value = line.substring(i + 1).trim();
		    if (name.equalsIgnoreCase("Status")) {
			// set response status (see CGI/1.1, 6.3.3)
			int status;
			try {
			    // Only the leading number of the value is used, so Status: 404 Not Found sets 404.
			    String st = new StringTokenizer(value).nextToken();
			    status = Integer.parseInt(st);
			    response.setStatus(status);
			} catch (Exception ex) {
			    error = Resources._T("CGI_BAD_RESPONSE", line);
			    return;
			}
		    } else if (name.equalsIgnoreCase("Content-Type")) {
			response.setContentType(value);
		    } else if (name.equalsIgnoreCase("Content-Length")) {
			response.setContentLength(Integer.parseInt(value));
		    } else if (name.equalsIgnoreCase("Location")) {
			// Returns at once without copying further headers or body; processCGIRequest then
			// sends the redirect.
			location = value;
			return;
		    } else {
			response.addHeader(name, value);
		    }
		    // readLine drops the line terminator, so the blank line that ends the CGI headers
		    // reads as an empty string and stops the loop.
		    line = in.readLine();
		}

		// transfer the CGI response body back to client
		ByteBufferManager bm = ByteBufferManager.getManager();
		byte[] buf = bm.allocBuffer();
		try {
		    int r;
		    while ((r = in.read(buf)) != -1) {
			out.write(buf, 0, r);
			// Flushes whenever no more output is buffered, so the client sees partial output from
			// a script that writes slowly.
			if (in.available() == 0) {
			    out.flush();
			}
		    }
		} finally {
		    bm.freeBuffer(buf);
		}
	    } catch (IOException ex) {
		getServletContext().log(Resources._T("CGI_IO_ERROR"), ex);
	    }
	}
    }

    class ErrorRumper extends Thread
    {
	InputStream err;

	ErrorRumper(InputStream err) {
	    this.err = err;
	}

	@Override
	public void run() {
	    try {
		// Collects all error output and logs it as one message once the stream ends; a script that
		// writes nothing there logs nothing.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		while ((c = err.read()) != -1) {
		    buf.write((byte) c);
		}
		if (buf.size() != 0) {
		    getServletContext().log(buf.toString());
		}
	    } catch (IOException ex) {
	    }
	}
    }
}
